/*
 * Plays one recorded or auto-made clip as a vertical pager of five speed variants. Each page is a
 * PreviewCellView whose player renders the shared datasource through a different PTS provider.
 * Dragging the speed bar or scrolling the pager picks the page, and fLastSelectedView is the one
 * page allowed to play. Horizontal swipes cycle the GPU filter on every live page, and the
 * direction button rebinds all pages to the forward, reverse or loop provider arrays. Save
 * transcodes the playing page to a media file, Upload hands the same settings to PostingActivity,
 * and the launch intent is persisted to cache so getLastIntent can rebuild it.
 */
package com.linecorp.moments.ui.recording;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivan.avf.AVF;
import com.elvivan.avf.AVFDatasource;
import com.elvivan.avf.AVFDefaultPTSProvider;
import com.elvivan.avf.AVFHelper;
import com.elvivan.avf.AVFPTSProvider;
import com.elvivan.avf.AVFPlayer;
import com.elvivan.avf.AVFReader;
import com.elvivan.avf.AVFReversePTSProvider;
import com.elvivan.avf.AVFThumbnailTranscoder;
import com.elvivan.avf.util.AsyncProgressListener;
import com.linecorp.moments.R;
import com.linecorp.moments.ui.common.VideoActivity;
import com.linecorp.moments.ui.library.PhotoDataSource;
import com.linecorp.moments.ui.recording.view.IndicatorView;
import com.linecorp.moments.ui.recording.view.PreviewCellView;
import com.linecorp.moments.ui.recording.view.VerticalViewPager;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.ConfirmListener;
import com.linecorp.moments.util.FileHelper;
import com.linecorp.moments.util.MediaHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.RecordingHelper;
import com.linecorp.moments.util.UIHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.CancellationException;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import net.dalraria.japng.util.PngHelper;

public class PreviewActivity extends VideoActivity {

    /**
     * Shared by every page's player and passed on unchanged to the transcoder and to
     * PostingActivity.
     */
    private AVFDatasource fAVFDatasource;
    
    /**
     * Read from the launch intent and used here only to fill the shooting analytics dimension.
     */
    private boolean fShortTake;
    /**
     * This and the next field are forwarded unchanged to PostingActivity; nothing else here reads
     * them.
     */
    private int fThumbnailExtractionDelay;
    private int fThumbnailPlayTerm;

    private View fContainer;
    
    /**
     * Coach-mark overlay shown while the preference is still true; while it is visible, back and
     * taps only dismiss it.
     */
    private View fCoach;
    private VerticalViewPager fViewPager;
    
    private View fBackButton;
    
    private IndicatorView fIndicatorView;
    private View fIndicatorContainer;
    private TextView fIndicatorName;
    
    private ImageView fDirectionButton;
    
    private View fOverlayContainer;
    private View fButtonContainer;
    private View fUploadButton;
    private View fSaveButton;

    /**
     * The three arrays run parallel, indexed by pager position with the same speed order, so a
     * position keeps its speed when the direction changes; index 2 is the 1X entry.
     */
    private AVFPTSProvider[] fProviders;
    private AVFPTSProvider[] fLoopProviders;
    private AVFPTSProvider[] fReverseProviders;

    /**
     * Position whose title showIndicatorName last displayed; starting at -1 makes the first call
     * always change the text.
     */
    public int fLastSelectedPosition = -1;
    /**
     * Page whose player is currently allowed to play; pause, resume, destroy, save and upload act
     * on it, and it stays null until the start page is instantiated.
     */
    private PreviewCellView fLastSelectedView;

    /**
     * Pager position shown first: 2 (1X) for a PhotoDataSource, 1 (2X) otherwise.
     */
    private int fStartIndex;
    /**
     * Index into RecordingHelper.FILTERS; the swipe handlers wrap it at both ends.
     */
    private int fSelectedFilterIndex = 1;

    /**
     * Set on each pager touch so onPageScrolled moves the thumb continuously; the speed bar clears
     * it before its animated page change, because it has already placed the thumb itself.
     */
    private boolean fMonitorScroll;
    
    /**
     * 0 is forward, 1 reverse and 2 loop; it selects among the three provider arrays and is cycled
     * modulo 3 by the direction button.
     */
    private int fDirection = 0;
    
    private View fFilterContainer;
    private View fFilterOverlay;
    private TextView fFilterNameText;
    /**
     * Analytics dimensions kept current on speed, direction and filter changes and passed into the
     * posting intent.
     */
    private GADimension fGADimension = new GADimension();

    /**
     * Single alpha animator for fIndicatorName shared by the show and hide helpers; each helper
     * cancels the running one first so only one fade acts on the label.
     */
    public ValueAnimator fRunningTextAnimation;
    /**
     * Frame animation of the coach image; null once the coach is dismissed so onResume does not
     * restart it.
     */
    private AnimationDrawable fCoachAnimator;

