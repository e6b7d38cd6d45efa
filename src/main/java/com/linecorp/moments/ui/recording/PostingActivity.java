/*
 * Lets the user write a caption, choose private or public and a place, then post a recorded video
 * passed in through Intent extras. Posting runs as a chain: a server block check, a one-time
 * timeline notice, extraction of a middle-frame thumbnail, and then an Uploader, after which the
 * app returns to MainActivity. Location state lives in the location label: selected means on.
 * updatePlace looks up a nearby place asynchronously, and updateLocationText renders the label
 * from fPlace and fPlaceSearching. Login events, subscribed between onCreate and onDestroy, can
 * reveal the label later.
 */
package com.linecorp.moments.ui.recording;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.elvivan.avf.AVFDatasource;
import com.elvivan.avf.AVFPTSProvider;
import com.elvivan.avf.AVFThumbnailExtractor;
import com.elvivan.avf.AVFThumbnailTranscoder;
import com.elvivan.avf.AsyncListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.BlockInfoResponse;
import com.linecorp.moments.model.AutoComplete;
import com.linecorp.moments.model.BlockInfo;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.model.SearchResult;
import com.linecorp.moments.ui.Gnb;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.PlaceSelectDialog;
import com.linecorp.moments.ui.common.VideoActivity;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.FileHelper;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.StringHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.Uploader;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PostingActivity extends VideoActivity {

    /**
     * The datasource, PTS provider and transcoder options all come from the starting Intent and go
     * unchanged to the thumbnail extractor and the Uploader.
     */
    private AVFDatasource fAVFDatasource;
    private AVFPTSProvider fPTSProvider;
    private AVFThumbnailTranscoder.Options fOptions;
    private EditText fEditText;
    /**
     * The filter chosen on the previous screen; 0 when the extra is missing.
     */
    private int fSelectedFilterIndex;
    /**
     * Dimensions from the previous screen; uploadNow fills in location and privacy before tracking
     * them.
     */
    private GADimension fGADimension;

    private View fContainer;

    private View fBack;
    private View fPostButton;

    private View fLockContainer;
    private View fPrivateText;
    private View fPublicText;
    /**
     * The lock's selected state is the privacy setting: selected means private.
     */
    private View fLock;
    /**
     * Guards the post button against repeated taps. Every path that stops before uploading clears
     * it, while a started upload leaves it set as the screen moves on.
     */
    private boolean fUploading;

    /**
     * Set by the nearby-place lookup or by the place dialog, and sent only while the location
     * label is selected.
     */
    private Place fPlace;
    /**
     * True while a location request or nearby-place call is pending, so the label shows the
     * loading text.
     */
    private boolean fPlaceSearching;
    private TextView fLocationText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // register event bus.
        EventBus.getDefault().register(this);

        fOptions = new AVFThumbnailTranscoder.Options();
        Intent intent = getIntent();
        fPTSProvider = (AVFPTSProvider) intent.getSerializableExtra("ptsProvider");
        fAVFDatasource = (AVFDatasource) intent.getSerializableExtra("datasource");
        // Missing thumbnail extras default to 0 for both the delay and the play term.
        fOptions.setDelayTimeMs(intent.getIntExtra("thumbnailExtractionDelay", 0));
        fOptions.setPlayTerm(intent.getIntExtra("thumbnailPlayTerm", 0));
        fSelectedFilterIndex = intent.getIntExtra("filterIndex", 0);
        fGADimension = (GADimension) intent.getSerializableExtra("ga");

        setContentView(R.layout.activity_posting);
        fContainer = findViewById(R.id.container);
        fEditText = (EditText) findViewById(R.id.text);

        fLock = findViewById(R.id.lock);
        fLockContainer = findViewById(R.id.lockContainer);
        fPublicText = findViewById(R.id.text_public);
        fPrivateText = findViewById(R.id.text_private);
        fLocationText = (TextView) findViewById(R.id.location_text);
        // Short-circuit order matters here: getCurrentUser is only called when signed in. Users
        // whose country code matches Korea's, compared case-insensitively, also get the label
        // hidden.
        if (!AccountHelper.isLogin() || Locale.KOREA.getCountry().equalsIgnoreCase(AccountHelper.getCurrentUser().getCountryCode())) {
            fLocationText.setVisibility(View.INVISIBLE);
        }
        // Selected means location is on. It starts on when shown, so updatePlace looks up a place at startup.
        fLocationText.setSelected(fLocationText.getVisibility() == View.VISIBLE);

        fLocationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                PlaceSelectDialog dialog = new PlaceSelectDialog(PostingActivity.this);
                dialog.show();
                dialog.addEventListener(new PlaceSelectDialog.PlaceSelectListener() {
                    @Override
                    public void onSelected(Place place) {
                        // A null place means the user picked no location, which switches location
                        // off; the old fPlace stays, but uploadNow ignores it.
                        if (place == null) {
                            AnalyticsTrackers.getInstance().trackEvent(R.array.event_posting_tap_location);
                            fLocationText.setSelected(false);
                            updateLocationText();
                        } else {
                            AnalyticsTrackers.getInstance().trackEvent(R.array.event_posting_tap_location);
                            fLocationText.setSelected(true);
                            fPlace = place;
                            updateLocationText();
                        }
                    }
                });
            }
        });

        fLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock container fades out over 300 ms, the matching label fades in and out,
                // and then the container returns. The lock state flips inside the first callback,
                // about 300 ms after the tap.
                ThumbnailHelper.fadeOut(fLockContainer, 300, new Runnable() {
                    @Override
                    public void run() {
                        // Currently private, so this tap makes the post public.
                        if (fLock.isSelected()) {
                            AnalyticsTrackers.getInstance().trackEvent(R.array.event_posting_tap_privacy_off);
                            ThumbnailHelper.fadeIn(fPublicText, 300, new Runnable() {
                                @Override
                                public void run() {
                                    ThumbnailHelper.fadeOut(fPublicText, 300, new Runnable() {
                                        @Override
                                        public void run() {
                                            ThumbnailHelper.fadeIn(fLockContainer, 300);
                                        }
                                    });
                                }
                            });
                            fLock.setSelected(false);
                        } else {
                            AnalyticsTrackers.getInstance().trackEvent(R.array.event_posting_tap_privacy_on);
                            ThumbnailHelper.fadeIn(fPrivateText, 300, new Runnable() {
                                @Override
                                public void run() {
                                    ThumbnailHelper.fadeOut(fPrivateText, 300, new Runnable() {
                                        @Override
                                        public void run() {
                                            ThumbnailHelper.fadeIn(fLockContainer, 300);
                                        }
                                    });
                                }
                            });
                            fLock.setSelected(true);
                        }
                    }
                });
            }
        });
        // Joins the three hint messages with line breaks into one multi-line hint.
        fEditText.setHint(getString(R.string.post_msg1)
                + "\n"
                + getString(R.string.post_msg2)
                + "\n"
                + getString(R.string.post_msg3));

        fBack = findViewById(R.id.back);
        fPostButton = findViewById(R.id.post);

        // The back control may be absent from the layout, so its listener is attached only when
        // the view exists.
        if (fBack != null) {
            fBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(fEditText.getWindowToken(), 0);
                    onBackPressed();
                }
            });
        }

        fPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while a check or upload is under way are ignored.
                if (!fUploading) {
                    fUploading = true;
                    // Hides the keyboard only if some view has focus.
                    View view = PostingActivity.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // Posting needs a signed-in user; otherwise the flag is reset and a login
                    // prompt is shown.
                    if (AccountHelper.isLogin()) {
                        ApiHelper.checkFeedCreateBlockUser(PostingActivity.this, new ApiListener<BlockInfoResponse>() {

                            @Override
                            public void onSuccess(BlockInfoResponse result) {
                                BlockInfo blockInfo = result.getResult();
                                // An available result goes on to the timeline notice and the
                                // upload, with the flag still set.
                                if (blockInfo.getAvailable()) {
                                    checkTimelineUpload();
                                } else {
                                    fUploading = false;
                                    // A remaining time of zero or less is treated as a permanent
                                    // block. Both alerts leave the screen through onBackPressed
                                    // when dismissed.
                                    if (blockInfo.getRemainTime() <= 0) {
                                        UIHelper.alert(PostingActivity.this, getString(R.string.up_lock_forever), null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                onBackPressed();
                                            }
                                        });
                                    } else {
                                        // Adds the remaining time to now in milliseconds, e.g.
                                        // 3,600,000 gives a moment one hour ahead, which
                                        // StringHelper formats for the message.
                                        long timeout = System.currentTimeMillis() + blockInfo.getRemainTime();
                                        String time = StringHelper.getRestrictedTime(timeout);
                                        UIHelper.alert(PostingActivity.this, String.format(getString(R.string.up_lock_until), time), null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                onBackPressed();
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                // Clearing the flag lets the user tap post again after a failed
                                // check.
                                fUploading = false;
                                UIHelper.toast(e);
                            }
                        });
                    } else {
                        fUploading = false;
                        UIHelper.loginConfirm(PostingActivity.this);
                    }

                }
            }
        });

        // With the label selected at startup, this starts the place lookup at once; otherwise it
        // just shows the off text.
        updatePlace();
    }

    /**
     * Forces the soft keyboard open for the caption field.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(fEditText, InputMethodManager.SHOW_FORCED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so no login events reach a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Every branch ends in updateLocationText, so the label always reflects the current selected
     * and searching state.
     */
    private void updatePlace() {
        if (fLocationText.isSelected()) {
            // The searching flag is set and rendered before the request, so the loading text shows
            // while it runs.
            fPlaceSearching = true;
            updateLocationText();
            LocationHelper.getInstance().requestLocation(new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        ApiHelper.nearPlace(PostingActivity.this, location, new ApiListener<AutoComplete>() {
                            @Override
                            public void onSuccess(AutoComplete autoComplete) {
                                SearchResult result = autoComplete.getResult();
                                // The first place with a non-null name wins. If none has a name,
                                // fPlace keeps its previous value, and if that is null the label
                                // shows the failure text.
                                for (Place place : result.getPlaceList()) {
                                    if (place.name != null) {
                                        fPlace = place;
                                        break;
                                    }
                                }
                                fPlaceSearching = false;
                                updateLocationText();
                            }

                            @Override
                            public void onError(Exception e) {
                                fPlaceSearching = false;
                                updateLocationText();
                            }
                        });
                    } else {
                        // A null location ends the search with no new place.
                        fPlaceSearching = false;
                        updateLocationText();
                    }
                }
            });
        } else {
            updateLocationText();
        }
    }

    /**
     * Checks in order: off shows the off text, then searching shows the loading text, then a known
     * place shows its name, and otherwise the failure text shows.
     */
    private void updateLocationText() {
        if (fLocationText.isSelected()) {
            if (fPlaceSearching) {
                fLocationText.setText(R.string.ld_msg);
            } else {
                if (fPlace != null) {
                    fLocationText.setText(fPlace.name);
                } else {
                    fLocationText.setText(R.string.loc_fail);
                }
            }
        } else {
            fLocationText.setText(R.string.loc_off);
        }
    }

    private void checkTimelineUpload() {
        // Timeline upload defaults to on when the preference has never been set.
        final boolean uploadToTimeline = PreferenceHelper.getSharedPreference("upload.to.timeline", true);
        // The notice shows only while timeline upload is on and the notice has not yet been
        // acknowledged. Confirming clears that flag, so later posts go straight to the upload.
        if (uploadToTimeline && PreferenceHelper.getSharedPreference("show.timeline.notice", true)) {
            UIHelper.alert(this, getString(R.string.post_timeline_msg), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceHelper.setSharedPreference("show.timeline.notice", false);
                    upload(uploadToTimeline);
                }
            });
        } else {
            upload(uploadToTimeline);
        }
    }

    private void upload(final boolean uploadToTimeline) {
        try {
            PreviewActivity.deleteLastIntent(this);
            // Takes a 360 by 640 thumbnail from the middle frame; e.g. 90 frames gives index 45,
            // and 91 frames also gives 45 by integer division.
            final AVFThumbnailExtractor thumbnailExtractor = new AVFThumbnailExtractor(fAVFDatasource, fPTSProvider, 360, 640);
            thumbnailExtractor.extractByIndex(thumbnailExtractor.getFrameCount() / 2, new AsyncListener<Bitmap>() {
                @Override
                public void onResult(Bitmap bitmap) {
                    // Releases the extractor before uploading, once its one frame has arrived.
                    thumbnailExtractor.release();
                    uploadNow(bitmap, uploadToTimeline);
                }
            });
        } catch (IOException e) {
            // If extraction throws IOException, the upload still goes ahead without a thumbnail.
            e.printStackTrace();
            uploadNow(null, uploadToTimeline);
        }
    }

    private void uploadNow(Bitmap thumbnail, boolean uploadToTimeline) {
        // New temp files with .mp4 and .raw suffixes are handed to the Uploader as its outputs.
        File outputFile = FileHelper.getInternalTempFile("moments_", ".mp4");
        File thumbnailFile = FileHelper.getInternalTempFile("thumbnail_", ".raw");
        // Fills the location and privacy dimensions from the current UI state just before
        // tracking; public is the inverse of the lock's selected state.
        fGADimension.isLocationOn = GADimension.getLocationValue(fLocationText.isSelected());
        fGADimension.isPublic = GADimension.getPublicValue(!fLock.isSelected());
        AnalyticsTrackers.getInstance().trackPostingEvent(fGADimension);
        Uploader uploader = new Uploader(this, fAVFDatasource, fPTSProvider, fSelectedFilterIndex, fOptions, fEditText.getText().toString(), outputFile, thumbnailFile, thumbnail, uploadToTimeline);
        // Privacy comes from the lock: selected means private mode.
        if (fLock.isSelected()) {
            uploader.setPrivateMode();
        } else {
            uploader.setPublicMode();
        }
        // A place chosen earlier is dropped when location is off, so no place is sent.
        if (fLocationText.isSelected()) {
            uploader.setPlace(fPlace);
        } else {
            uploader.setPlace(null);
        }
        uploader.setLocation(fLocationText.isSelected());
        uploader.upload();
        // Opens MainActivity right after calling upload.
        startActity();
    }

    /**
     * With nothing focused, a new unattached View is used, and its window token is null.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Start activity.
     */
    private void startActity() {
        // CLEAR_TOP returns to an existing MainActivity in the task by clearing the activities
        // above it, and the selectTab extra asks for the following tab.
        Intent intent = new Intent(PostingActivity.this, MainActivity.class);
        intent.putExtra("selectTab", Gnb.TabType.following);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Reacts only to sign-ins. If the new user's country is not Korea's and the label is hidden,
     * it is shown, location is switched on and a lookup starts; an already visible label is left
     * alone, so no second lookup begins.
     */
    @Subscribe
    public void onEvent(LoginEvent event) {
        if (event.isLogin()) {
            // On Login, show Location Text.
            if (!Locale.KOREA.getCountry().equalsIgnoreCase(event.getUser().getCountryCode())
                    && fLocationText.getVisibility() != View.VISIBLE) {
                fLocationText.setVisibility(View.VISIBLE);
                fLocationText.setSelected(true);
                updatePlace();
            }
        }
    }
}
