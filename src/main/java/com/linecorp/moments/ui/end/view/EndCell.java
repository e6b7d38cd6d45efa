/*
 * Shows one feed item as a full cell: a looping video player over a thumbnail, the author's name
 * and avatar, like, comment and view counts, elapsed time, place, and a caption whose URLs and
 * hashtags are clickable. The constructor only inflates the layout, so setActivity must run next;
 * it stores the fragment and runs init, which looks up every view and wires the click and touch
 * handlers through addEvent. setData then binds a Feature into fData and feedId, which every
 * handler reads at tap time, so actions always target the feed bound at that moment. Playback is
 * driven from outside through setPlayWhenReady, onResume and onPause. Results go back to the host
 * through the Listener interface, and to other subscribers as EventBus events after a delete or a
 * make-public.
 */
package com.linecorp.moments.ui.end.view;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer.upstream.DataSpec;
import com.elvivan.avf.AVFMediaPlayer;
import com.elvivan.avf.util.OkHttpDataSource;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.model.Comment;
import com.linecorp.moments.model.MakePublicEvent;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.BaseActivity;
import com.linecorp.moments.ui.common.CommonSlideDialog;
import com.linecorp.moments.ui.common.CustomShareDialog;
import com.linecorp.moments.ui.common.ReportDialog;
import com.linecorp.moments.ui.common.adapter.RecyclerPagingAdapter;
import com.linecorp.moments.ui.common.event.DeleteFeedEvent;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.ConfirmListener;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.FileHelper;
import com.linecorp.moments.util.LikeHelper;
import com.linecorp.moments.util.MediaHelper;
import com.linecorp.moments.util.StringHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dalraria.japng.util.PngHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Most view fields stay null until init runs, so setData, the playback methods and the like
 * animation all depend on setActivity having been called first.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class EndCell extends RelativeLayout {
    /**
     * The bound feed, null until setData. Click handlers read it when the tap happens, and
     * notifyPlay and makePublic change its counts and status in place by casting it to
     * SimpleFeature.
     */
    private Feature fData;
    /**
     * Supplies the activity for alerts, the like helper and the save progress bar, and is set only
     * through setActivity.
     */
    private EndFragment fFragment;
    private AVFMediaPlayer fPlayer;
    private ImageView fThumbnailImage;
    private TextView fUserName;
    private TextView fPlace;
    private TextView fText;
    private TextView fLike;
    private TextView fComment;
    private TextView fView;
    private TextView fDate;
    private ViewGroup fContentWrap;
    private View fContent;
    private ImageView fBlurImage;
    private RoundImageView fUserImage;
    private View fMore;
    private View fProgress;
    private View fPrivate;
    private View fBottomView;
    private View fBlockLayer;
    private View fShare;
    private View fLikeAnimationDim;
    private ImageView fLikeAnimationView;
    private Listener fListener;
    /**
     * Copied from the feature id in setData and used for the play, make-public, delete and
     * point-update API calls; reporting reads fData.getId() directly instead.
     */
    private long feedId;
    private boolean fFadeIn = true;
    /**
     * A rotation animation played on fProgress, repeating without end until stopLoadingAnim clears
     * it.
     */
    private Animation fLoadingAnim;
    /**
     * Static, so the like animation frames are decoded once, with the application context, and
     * shared by every cell; each entry pairs a bitmap with a frame whose control delay sets how
     * long that bitmap stays on screen.
     */
    private static final List<PngHelper.BitmapEntry> sLikeSource = PngHelper.prerenderAPNGBitmaps(UIHelper.CONTEXT, "apng/like.png");
    /**
     * Only stored and returned through setHasNotified and hasNotified; nothing in this class sets
     * it on its own.
     */
    private boolean fHasNotified;
    /**
     * Index into sLikeSource of the frame now shown; showLikeInteraction resets it to 0 and
     * fLikeRunnable advances it.
     */
    private int fLikeIndex;
    private boolean fHasPlayed;

    /**
     * Only inflates end_cell into this layout; no child views are looked up here, so the fields
     * stay null until setActivity runs init.
     */
    public EndCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.end_cell, this);
    }

    /**
     * Calling this a second time repeats every lookup and replaces the listeners set on the same
     * views, since the set...Listener calls keep only the latest one.
     */
    public void setActivity(EndFragment fragment) {
        fFragment = fragment;
        init();
    }

    /**
     * Both like overlays and the spinner start out hidden; showLikeInteraction and the player
     * callbacks make them visible later.
     */
    public void init() {
        fPlayer = (AVFMediaPlayer) findViewById(R.id.player);
        fPlayer.setCrop(false);
        fMore = findViewById(R.id.more);
        fLikeAnimationDim = findViewById(R.id.likeAnimationDim);
        fLikeAnimationDim.setVisibility(View.GONE);
        fLikeAnimationView = (ImageView) findViewById(R.id.likeAnimation);
        fLikeAnimationView.setVisibility(View.GONE);
        fUserName = (TextView) findViewById(R.id.user_name);
        fBlockLayer = findViewById(R.id.block_layer);
        fBottomView = findViewById(R.id.bottom_view);
        fPlace = (TextView) findViewById(R.id.place);
        fLike = (TextView) findViewById(R.id.like);
        fComment = (TextView) findViewById(R.id.open_comment);
        fText = (TextView) findViewById(R.id.text);
        fView = (TextView) findViewById(R.id.view);
        fDate = (TextView) findViewById(R.id.date);
        fUserImage = (RoundImageView) findViewById(R.id.user_image);
        fThumbnailImage = (ImageView) findViewById(R.id.thumbnail);
        fContentWrap = (ViewGroup) findViewById(R.id.content_wrap);
        fContent = findViewById(R.id.content);
        fPrivate = findViewById(R.id.view_private);
        fShare = findViewById(R.id.share);
        fProgress = findViewById(R.id.progressWheel);
        fProgress.setVisibility(GONE);
        fLoadingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate);
        // Restart mode with an infinite count keeps the spinner turning for as long as the player
        // is loading.
        fLoadingAnim.setRepeatMode(Animation.RESTART);
        fLoadingAnim.setRepeatCount(Animation.INFINITE);
        addEvent();
    }

    /**
     * Posted on the shared UIHelper.HANDLER, so the spinner appears only after the requested
     * delay, and stopLoadingAnim can cancel it before that.
     */
    private Runnable fStartLoadingAnim = new Runnable() {
        @Override
        public void run() {
            fProgress.setVisibility(View.VISIBLE);
            fProgress.startAnimation(fLoadingAnim);
        }
    };

    /**
     * Does nothing while the spinner is already showing. Otherwise any pending post is removed
     * before a new one is queued, so repeated calls restart the delay and never stack. Example:
     * buffering at 0 ms and again at 50 ms with a 100 ms delay shows the spinner at 150 ms, unless
     * onReady stops it first.
     */
    private void startLoadingAnim(int delay) {
        if (fProgress.getVisibility() != VISIBLE) {
            UIHelper.HANDLER.removeCallbacks(fStartLoadingAnim);
            UIHelper.HANDLER.postDelayed(fStartLoadingAnim, delay);
        }
    }

    private void stopLoadingAnim() {
        // The pending post is cancelled before the spinner is hidden, so a show that was queued
        // earlier cannot bring it back after the player is ready.
        UIHelper.HANDLER.removeCallbacks(fStartLoadingAnim);
        fProgress.clearAnimation();
        fProgress.setVisibility(GONE);
    }

    /**
     * Removing the thumbnail lets whatever lies behind this cell show through wherever the player
     * is not drawing.
     */
    public void makeTransparetBackground() {
        fThumbnailImage.setVisibility(View.GONE);
    }

    /**
     * Always returns false, so this cell never consumes a back press.
     */
    public boolean onBackpressed() {
        return false;
    }

    /**
     * The comment scroll methods keep no state: the position is always 0, and setting it has no
     * effect.
     */
    public int getCommentScrollPosition() {
        return 0;
    }

    public void setCommentScrollPosition(int scrollPosition) {
    }

    /**
     * Only logs the tap and pauses the player; it shows no view itself.
     */
    public void openComment() {
        AnalyticsTrackers.getInstance().trackEvent(R.array.event_comment_tap_end_page);

        fPlayer.setPlayWhenReady(false);
    }

    public void setListener(Listener listener) {
        fListener = listener;
    }

    /**
     * Does nothing before setData. On success it adds one to the local viewCount and redraws the
     * label without fetching the feed again, for example 41 becomes 42. On error the count stays
     * as it is.
     */
    public void notifyPlay() {
        if (fData != null) {
            ApiHelper.notifyPlayFeed(getContext(), feedId, new ApiListener<ApiResponse>() {
                @Override
                public void onSuccess(ApiResponse result) {
                    ((SimpleFeature) fData).setInt("viewCount", fData.getInt("viewCount", 0) + 1);
                    updateViewCount(fData);
                }

                @Override
                public void onError(Exception e) {

                }
            });
        }
    }

    /**
     * The raw count picks the plural form, and StringHelper formats the number that is shown
     * inside the string.
     */
    private void updateViewCount(Feature feature) {
        int viewCount = feature.getInt("viewCount", 0);
        fView.setText(getResources().getQuantityString(R.plurals.view_cnt_plural, viewCount, StringHelper.getFormattedCount(viewCount)));
    }

    /**
     * Resets the place label first, then stores the id and data before any helper runs, because
     * setTextContent, updateStatus and the place lookup below read fData rather than the
     * parameter.
     */
    public void setData(Feature data, final RecyclerPagingAdapter<Comment, CommentCell> adapter) {
        fPlace.setVisibility(GONE);
        // A missing status counts as 1, the ordinary state with share and view count visible.
        int status = data.getInt("status", 1);
        feedId = data.getId();
        fData = data;
        // Blocked feeds (status 2) load no video
        if (status == 2) {

        } else if (fPlayer.setDatasource(FeatureHelper.getVideoUri(data))) {
            // The player is hidden only when a new source was accepted; the thumbnail shows until
            // onReady fades the player in.
            fPlayer.setAlpha(0f);
            fFadeIn = true;
            String url = ThumbnailHelper.getThumbnailUrl(data);
            if (url != null)
                ImageLoader.getInstance().displayImage(url, fThumbnailImage, ThumbnailHelper.END_IMAGE_OPTIONS);
        }
        final Author feedUser = FeatureHelper.getAuthor(data);
        if (feedUser != null) {
            fUserName.setText(feedUser.getDisplayName());
            // The view tag holds the last avatar URL requested, so rebinding the same author skips
            // the reload, and onProfileLoaded is not raised again for that cell.
            if (feedUser.getImageUrl() != null && !feedUser.getImageUrl().equals(fUserImage.getTag())) {
                fUserImage.setTag(feedUser.getImageUrl());
                ThumbnailHelper.showUserThumbnail(feedUser.getImageUrl(), fUserImage, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        if (fListener != null) {
                            fListener.onProfileLoaded();
                        }
                    }
                });
            }
        }
        // The comment count is shown as the bare number, while views go through the plural and
        // formatting path.
        fComment.setText("" + data.getInt("commentCount", 0));
        updateViewCount(data);
        long time = data.getLong("time", 0);
        String elapsedTime = StringHelper.getElapsedTime(time, getContext());
        fDate.setText(elapsedTime);
        // Order matters: updateStatus makes fPlace visible for statuses 0 and 1, and the place
        // check after it then hides the label again when the name is empty.
        updateLike(data);
        setTextContent();
        updateStatus(data);
        String placeName = fData.getString("placeName", "");
        // Example: status 1 with placeName "" ends with the place hidden, even though updateStatus
        // had just made it visible.
        if ("".equals(placeName) || status == 2) {
            fPlace.setVisibility(GONE);
        } else {
            fPlace.setText(placeName);
            fPlace.setVisibility(VISIBLE);
        }
    }

    /**
     * Public so the like count and selected state can be refreshed after a like changes the
     * feature; only alreadyLike equal to 1 selects the view, and any other value, including a
     * missing one, clears it.
     */
    public void updateLike(Feature data) {
        fLike.setText("" + data.getInt("likeCount", 0));
        if (data.getInt("alreadyLike", 0) == 1) {
            fLike.setSelected(true);
        } else {
            fLike.setSelected(false);
        }
    }

    /**
     * Three layouts: status 2 shows the block layer and hides the bottom bar, share, view count
     * and private label; status 0 shows the private label and hides share and view count; any
     * other value shows share and view count and hides both the private label and the block layer.
     */
    private void updateStatus(Feature data) {
        int status = data.getInt("status", 1);
        if (status == 2) {
            fBlockLayer.setVisibility(View.VISIBLE);
            fView.setVisibility(View.GONE);
            fPrivate.setVisibility(GONE);
            fShare.setVisibility(View.GONE);
            fBottomView.setVisibility(View.GONE);
            fPlace.setVisibility(View.GONE);
        } else if (status == 0) {
            fShare.setVisibility(View.GONE);
            fView.setVisibility(View.GONE);
            fPrivate.setVisibility(View.VISIBLE);
            fBlockLayer.setVisibility(View.GONE);
            fBottomView.setVisibility(View.VISIBLE);
            fPlace.setVisibility(View.VISIBLE);
        } else {
            fShare.setVisibility(View.VISIBLE);
            fView.setVisibility(View.VISIBLE);
            fPrivate.setVisibility(View.GONE);
            fBlockLayer.setVisibility(View.GONE);
            fBottomView.setVisibility(View.VISIBLE);
            fPlace.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the title from fData, not from a parameter, so it depends on setData having stored the
     * feature first. An empty title hides the text view.
     */
    private void setTextContent() {
        String str = fData.getString("title", "");

        if ("".equals(str)) {
            fText.setVisibility(GONE);
        } else {
            fText.setVisibility(View.VISIBLE);
            final SpannableString ss = new SpannableString(str);
            // Linkify adds URLSpans for web URL matches, but only those that
            // SelfConferenceUrlDenier accepts; no transform filter or scheme list is passed.
            Linkify.addLinks(ss, Patterns.WEB_URL, null, new SelfConferenceUrlDenier(), null);

            // Matches a # followed by one or more characters that are neither whitespace nor #.
            // Example: in "#sea#sun ok" the matches are "#sea" and "#sun".
            String regex = "(#[^\\s#]{1,})";
            Pattern pattern = Pattern.compile(regex);
            Matcher match = pattern.matcher(str);

            while (match.find()) {
                final String clickedString = match.group().toString();
                ClickableSpan clickableSpan = new ClickableSpan() {

                    @Override
                    public void onClick(View textView) {
                        // Every # is stripped before the tag reaches the listener, so "#sea" is
                        // delivered as "sea". This call has no null check, so a listener must be
                        // set before the text can be tapped.
                        fListener.onClickTag(clickedString.replace("#", ""));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                };

                // Hashtags take precedence over any URL link in the same range
                Object[] spansToRemove = ss.getSpans(match.start(), match.end(), URLSpan.class);
                for (Object span : spansToRemove) {
                    if (span instanceof CharacterStyle)
                        ss.removeSpan(span);
                }

                // The clickable span and a yellow colour span cover exactly the matched range;
                // exclusive-exclusive bounds keep the link from growing over text inserted at
                // either edge.
                ss.setSpan(clickableSpan, match.start(), match.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.yellow)), match.start(), match.end(), 0);
            }
            // A SPANNABLE buffer together with LinkMovementMethod is what lets taps reach the
            // ClickableSpan and URLSpan objects.
            fText.setText(ss, TextView.BufferType.SPANNABLE);
            fText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * onProfileLoaded, onDeleteComplete and onClickVideo are called only when a listener is set;
     * onClickTag, onClickPlace, onClickComment and onUpdatePoint are called without that check.
     */
    public interface Listener {
        void onClickTag(String tag);

        void onClickPlace(Place place);

        void onClickComment(Feature data);

        void onClickVideo();

        void onProfileLoaded();

        void onDeleteComplete();

        void onUpdatePoint();
    }

    // Only links that start with http or https are accepted
    class SelfConferenceUrlDenier implements Linkify.MatchFilter {

        @Override
        public boolean acceptMatch(CharSequence s, int start, int end) {
            String match = s.subSequence(start, end).toString();
            // The pattern is compiled again on every call, once for each candidate URL that
            // Linkify finds.
            Pattern p = Pattern.compile("^(http|https)");
            Matcher m = p.matcher(match);
            return m.find();
        }
    }

    /**
     * Every handler reads fData and feedId when the tap happens, so the handlers set up once here
     * keep working after setData rebinds the cell to another feed.
     */
    private void addEvent() {
        findViewById(R.id.open_comment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fListener.onClickComment(fData);
            }
        });
        fMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The owner menu is chosen only when both users are known and their ids are equal;
                // a missing current user or author falls through to the report branch.
                Author feedUser = FeatureHelper.getAuthor(fData);
                User user = AccountHelper.getCurrentUser();
                if (user == null || feedUser == null || feedUser.getUserId() != user.getUserId()) {
                    // Visitors who are not logged in get the login prompt instead of the report
                    // menu.
                    if (!AccountHelper.isLogin()) {
                        UIHelper.loginConfirm(getContext());
                    } else {
                        AnalyticsTrackers.getInstance().trackEvent(R.array.event_end_page_tap_alert);

                        // Item 0 is the report entry; an admin also gets a point entry appended at
                        // index 1, which the switch below maps to showAdminInputDialog.
                        final CommonSlideDialog dialog = new CommonSlideDialog(getContext(), R.string.com_report);
                        if (AccountHelper.isAdminUser()) {
                            dialog.addItem(R.string.change_point);
                        }

                        dialog.setDialogListener(new CommonSlideDialog.CommonSlideDialogListener() {
                            @Override
                            public void onClick(int which) {
                                switch (which) {
                                    case 0: {
                                        final ReportDialog reportDialog = new ReportDialog(getContext());
                                        reportDialog.addEventListener(new ReportDialog.ReportDialogListener() {
                                            @Override
                                            public void onClickReport(int type) {
                                                ApiHelper.reportFeed(fData.getId(), type, new ApiListener<ApiResponse>() {
                                                    @Override
                                                    public void onSuccess(ApiResponse result) {
                                                        UIHelper.alert(fFragment.getActivity(), getResources().getString(R.string.rpt_done));
                                                    }

                                                    @Override
                                                    public void onError(Exception e) {
                                                        UIHelper.toast(e);
                                                    }
                                                });
                                            }
                                        });

                                        reportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialogInterface) {
                                                // Reverses the fade-out started when the dialog
                                                // opened, so the content becomes visible again
                                                // however the report dialog is closed.
                                                ObjectAnimator alpha = ObjectAnimator.ofFloat(fContent, "alpha", 0f, 1f);
                                                alpha.setDuration(300);
                                                alpha.start();
                                            }
                                        });

                                        // The report dialog opens once the thumbnail load finishes,
                                        // because its background is a blurred copy of that image
                                        // when one is available.
                                        ImageLoader.getInstance().loadImage(ThumbnailHelper.getThumbnailUrl(fData), new SimpleImageLoadingListener() {
                                            @Override
                                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                // The content fades out over 300 ms while the dialog
                                                // appears; a blurred background is set only when a
                                                // bitmap actually loaded.
                                                ObjectAnimator alpha = ObjectAnimator.ofFloat(fContent, "alpha", 1f, 0f);
                                                alpha.setDuration(300);
                                                alpha.start();
                                                if (loadedImage != null)
                                                    reportDialog.setBackImage(UIHelper.blur(loadedImage, 0.2f, 5));
                                                reportDialog.show();
                                            }

                                            @Override
                                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                // A failed load is passed on as a completed load
                                                // with no bitmap, so the report dialog still opens,
                                                // just without the blurred background.
                                                onLoadingComplete(imageUri, view, null);
                                            }
                                        });
                                        break;
                                    }
                                    case 1:
                                        showAdminInputDialog();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // Owner branch: the menu holds actions on the user's own post, built from the
                    // status read at the moment of the tap.
                    AnalyticsTrackers.getInstance().trackEvent(R.array.event_end_page_tap_delete);

                    final int status = fData.getInt("status", 1);
                    CommonSlideDialog dialog;
                    // Item order by status. Status 0: make public, save, delete. Status 2: delete
                    // only. Any other value: save, delete. The admin entry is appended last, so it
                    // lands at index 3, 1 or 2, matching the cases below.
                    if (status == 0) {
                        dialog = new CommonSlideDialog(getContext(), R.string.post_ch_open, R.string.com_save, R.string.com_delete);
                    } else if (status == 2) {
                        dialog = new CommonSlideDialog(getContext(), R.string.com_delete);
                    } else {
                        dialog = new CommonSlideDialog(getContext(), R.string.com_save, R.string.com_delete);
                    }

                    if (AccountHelper.isAdminUser()) {
                        dialog.addItem(R.string.change_point);
                    }

                    dialog.setDialogListener(new CommonSlideDialog.CommonSlideDialogListener() {
                        @Override
                        public void onClick(int which) {
                            // Switches on the status captured when the menu was built, so the
                            // indices match the items shown even if fData's status changes while
                            // the dialog is open.
                            switch (status) {
                                case 0: {
                                    switch (which) {
                                        case 0:
                                            makePublic();
                                            break;
                                        case 1:
                                            save();
                                            break;
                                        case 2:
                                            delete();
                                            break;
                                        case 3:
                                            showAdminInputDialog();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                case 2: {
                                    switch (which) {
                                        case 0:
                                            delete();
                                            break;
                                        case 1:
                                            showAdminInputDialog();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                                default: {
                                    switch (which) {
                                        case 0:
                                            save();
                                            break;
                                        case 1:
                                            delete();
                                            break;
                                        case 2:
                                            showAdminInputDialog();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                }
                            }
                        }

                        // On success the local status becomes 1 and updateStatus swaps the private
                        // label for share and view count, then MakePublicEvent tells other
                        // subscribers. On error only a toast is shown and the status stays 0.
                        private void makePublic() {
                            ApiHelper.makeFeedPublic(getContext(), feedId, new ApiListener<ApiResponse>() {
                                @Override
                                public void onSuccess(ApiResponse result) {
                                    UIHelper.alert(fFragment.getActivity(), getResources().getString(R.string.post_open_done));
                                    ((SimpleFeature) fData).setInt("status", 1);
                                    updateStatus(fData);
                                    EventBus.getDefault().post(new MakePublicEvent(fData));
                                }

                                @Override
                                public void onError(Exception e) {
                                    UIHelper.toast(e);
                                }
                            });
                        }

                        // The request is sent only after the user confirms. On success,
                        // DeleteFeedEvent carries feedId for other subscribers, and the host is
                        // told through onDeleteComplete when a listener is set.
                        private void delete() {
                            UIHelper.confirm(getContext(), null,
                                    getResources().getString(R.string.del_msg),
                                    getResources().getString(R.string.com_delete),
                                    getResources().getString(R.string.com_cancel),
                                    new ConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            ApiHelper.delFeed(getContext(), feedId, new ApiListener<ApiResponse>() {
                                                @Override
                                                public void onSuccess(ApiResponse result) {
                                                    EventBus.getDefault().post(new DeleteFeedEvent(feedId));
                                                    if (fListener != null) {
                                                        fListener.onDeleteComplete();
                                                    }
                                                }

                                                @Override
                                                public void onError(Exception e) {
                                                    UIHelper.toast(e);
                                                }
                                            });
                                        }
                                    });
                        }

                        // Downloads the video to an internal temp file on a pool thread, has
                        // MediaHelper write the final file to external storage, and then asks the
                        // media scanner to index it. The fragment's activity must be a
                        // BaseActivity for the progress calls.
                        private void save() {
                            final BaseActivity activity = (BaseActivity) fFragment.getActivity();
                            final File outputFile = FileHelper.getExternalEncodingFile("moments_", ".mp4");
                            activity.setProgress(-1f);
                            final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                public Exception fException;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    final OkHttpDataSource http = new OkHttpDataSource(OkHttpDataSource.getClient(), "AVF", null, null);
                                    File downloadFile = null;
                                    FileOutputStream outStream = null;
                                    try {
                                        http.open(new DataSpec(FeatureHelper.getVideoUri(fData)));
                                        downloadFile = FileHelper.getInternalTempFile("download_", ".mp4");
                                        // Both parent directories are created before writing,
                                        // because the temp file and the output file can point into
                                        // folders that do not exist yet.
                                        downloadFile.getParentFile().mkdirs();
                                        outputFile.getParentFile().mkdirs();
                                        outStream = new FileOutputStream(downloadFile);
                                        byte[] buff = new byte[5 * 1024];
                                        int read;
                                        // Copies in 5 KB chunks until read returns -1, the data
                                        // source's end-of-input value; the stream and the source
                                        // are closed before the file is handed on.
                                        while ((read = http.read(buff, 0, buff.length)) != -1) {
                                            outStream.write(buff, 0, read);
                                        }
                                        outStream.flush();
                                        outStream.close();
                                        http.close();

                                        MediaHelper.repeatVideoForDuration(downloadFile, outputFile, 3000);
                                        // The temp download is removed only after MediaHelper has
                                        // written the output file from it.
                                        downloadFile.delete();
                                    } catch (Exception e) {
                                        // The exception is kept for onPostExecute to report on the
                                        // UI thread. The stream and the source are then closed as
                                        // far as possible, and any partial temp file is deleted.
                                        fException = e;
                                        e.printStackTrace();
                                        try {
                                            if (outStream != null) outStream.close();
                                        } catch (Exception ignored) {
                                        }
                                        try {
                                            http.close();
                                        } catch (Exception ignored) {
                                        }
                                        if (downloadFile != null) downloadFile.delete();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onCancelled() {
                                    activity.hideProgressBar();
                                    outputFile.delete();
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    activity.hideProgressBar();
                                    if (fException != null) {
                                        UIHelper.showError(getContext(), fException);
                                    } else {
                                        // The scan broadcast makes the saved file visible to
                                        // gallery and media apps.
                                        UIHelper.CONTEXT.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
                                    }
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // The progress bar appears once the task has started; its button
                            // cancels the task with interruption allowed and closes the dialog.
                            activity.showProgressBar(fFragment.getString(R.string.save_ing), null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    task.cancel(true);
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    dialog.show();
                }
            }

            // Accepts only whole numbers: "12" is sent as 12, while "1.5" or an empty field raises
            // NumberFormatException and shows a toast. The keyboard is hidden after OK in both
            // cases.
            private void showAdminInputDialog() {
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                final EditText editText = new EditText(getContext());
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

                alert.setTitle("Enter Your Point");
                alert.setView(editText);
                alert.setPositiveButton(R.string.com_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String point = editText.getText().toString();
                        try {
                            Long pointLong = Long.parseLong(point);
                            ApiHelper.updateFeedPoint(getContext(), feedId, pointLong, new ApiListener<ApiResponse>() {
                                @Override
                                public void onSuccess(ApiResponse result) {
                                    fListener.onUpdatePoint();
                                }

                                @Override
                                public void onError(Exception e) {
                                    UIHelper.toast(e);
                                }
                            });
                        } catch (NumberFormatException e) {
                            UIHelper.toast("Enter only number.");
                        }

                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                });

                alert.show();
                // The keyboard is forced open and focus moved to the field right after show, so
                // the admin can type straight away.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                editText.requestFocus();
                imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
            }
        });

        // A like from the button goes through the same sendLike path as a double tap on the video.
        fLike.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_like_tap_end_page);
                sendLike();
            }
        });

        fShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_share_tap_end_page);
                if (!AccountHelper.isLogin()) {
                    UIHelper.loginConfirm(getContext());
                } else {
                    CustomShareDialog shareDialog = new CustomShareDialog(getContext());
                    shareDialog.setData(fData, getContext(), true);
                    shareDialog.show();
                }
            }
        });

        // Does nothing when placeId is empty. Otherwise it builds a Place from the feature, using
        // an empty string for a missing name or address and 0.0 for missing coordinates.
        findViewById(R.id.place).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!"".equals(fData.getString("placeId", ""))) {
                    Place place = new Place();
                    place.id = fData.getString("placeId", "");
                    place.name = fData.getString("placeName", "");
                    place.address = fData.getString("placeAddress", "");
                    place.x = fData.getDouble("placeX", 0.0);
                    place.y = fData.getDouble("placeY", 0.0);
                    fListener.onClickPlace(place);
                }
            }
        });

        findViewById(R.id.content).setOnTouchListener(new OnTouchListener() {
            // onSingleTapConfirmed fires only once a tap is known not to be the start of a double
            // tap, so a double tap likes the post without also raising onClickVideo.
            private GestureDetector fDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    if (fListener != null) {
                        fListener.onClickVideo();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    AnalyticsTrackers.getInstance().trackEvent(R.array.event_liked_d_double_tap_end_page);
                    sendLike();
                    return true;
                }
            });

            public long fDownTime;
            // Pauses playback while the content is held down
            public Runnable fStop = new Runnable() {
                @Override
                public void run() {
                    fPlayer.setPlayWhenReady(false);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The gesture detector sees every event before the hold-to-pause handling, and its
                // result becomes the return value of onTouch.
                boolean rtn = fDetector.onTouchEvent(event);
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP: {
                        // Every release or cancel resumes playback and removes the pending pause.
                        // Example: a 500 ms hold pauses at 200 ms and resumes on release, while a
                        // 100 ms tap never pauses.
                        fDownTime = 0;
                        UIHelper.HANDLER.removeCallbacks(fStop);
                        fPlayer.setPlayWhenReady(true);
                        break;
                    }
                    case MotionEvent.ACTION_DOWN:
                        fDownTime = System.currentTimeMillis();
                        // The pause is delayed by 200 ms, so short taps and double taps end before
                        // it can run.
                        UIHelper.HANDLER.postDelayed(fStop, 200);
                        break;
                    default:
                        break;
                }
                return rtn;
            }
        });
    }

    /**
     * Returns false before init, when there is no player yet.
     */
    public boolean getPlayWhenReady() {
        return fPlayer != null && fPlayer.getPlayWhenReady();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady) {
            // Each call with true installs a new listener in place of the old one. Preparing shows
            // the spinner at once, while buffering waits 100 ms so brief stalls do not flash it.
            fPlayer.setListener(new AVFMediaPlayer.Listener() {
                @Override
                public void onPreparing() {
                    startLoadingAnim(0);
                }

                @Override
                public void onBuffering() {
                    startLoadingAnim(100);
                }

                @Override
                public void onReady() {
                    // fFadeIn is set to true at construction and whenever setData hides the player,
                    // so the player fades in on the first ready after each bind and stays visible
                    // after that.
                    if (fFadeIn) {
                        ThumbnailHelper.fadeIn(fPlayer);
                        fFadeIn = false;
                    }
                    stopLoadingAnim();
                }

                @Override
                public void onEnd() {

                }
            });
            fPlayer.setPlayWhenReady(true);
        } else {
            fPlayer.setPlayWhenReady(false);
        }
    }

    private void sendLike() {
        // The animation plays only when data is bound and LikeHelper reports true; otherwise a
        // like tap changes nothing on screen here.
        if (fData != null && LikeHelper.onLikeOrDislike(fFragment.getActivity(), fData, fLike)) {
            showLikeInteraction();
        }
    }

    private void showLikeInteraction() {
        // The dim layer fades in over 300 ms and starts fading out 1100 ms later, which leaves it
        // fully shown for about 800 ms.
        ThumbnailHelper.fadeIn(fLikeAnimationDim, 300);
        UIHelper.HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                ThumbnailHelper.fadeOut(fLikeAnimationDim, 300);
            }
        }, 1100);

        // Removing the pending frame step and resetting the index makes a second like restart the
        // animation at frame 0 rather than run two sequences at once.
        UIHelper.HANDLER.removeCallbacks(fLikeRunnable);
        fLikeIndex = 0;
        fLikeAnimationView.setVisibility(VISIBLE);
        fLikeAnimationView.setImageBitmap(sLikeSource.get(0).getBitmap());
        // Frame 0's own delay decides when fLikeRunnable first advances to frame 1.
        UIHelper.HANDLER.postDelayed(fLikeRunnable, sLikeSource.get(0).getFrame().control.getDelayMilliseconds());
    }

    /**
     * Returns null until setData has bound a feed.
     */
    public Feature getItem() {
        return fData;
    }

    /**
     * True only once a feed is bound and init has found the player.
     */
    public boolean isReady() {
        return fData != null && fPlayer != null;
    }

    /**
     * The comment accessors return fixed values: the panel is never reported as open and no
     * adapter is returned.
     */
    public boolean isCommentOpen() {
        return false;
    }

    public RecyclerPagingAdapter<Comment, CommentCell> getCommentAdapter() {
        return null;
    }

    public void onResume() {
        setPlayWhenReady(true);
    }

    /**
     * The spinner is stopped here as well, since a paused player may never call onReady to hide
     * it.
     */
    public void onPause() {
        setPlayWhenReady(false);
        stopLoadingAnim();
    }

    public boolean hasNotified() {
        return fHasNotified;
    }

    public void setHasNotified(boolean notified) {
        fHasNotified = notified;
    }

    public AVFMediaPlayer getPlayer() {
        return fPlayer;
    }

    // Steps through the pre-rendered like animation frames using each frame's delay
    private Runnable fLikeRunnable = new Runnable() {
        @Override
        public void run() {
            fLikeIndex++;
            if (fLikeIndex < sLikeSource.size()) {
                PngHelper.BitmapEntry entry = sLikeSource.get(fLikeIndex);
                fLikeAnimationView.setImageBitmap(entry.getBitmap());
                UIHelper.HANDLER.postDelayed(fLikeRunnable, entry.getFrame().control.getDelayMilliseconds());
            } else {
                fLikeAnimationView.setVisibility(View.GONE);
            }
        }
    };
}