    /**
     * Fixed cache path, so only one saved intent exists and each save overwrites the previous one.
     */
    private static File getLastIntentFile(Context context) {
        return new File(context.getCacheDir(), "last_preview_intent");
    }

    /**
     * Flattens the intent into a Parcel and writes its raw bytes to the cache file for
     * getLastIntent to read back. Any exception is printed and swallowed, so callers get no signal
     * of failure.
     */
    public static void saveLastIntent(Context context, Intent intent) {
        FileOutputStream out = null;

        try {
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);

            out = new FileOutputStream(getLastIntentFile(context));
            out.write(parcel.marshall());
            out.flush();

            parcel.recycle();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Removes the saved intent; the boolean result of delete is ignored, so a missing file is not
     * an error.
     */
    public static void deleteLastIntent(Context context) {
        File file = getLastIntentFile(context);
        file.delete();
    }

    /**
     * Returns null when no file is saved or when reading or unparcelling throws; otherwise it
     * returns a new Intent rebuilt from the stored bytes.
     */
    public static Intent getLastIntent(Context context) {
        File file = getLastIntentFile(context);

        if (!file.exists()) {
            return null;
        }

        FileInputStream in = null;
        Intent i = null;

        try {
            in = new FileInputStream(file);

            // The buffer is sized to the whole file so that one read loads everything that was
            // marshalled.
            byte[] data = new byte[(int) in.getChannel().size()];
            in.read(data, 0, data.length);

            Parcel parcel = Parcel.obtain();
            // The position is rewound after unmarshall so that readFromParcel starts at the first
            // byte.
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);

            i = new Intent();
            i.readFromParcel(parcel);

            parcel.recycle();

        } catch (Exception e) {
            e.printStackTrace();
            i = null;

        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }

        return i;
    }
    
    /**
     * Stores false in the preference so later launches skip the coach, reveals the overlay that
     * onCreate hid, and drops the animator so onResume does not start it again.
     */
    private void hideCoach() {
        PreferenceHelper.setSharedPreference("show.preview.coach", false);
        fCoach.setVisibility(View.GONE);
        fOverlayContainer.setVisibility(View.VISIBLE);
        if(fCoachAnimator != null) {
            fCoachAnimator.stop();
            fCoachAnimator = null;
        }        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Only the selected page needs pausing, because onPageSelected already paused the page
        // that was playing before.
        if (fLastSelectedView != null) {
            fLastSelectedView.getPlayer().setPlayWhenReady(false);
        }
        if(fCoachAnimator != null) {
            fCoachAnimator.stop();
        }        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if (fLastSelectedView != null) {
            fLastSelectedView.getPlayer().setPlayWhenReady(true);
        }
        if(fCoachAnimator != null) {
            fCoachAnimator.start();
        }
        // Restores the overlays that onUpload hid before opening PostingActivity, then reapplies
        // the direction so live pages and the button icon match fDirection.
        showOverlays();
        updateDirection();
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open coach is dismissed first, a running save blocks leaving, and only
        // then is the discard dialog shown.
        if(fCoach.getVisibility() == View.VISIBLE) {
            hideCoach();
            return;
        }
        if (isShowingProgressDialog()) {
            UIHelper.toast(String.format("..."));
            return;
        }
        confirmBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_preview);
        
        fContainer = findViewById(R.id.main_container);
        fCoach = findViewById(R.id.coachmark);
        fIndicatorView = (IndicatorView) findViewById(R.id.indicator);
        fIndicatorContainer = findViewById(R.id.indicatorContainer);
        fIndicatorName = (TextView) findViewById(R.id.indicatorName);
        
        fViewPager = (VerticalViewPager) findViewById(R.id.viewPager);

        // The view with the capture id serves as the back control and asks the same discard
        // question as the system back key.
        fBackButton = findViewById(R.id.capture);
        fBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBack();
            }
        });
        
        fOverlayContainer = findViewById(R.id.overlayContainer);
        fButtonContainer = findViewById(R.id.buttonContainer);
        fUploadButton = findViewById(R.id.uploadButton);
        fSaveButton = findViewById(R.id.saveButton);
        fDirectionButton = (ImageView) findViewById(R.id.directionButton);
        
        fFilterNameText = (TextView) findViewById(R.id.filterName);
        fFilterContainer = findViewById(R.id.filterContainer);
        fFilterOverlay = findViewById(R.id.filterOverlay);
        // The filter banner stays hidden until a swipe runs showFilterName.
        fFilterContainer.setVisibility(View.INVISIBLE);
        
        Intent intent = getIntent();
        // Extras this screen expects from its launcher; missing numbers default to 0 and shortTake
        // defaults to false.
        fAVFDatasource = (AVFDatasource) intent.getSerializableExtra("datasource");
        fShortTake = intent.getBooleanExtra("shortTake", false);
        fThumbnailExtractionDelay = intent.getIntExtra("thumbnailExtractionDelay", 0);
        fThumbnailPlayTerm = intent.getIntExtra("thumbnailPlayTerm", 0);

        // Persisted on every creation, overwriting any intent saved by an earlier launch.
        PreviewActivity.saveLastIntent(this, intent);

        // Both branches start in loop mode (2); they differ only in start speed and the analytics
        // source label.
        if (fAVFDatasource instanceof PhotoDataSource) {
            fStartIndex = 2;
            fDirection = 2;
            fGADimension.source = "Automaking";
        }
        else {
            fStartIndex = 1;
            fDirection = 2;
            fGADimension.source = "Shooting";
        }
        
        fGADimension.speed = GADimension.getSpeedValue(fStartIndex);
        fGADimension.direction = GADimension.getDirectionValue(fDirection);
        fGADimension.shooting = GADimension.getShootingValue(fShortTake);
        fGADimension.filter = GADimension.getFilterValue(fSelectedFilterIndex);
        
        // The reader is opened only to read video duration and frame count. If opening throws, an
        // error is shown and onCreate returns before the pager, listeners and coach are set up.
        AVFReader reader = null;
        try {
            reader = fAVFDatasource.openReader();
        }
        catch (IOException e) {
            e.printStackTrace();
            UIHelper.showError(PreviewActivity.this, e);
            return;
            
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception ignored) {
                }
            }
        }

        // Speed variants (fast to slow) for each playback direction
        fProviders = new AVFPTSProvider[] { 
                new AVFDefaultPTSProvider("3X", 3, false, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFDefaultPTSProvider("2X", 2, false, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFDefaultPTSProvider("1X", 1, false, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFDefaultPTSProvider("-2X", .5f, false, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFDefaultPTSProvider("-3X", 1.f / 3, false, reader.getVideoDuration(), reader.getFrameCount()) };

        // Loop variants are built from AVFReversePTSProvider with the same five speed factors as
        // the forward array.
        fLoopProviders = new AVFPTSProvider[] {
                new AVFReversePTSProvider("3X", 3, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFReversePTSProvider("2X", 2, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFReversePTSProvider("1X", 1, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFReversePTSProvider("-2X", .5f, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFReversePTSProvider("-3X", 1.f / 3, reader.getVideoDuration(), reader.getFrameCount()) };

        // Reverse variants reuse the default provider with its boolean flag set to true; speed
        // titles match the forward array.
        fReverseProviders = new AVFPTSProvider[] { 
                new AVFDefaultPTSProvider("3X", 3, true, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFDefaultPTSProvider("2X", 2, true, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFDefaultPTSProvider("1X", 1, true, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFDefaultPTSProvider("-2x", .5f, true, reader.getVideoDuration(), reader.getFrameCount()),
                new AVFDefaultPTSProvider("-3x", 1.f / 3, true, reader.getVideoDuration(), reader.getFrameCount()) };

        // One indicator stop per speed variant, which is five stops.
        fIndicatorView.setIndicatorCount(fProviders.length);
        // The thumb starts at the top, and selectIndicator moves it once the start page is
        // instantiated.
        fIndicatorView.setThumbPosition(0);

        // These layout params are captured once and then mutated in place by both resize
        // animations below.
        final ViewGroup.LayoutParams indicatorParams = fIndicatorContainer.getLayoutParams();
		final ViewGroup.LayoutParams directionParams = fDirectionButton.getLayoutParams();
		// Collapsed height comes from the layout, expanded height is 252dp, DIRECTION_HEIGHT is
		// the direction button's full height, and every 20dp of drag moves one speed step.
		final int COLLAPSE_HEIGHT = indicatorParams.height;
		final int EXPAND_HEIGHT = UIHelper.dp2px(252);
		final int DIRECTION_HEIGHT = directionParams.height;
        final float unit = UIHelper.dp2px(20);
        // Down expands the bar and records the current page. Moves are ignored until the expand
        // animation ends, apart from re-anchoring fDownY and marking fTapAction. After that,
        // vertical travel steps through speeds, and up commits the choice.
        fIndicatorView.setOnTouchListener(new View.OnTouchListener() {
            private float fDownY;
            private int fStartPosition;
            private int fAbsPosition;
            private ValueAnimator fRunningAnimation;
            private boolean fAnimationEnd;
    		private boolean fTapAction;
            // Unlocks dragging when the expand animation finishes or is cancelled, and clears
            // fTapAction so a later release counts as tap-and-hold.
            private Animator.AnimatorListener fAnimationListener = new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
	                fAnimationEnd = true;
	                fTapAction = false;
				}
            	
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    fIndicatorContainer.setSelected(true);
                    fAnimationEnd = false;
                    fAbsPosition = fViewPager.getCurrentItem();
                    fStartPosition = fViewPager.getCurrentItem();
			        scaleUp();
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (fAnimationEnd) {
                        // Example: with unit at 40px, a finger 130px below fDownY gives offset 3,
                        // so start position 1 targets 4. Moving upward gives negative steps.
                        int offset = (int) ((event.getY() - fDownY) / unit);
                        int targetPosition = fStartPosition + offset;
                        // When the drag overshoots either end, the anchor is rebased to the
                        // current finger and the last in-range position, so reversing the drag
                        // responds at once instead of after travelling back over the overshoot.
                        if(targetPosition < 0 || targetPosition >= fProviders.length) {
                            fDownY = event.getY();
                            fStartPosition = fAbsPosition;
                        }
                        fAbsPosition = (int) AVFHelper.clamp(targetPosition, 0, fProviders.length - 1);
                        showIndicatorName(fAbsPosition, false);
                        // Thumb position is the step as a fraction of the bar; for example,
                        // position 3 of five gives 3/4 = 0.75.
                        float thumbPosition = (float) AVFHelper.clamp((float) fAbsPosition / (fProviders.length - 1), 0, 1);

                        fIndicatorView.setThumbPosition(thumbPosition);
                    } else {
                        fDownY = event.getY();
    					fTapAction = true;
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP: {
                    // fTapAction is true only when a move arrived before the expand animation
                    // ended, and it selects the tap event over the tap-and-hold event.
                    gaSpeedTrackEvent(fTapAction, fProviders[fAbsPosition].getTitle());
                    fIndicatorContainer.setSelected(false);
                    hideIndicatorName();
                    selectIndicator(fAbsPosition);
                    // Scroll monitoring is cleared before the smooth scroll, so the thumb set just
                    // above is not overwritten. The page change then fires onPageSelected, which
                    // switches playback.
                    fMonitorScroll = false;
                    fViewPager.setCurrentItem(fAbsPosition, true);
                    scaleDown();
                    return true;
                }
                }

                return false;
            }
            
            // Shrinks the bar from its current height back to COLLAPSE_HEIGHT over 300ms. No end
            // listener is attached, so fAnimationEnd keeps its value until the next down.
            private void scaleDown() {
                if (fRunningAnimation != null) {
                    fRunningAnimation.cancel();
                    fRunningAnimation = null;
                }
                fRunningAnimation = ValueAnimator.ofInt(fIndicatorContainer.getHeight(), COLLAPSE_HEIGHT);
                fRunningAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
                fRunningAnimation.setDuration(300);
                fRunningAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        indicatorParams.height = (Integer) animation.getAnimatedValue();
                        fIndicatorContainer.setLayoutParams(indicatorParams);
						// alpha is 0 when fully expanded and 1 when collapsed; for example,
						// collapse 100, expand 504 and height 302 give 0.5, so the direction
						// button is half faded at half its height.
						float alpha = (float) (EXPAND_HEIGHT - indicatorParams.height) / (EXPAND_HEIGHT - COLLAPSE_HEIGHT);
						directionParams.height = (int) (DIRECTION_HEIGHT * alpha);						
						fDirectionButton.setAlpha(alpha);
						fDirectionButton.setLayoutParams(directionParams);
                    }
                });
                fRunningAnimation.start();
            }            

            // Grows the bar to EXPAND_HEIGHT starting from its current height, so it can interrupt
            // a collapse smoothly. Only this animation carries the listener that unlocks dragging.
            private void scaleUp() {
                if (fRunningAnimation != null) {
                    fRunningAnimation.cancel();
                    fRunningAnimation = null;
                }
                fRunningAnimation = ValueAnimator.ofInt(fIndicatorContainer.getHeight(), EXPAND_HEIGHT);
                fRunningAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
                fRunningAnimation.setDuration(300);
                fRunningAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        indicatorParams.height = (Integer) animation.getAnimatedValue();
                        fIndicatorContainer.setLayoutParams(indicatorParams);
                        float alpha = (float) (EXPAND_HEIGHT - indicatorParams.height) / (EXPAND_HEIGHT - COLLAPSE_HEIGHT);
                        directionParams.height = (int) (DIRECTION_HEIGHT * alpha);
                        fDirectionButton.setAlpha(alpha);
                        fDirectionButton.setLayoutParams(directionParams);
                    }
                });
                fRunningAnimation.addListener(fAnimationListener);
                fRunningAnimation.start();
            }

        });

        fUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				AnalyticsTrackers.getInstance().trackEvent(R.array.event_preview_tap_upload);
                onUpload();
            }
        });

        fSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				AnalyticsTrackers.getInstance().trackEvent(R.array.event_preview_tap_save);
                onSave();
            }
        });
        
        fDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles loop → forward → reverse → loop, flashes the new name, and rebinds every
                // live page to the matching providers.
                fDirection = (fDirection + 1) % 3;
                showDirectionName(fDirection);
                updateDirection();
            }
        });
        
        fViewPager.setPageMargin(UIHelper.dp2px(2));
        fViewPager.setPageMarginDrawable(R.color.black);
        // A limit of length - 1 keeps all five pages alive, so loops over the pager's children and
        // findViewWithTag reach every page.
        fViewPager.setOffscreenPageLimit(fProviders.length - 1);
        fViewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return fProviders.length;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                // New pages take the provider for the current direction, so pages created after a
                // direction change still match it.
                AVFPTSProvider ptsProvider = getProvider(position);

                final PreviewCellView view = new PreviewCellView(PreviewActivity.this, null);
                // The tag holds the page position; onPageSelected uses it to find the cell and
                // updateDirection uses it to index the provider arrays.
                view.setTag(position);
                container.addView(view);

                final AVFPlayer player = view.getPlayer();
                player.setFilterClass(RecordingHelper.FILTERS.get(fSelectedFilterIndex));
                player.init(fAVFDatasource, ptsProvider);
                // Only the start page begins playing, and only once, while no page is selected;
                // other pages stay paused until onPageSelected picks them.
                if (fLastSelectedView == null && position == fStartIndex ) {
                    fLastSelectedView = view;
                    player.setPlayWhenReady(true);
                    selectIndicator(position);
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                PreviewCellView view = (PreviewCellView) object;
                // The player is released before its view is removed; onDestroy releases the pages
                // that are still attached.
                view.getPlayer().release();
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        fViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (fMonitorScroll) {
                    // Fractional thumb while the user scrolls; for example, position 1 with offset
                    // 0.5 gives 1.5 / 4 = 0.375.
                    float thumbPosition = (position + positionOffset) / (fProviders.length - 1);
                    fIndicatorView.setThumbPosition(thumbPosition);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Pauses the old page and, if the new cell is found, plays it with the current
                // filter. It then updates the speed dimension and the thumb and flashes the speed
                // name, which fades out on its own.
                if (fLastSelectedView != null) {
                    fLastSelectedView.getPlayer().setPlayWhenReady(false);
                }

                PreviewCellView cell = (PreviewCellView) fViewPager.findViewWithTag(position);

                if (cell != null) {
                    AVFPlayer player = cell.getPlayer();
                    player.setFilterClass(RecordingHelper.FILTERS.get(fSelectedFilterIndex));
                    player.setPlayWhenReady(true);
                    fLastSelectedView = cell;

                    fGADimension.speed = GADimension.getSpeedValue(position);
                    selectIndicator(position);
                    showIndicatorName(position, true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
            
        });
        
        // Horizontal swipes over the pager switch filters; vertical ones change pages
        fViewPager.setOnTouchListener(new View.OnTouchListener() {
            // fX and fY anchor each gesture at the down event; fDragging marks that the gesture
            // has been claimed as a horizontal swipe.
            private float fX;
            private float fY;
            private boolean fDragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        fMonitorScroll = true;
                        fX = event.getX();
                        fY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (!fDragging) {
                            float dx = Math.abs(fX - event.getX());
                            float dy = Math.abs(fY - event.getY());

                            // Claimed once horizontal travel reaches 5dp while vertical travel
                            // stays under 10dp; at density 2, dx 12px and dy 15px claims the
                            // swipe, but dy 25px does not.
                            int delta = AVF.dp(5);
                            if (dx >= delta && dy < delta * 2) {
                                fDragging = true;
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        if (fDragging) {
                            // A finger moving leftward (start x greater than end x) advances to
                            // the next filter through onSwipeRight; a rightward move goes back.
                            if (fX > event.getX())
                                onSwipeRight();
                            else
                                onSwipeLeft();
                        }
                        fDragging = false;
                        break;
                    }
                }
                // Until a swipe is claimed this returns false so the pager keeps scrolling
                // vertically; afterwards the rest of the gesture is consumed here.
                return fDragging;
            }
        });

        fViewPager.setCurrentItem(fStartIndex);

        // The coach shows while the preference is unset or true, and the overlay stays invisible
        // until hideCoach reveals it.
        if(PreferenceHelper.getSharedPreference("show.preview.coach", true) ) {
            fCoach.setVisibility(View.VISIBLE);
            fCoach.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideCoach();
                }
            });
            
            fCoachAnimator = PngHelper.getAnimationDrawable(this, "apng/E_03_hand_swipe.png");
            ((ImageView)fCoach.findViewById(R.id.coachImage)).setImageDrawable(fCoachAnimator);
            fCoachAnimator.start();
            fOverlayContainer.setVisibility(View.INVISIBLE);
            
        } else {
            fCoach.setVisibility(View.GONE);
            fOverlayContainer.setVisibility(View.VISIBLE);
        }
        fadeIn();
    }
    
    /**
     * Fades the pager and the overlay from 0 to 1 over 500ms; the overlay may still be invisible
     * behind the coach.
     */
    private void fadeIn() {
        fViewPager.setAlpha(0);
        fOverlayContainer.setAlpha(0);
        ValueAnimator va = ValueAnimator.ofFloat(0,1);
        va.setDuration(500);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float s = (Float)animation.getAnimatedValue();
                fOverlayContainer.setAlpha(s);
                fViewPager.setAlpha(s);
            }
        });
        va.start();
    }
    
    /**
     * Fades the speed label out over 300ms, replacing any text fade already running.
     * fLastSelectedPosition is left unchanged, so the same position will not show its name again.
     */
    private void hideIndicatorName() {
        if(fRunningTextAnimation != null) {
            fRunningTextAnimation.cancel();
            fRunningTextAnimation = null;
        }
        fRunningTextAnimation = ObjectAnimator.ofFloat(fIndicatorName, "alpha", 0);
        fRunningTextAnimation.setDuration(300);
        fRunningTextAnimation.start();
    }

    /**
     * Returns whether the text changed. With animate, the label fades in and then hides itself, as
     * used by page selection. Without it, the label stays shown until the speed bar's release
     * hides it. Repeated moves on the same step do nothing.
     */
    private boolean showIndicatorName(int position, final boolean animate) {
        boolean needToChange = fLastSelectedPosition != position;
        if(needToChange) {
            fLastSelectedPosition = position;
            if(fRunningTextAnimation != null) {
                fRunningTextAnimation.cancel();
                fRunningTextAnimation = null;
            }
            fIndicatorName.setText(fProviders[position].getTitle());
            fRunningTextAnimation = ObjectAnimator.ofFloat(fIndicatorName, "alpha", 1);
            fRunningTextAnimation.setDuration(300);
            if(animate) {
                fRunningTextAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideIndicatorName();
                    }
                });
            }
            fRunningTextAnimation.start();
        }
        return needToChange;
    }
    
    /**
     * Unlike showIndicatorName, this always shows its label and always returns true. Values
     * outside 0..2 keep the old text but still fade it in and out.
     */
    private boolean showDirectionName(int position) {
        if(fRunningTextAnimation != null) {
            fRunningTextAnimation.cancel();
            fRunningTextAnimation = null;
        }
        fGADimension.direction = GADimension.getDirectionValue(position);
        switch(position) {
            case 0:
				AnalyticsTrackers.getInstance().trackEvent(R.array.event_preview_tap_direction);
                fIndicatorName.setText("Forward");
                break;
            case 1:
				AnalyticsTrackers.getInstance().trackEvent(R.array.event_preview_tap_direction);
                fIndicatorName.setText("Reverse");
                break;
            case 2:
				AnalyticsTrackers.getInstance().trackEvent(R.array.event_preview_tap_direction);
                fIndicatorName.setText("Loop");
                break;
        }
        fRunningTextAnimation = ObjectAnimator.ofFloat(fIndicatorName, "alpha", 1);
        fRunningTextAnimation.setDuration(300);
        fRunningTextAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideIndicatorName();
            }
        });
        fRunningTextAnimation.start();
        return true;
    }

    private void selectIndicator(int position) {
        // Maps a position to a thumb fraction; for example, position 2 of five gives 2/4 = 0.5.
        float thumbPosition = (float) position / (fProviders.length - 1);
        fIndicatorView.setThumbPosition(thumbPosition);
    }
    
    /**
     * Chooses the provider array and icon for fDirection, then rebinds each live page's player to
     * the provider at that page's tagged position.
     */
    private void updateDirection() {
        Resources res = getResources();
        AVFPTSProvider[] providers = fProviders;
        switch(fDirection) {
            case 0:
                providers = fProviders;
                fDirectionButton.setImageDrawable(res.getDrawable(R.drawable.preview_direction_nomal));
                break;
            case 1:
                providers = fReverseProviders;
                fDirectionButton.setImageDrawable(res.getDrawable(R.drawable.preview_direction_reverse));
                break;
            case 2:
                providers = fLoopProviders;
                fDirectionButton.setImageDrawable(res.getDrawable(R.drawable.preview_direction_loop));
                break;
        }
        int size = fViewPager.getChildCount();
        for(int i = 0; i < size ; i++) {
            PreviewCellView view = (PreviewCellView)fViewPager.getChildAt(i);
            int position = (Integer)view.getTag();
            view.getPlayer().setPTSProvider(providers[position]);
        }
    }

    /**
     * Starts from the forward provider, so a direction outside 0..2 falls back to forward.
     */
    private AVFPTSProvider getProvider(int position) {
        AVFPTSProvider pv = fProviders[position];
        switch (fDirection) {
            case 0:
                pv = fProviders[position];
                break;
            case 1:
                pv = fReverseProviders[position];
                break;
            case 2:
                pv = fLoopProviders[position];
                break;
        }
        return pv;
    }

    /**
     * Does nothing until a page is selected.
     */
    public void onSave() {
        if (fLastSelectedView != null) {
            AVFPlayer player = fLastSelectedView.getPlayer();
            save(fLastSelectedView, player);
        }
    }

    /**
     * Hides the controls and pauses playback before opening PostingActivity; onResume restores
     * both. The provider passed on carries both the speed and the direction of the current page.
     */
    public void onUpload() {
        if (fLastSelectedView != null) {

            hideOverlays();
            AVFPlayer player = fLastSelectedView.getPlayer();
            player.setPlayWhenReady(false);

            Intent intent = new Intent(this, PostingActivity.class);
            intent.putExtra("datasource", fAVFDatasource);
            intent.putExtra("ptsProvider", player.getPTSProvider());
            intent.putExtra("thumbnailExtractionDelay", fThumbnailExtractionDelay);
            intent.putExtra("thumbnailPlayTerm", fThumbnailPlayTerm);
            intent.putExtra("filterIndex", fSelectedFilterIndex);
            intent.putExtra("ga", fGADimension);

            startActivity(intent);
        }
    }
    
    private void showOverlays() {
        fBackButton.setVisibility(View.VISIBLE);
        fButtonContainer.setVisibility(View.VISIBLE);
        fIndicatorContainer.setVisibility(View.VISIBLE);
        fDirectionButton.setVisibility(View.VISIBLE);
    }
 
    private void hideOverlays() {
        fBackButton.setVisibility(View.INVISIBLE);
        fButtonContainer.setVisibility(View.INVISIBLE);
        fIndicatorContainer.setVisibility(View.INVISIBLE);
        fDirectionButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Steps to the next filter, wrapping from the last index back to 0.
     */
    public void onSwipeRight() {
        int index = fSelectedFilterIndex + 1;
        if(index >= RecordingHelper.FILTERS.size()) {
            index = 0;
        }
        setFilter(index, true);
    }

    /**
     * Steps to the previous filter, wrapping from 0 to the last index.
     */
    public void onSwipeLeft() {
        int index = fSelectedFilterIndex - 1;
        if(index < 0) {
            index = RecordingHelper.FILTERS.size() - 1;
        }
        setFilter(index, false);
    }
    
    /**
     * On confirm it logs, deletes the persisted intent, calls delete on a PhotoDataSource, and
     * then calls the superclass back handler directly so this class's override does not ask again.
     */
    private void confirmBack() {
        UIHelper.confirm(this, getString(R.string.back_del_msg), null,
                getString(R.string.com_finish),
                getString(R.string.com_keep),
                new ConfirmListener() {

                    @Override
                    public void onConfirm() {
						AnalyticsTrackers.getInstance().trackEvent(R.array.event_shooting_tap_delete_video);

                        PreviewActivity.deleteLastIntent(PreviewActivity.this);
                        if (fAVFDatasource instanceof PhotoDataSource) {
                    			((PhotoDataSource)fAVFDatasource).delete();
                        }
                        PreviewActivity.super.onBackPressed();
                    }
                });
    }    

    /**
     * Pauses playback and transcodes the datasource with the current filter and provider into an
     * internal temp file. On completion the result is repeated for a duration of 3000 into an
     * external file and announced to the media scanner. Playback resumes on success, failure and
     * cancel.
     */
    private void save(PreviewCellView view, final AVFPlayer player) {

        player.setPlayWhenReady(false);

        final File tempFile = FileHelper.getInternalTempFile("moments_", ".mp4");
        final File outputFile = FileHelper.getExternalEncodingFile("moments_", ".mp4");

        AVFThumbnailTranscoder.Options options = AVFThumbnailTranscoder.Options.DEFAULT;

        final AsyncTask<Void, Float, Integer> task = RecordingHelper.transcode(
                tempFile,
                null,
                fAVFDatasource,
                RecordingHelper.FILTERS.get(fSelectedFilterIndex),
                player.getPTSProvider(),
                options,
                new AsyncProgressListener<Integer>() {
                    @Override
                    public void onProgressUpdate(float progress) {
                        setProgress(progress);
                    }

                    @Override
                    public void onComplete(Integer result) {
                        hideProgressBar();
                        try {
                            // The temp file is deleted only after the repeated copy is written; if
                            // either step throws, both files are removed and the error is shown.
                            MediaHelper.repeatVideoForDuration(tempFile, outputFile, 3000);
                            tempFile.delete();

                            UIHelper.CONTEXT.sendBroadcast(new Intent(
                                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(outputFile)));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            tempFile.delete();
                            outputFile.delete();
                            UIHelper.showError(PreviewActivity.this, e);
                        }
                        player.setPlayWhenReady(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        tempFile.delete();
                        outputFile.delete();
                        // Cancellation from the dialog surfaces as one of these two exception
                        // types and is treated as a silent cancel, as is a null error. Both files
                        // are still deleted.
                        if (!(e instanceof CancellationException) &&
                            !(e instanceof ClosedByInterruptException) &&
                            e != null) {
                            hideProgressBar();
                            UIHelper.showError(PreviewActivity.this, e);
                        }
                        player.setPlayWhenReady(true);
                    }
                });

        // The progress dialog appears after the task has been created; its cancel button dismisses
        // the dialog and cancels the task with interruption.
        showProgressBar(getString(R.string.save_ing), null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                task.cancel(true);
            }
        });
    }
    
    /**
     * Applies the filter class to every live page, then commits the index and the analytics
     * dimension and animates the banner; ltr is true for onSwipeRight. An exception, such as an
     * index outside FILTERS, is printed and leaves the state unchanged.
     */
    public void setFilter(final int index, final boolean ltr) {
        try {
            Class<? extends GPUImageFilter> filter = RecordingHelper.FILTERS.get(index);
            gaTrackingFilterDimension(filter);
            int size = fViewPager.getChildCount();
            for(int i = 0; i < size ; i++) {
                View view = fViewPager.getChildAt(i);
                final AVFPlayer player = ((PreviewCellView)view).getPlayer();
                if(player != null)
                    player.setFilterClass(filter);
            }
            fSelectedFilterIndex = index;
            fGADimension.filter = GADimension.getFilterValue(fSelectedFilterIndex);
            showFilterName(filter , index, ltr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs in two 250ms stages. First, the banner slides in from the right when ltr or from the
     * left otherwise, while the overlay fades and each page's text view fades to s/2. Then the
     * name fades out and the page text returns to full alpha. For example, ltr with width 1080 and
     * s 0.5 gives a translation of 540.
     */
    private void showFilterName(final Class<? extends GPUImageFilter> filter, final int index, final boolean ltr) {

        fFilterNameText.setText(RecordingHelper.FILTER_NAMES.get(filter));
        ValueAnimator va = ValueAnimator.ofFloat(1, 0);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // If a newer swipe changed the filter, this stale animation cancels itself so that
                // only the latest one moves the shared views.
                if(fSelectedFilterIndex != index) {
                    animation.cancel();
                } else {
                    float s = (Float)animation.getAnimatedValue();
                    int width = fFilterContainer.getWidth();
                    int t = (int)(ltr ? width * s : -width * s);
                    
                    fFilterContainer.setTranslationX(t);
                    
                    fFilterOverlay.setAlpha(s);
                        
                    int size = fViewPager.getChildCount();
                    for(int i = 0; i < size ; i++) {
                        View view = fViewPager.getChildAt(i);
                        View text = view.findViewById(R.id.text);
                        if(text != null)
                            text.setAlpha(s / 2);
                    }
                }
                
            }
        });
        va.setDuration(250);
        va.setInterpolator(new DecelerateInterpolator());
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                fFilterContainer.setVisibility(View.VISIBLE);
                fFilterNameText.setAlpha(1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Cancelling an animator still delivers onAnimationEnd, so this check stops a
                // superseded first stage from chaining its second stage.
                if(fSelectedFilterIndex == index) {
                    ValueAnimator va = ValueAnimator.ofFloat(1, 0);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if(fSelectedFilterIndex != index) {
                                animation.cancel();
                            } else {
                                float s = (Float)animation.getAnimatedValue();
                                fFilterNameText.setAlpha(s);
                                int size = fViewPager.getChildCount();
                                for(int i = 0; i < size ; i++) {
                                    View view = fViewPager.getChildAt(i);
                                    View text = view.findViewById(R.id.text);
                                    if(text != null)
                                        text.setAlpha(1 - s);
                                }
                            }
                        }
                    });
                    va.setDuration(250);
                    va.setInterpolator(new DecelerateInterpolator());
                    va.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The container is hidden only if no newer swipe has shown it again
                            // meanwhile.
                            if(fSelectedFilterIndex == index) {
                                fFilterContainer.setVisibility(View.INVISIBLE);
                            }
                        }
                        
                    });
                    va.start();
                }
            }
        });
        va.start();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the playing page first, then releases every player still attached to the pager.
        if(fLastSelectedView != null) {
            fLastSelectedView.getPlayer().setPlayWhenReady(false);
            fLastSelectedView = null;
        }
        int size = fViewPager.getChildCount();
        for(int i = 0; i < size ; i++) {
            View view = fViewPager.getChildAt(i);
            AVFPlayer player = ((PreviewCellView)view).getPlayer();
            player.release();
        }
    }

    /**
     * The tap flag chooses between the tap event and the tap-and-hold event for the speed bar.
     */
    private void gaSpeedTrackEvent(boolean actionTap, String value) {
        int actionString = actionTap ? R.array.event_preview_tap_speed_control_bar : R.array.event_preview_tap_and_hold_speed_control_bar;
        AnalyticsTrackers.getInstance().trackEvent(actionString);
    }

    /**
     * Logs one generic filter-tap event.
     */
    private void gaTrackingFilterDimension(Class<? extends GPUImageFilter> value) {
        AnalyticsTrackers.getInstance().trackEvent(R.array.event_preview_tap_filter);
    }
}
