/*
 * Feed cell that shows one Feature: a looping video surface over a thumbnail, the author's name
 * and image, like and comment counts, a share or private marker, and an optional follow button.
 * setData binds a feature, reads the cell's position from its Integer tag and calls updateInfo and
 * setFollowEvent. Taps on parts of the cell go to a Listener, and a tap on the cell body also
 * plays a press-scale animation. play and pause drive the video, with pause hiding it until the
 * next play reports ready.
 */
package com.linecorp.moments.ui.following.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivan.avf.AVFMediaPlayer;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.event.DropOutEvent;
import com.linecorp.moments.ui.common.event.FollowEvent;
import com.linecorp.moments.ui.common.event.UnFollowEvent;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.profile.FollowHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.ColorHelper;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.greenrobot.eventbus.EventBus;

public class FollowingFeedCell extends RelativeLayout {

    /**
     * Inflating with this cell as root returns the root, so this is the cell itself.
     */
    private View fView;

    private ImageView fBackgroundImage;
    private AVFMediaPlayer fPlayer;

    private View fContainer;
    private View fFrame;
    private View fOverlayContainer;
    private View fDim;
    private View fPressDim;
    private View fProfileContainer;

    private RoundImageView fProfileImage;
    private TextView fProfileName;

    private TextView fLike;
    private TextView fComment;
    private ImageView fShare;

    private ImageView fPrivateIcon;
    private View fFollowBtn;

    /**
     * Comes from the view's Integer tag at setData time; it keeps its old value if the tag is
     * missing or not an Integer.
     */
    private int fPosition;
    /**
     * Null until setData is called; click handlers pass it on as it is.
     */
    private Feature fData;

    public interface Listener {
        void onClickProfileImage(Feature data, View view);

        void onClickCell(Feature data, int position);

        void onClickLike(Feature data, View view);

        void onClickComment(Feature data, int position);

        void onClickShare(Feature data);
        void onClickFollow(Feature data, int position);
    }

    /**
     * A do-nothing default, so clicks before setListener are simply dropped.
     */
    private Listener fListener = new Listener() {
        @Override
        public void onClickProfileImage(Feature data, View view) {

        }

        @Override
        public void onClickCell(Feature data, int position) {

        }

        @Override
        public void onClickLike(Feature data, View view) {

        }

        @Override
        public void onClickComment(Feature data, int position) {
        }

        @Override
        public void onClickShare(Feature data) {
        }

        @Override
        public void onClickFollow(Feature data, int position) {

        }
    };

    public FollowingFeedCell(Context context) {
        super(context);
        fView = inflate(context, R.layout.follow_feed_cell, this);
        // setView must run first, because setEvent attaches handlers to the views it finds.
        setView();
        setEvent();
    }

    private void setView() {
        fContainer = findViewById(R.id.container);
        fFrame = findViewById(R.id.frame);
        fBackgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        fOverlayContainer = findViewById(R.id.overlayContainer);
        fDim = findViewById(R.id.dim);
        fPressDim = findViewById(R.id.pressed_dim);
        fProfileContainer = findViewById(R.id.profile_container);

        fPlayer = (AVFMediaPlayer) findViewById(R.id.player);

        fProfileImage = (RoundImageView) findViewById(R.id.profile_image);
        fProfileName = (TextView) findViewById(R.id.profile_name);

        fLike = (TextView) findViewById(R.id.like);
        fComment = (TextView) findViewById(R.id.comment);
        fShare = (ImageView) findViewById(R.id.share);
        fPrivateIcon = (ImageView) findViewById(R.id.privateIcon);
        fFollowBtn = findViewById(R.id.follow_btn);
    }

    public View getFrame() {
        return fFrame;
    }

    public View getView() {
        return fView;
    }

    /**
     * Requires fData to be a SimpleFeature with an author. The User built here carries the follow
     * state, which success callbacks update and broadcast.
     */
    private void setFollowEvent() {

        Author author = FeatureHelper.getAuthor(fData);
        final SimpleFeature simpleFeature = (SimpleFeature) fData;

        final User user = new User();
        // Only a stored value of exactly 1 counts as following; a missing key reads as 0.
        if (simpleFeature.getInt("alreadyFollowing", 0) == 1 ) {
            fFollowBtn.setSelected(true);
            user.setAlreadyFollowing(1);
        } else {
            fFollowBtn.setSelected(false);
            user.setAlreadyFollowing(0);
        }
        user.setId(author.getId());
        user.setUserId(author.getUserId());
        user.setDisplayName(author.getDisplayName());
        user.setImageUrl(author.getImageUrl());
        fFollowBtn.setOnClickListener(FollowHelper.getFollowOnClickListener(fFollowBtn, getContext(), user, new FollowHelper.FollowListener() {
            @Override
            public void onSuccess(boolean addFollow) {
                if (addFollow) {
                    fFollowBtn.setSelected(true);
                    user.setAlreadyFollowing(1);
                    EventBus.getDefault().post(new FollowEvent(getContext(), user));

                    // Writing the flag back into the feature keeps the button right when the cell
                    // is bound to this feature again.
                    simpleFeature.setInt("alreadyFollowing", 1);

                } else {
                    fFollowBtn.setSelected(false);
                    user.setAlreadyFollowing(0);

                    simpleFeature.setInt("alreadyFollowing", 0);
                    EventBus.getDefault().post(new UnFollowEvent(getContext(), user));
                }
            }

            @Override
            public void onError(Exception e) {
                // A NOT_FOUND result from the server is broadcast as a drop-out of that user
                // instead of being shown as an error.
                if (isNotFoundException(e)) {
                    EventBus.getDefault().post(new DropOutEvent(getContext(), String.valueOf(user.getUserId())));
                } else {
                    UIHelper.toast(e);
                }
            }
        }));
    }

    private boolean isNotFoundException(Exception e) {
        // isInstance is false for null, so a null exception falls through to the toast.
        return MyException.class.isInstance(e) && ApiResultCode.NOT_FOUND.equals(((MyException) e).getResultCode());
    }

    private void setEvent() {
        fProfileImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fListener.onClickProfileImage(fData, v);
            }
        });

        fProfileName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the name reports the image view, so listeners treat it exactly like an
                // image tap.
                fListener.onClickProfileImage(fData, fProfileImage);
            }
        });

        fLike.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_like_tap_following);
                fListener.onClickLike(fData, view);
            }
        });

        fComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fListener.onClickComment(fData, fPosition);
            }
        });

        fShare.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                fListener.onClickShare(fData);
            }
        });

        // The `this` stored in this field below is the anonymous touch listener, not the cell. The
        // field holds the listener that received ACTION_DOWN for the current gesture.
        sListeningView = null;
        setOnTouchListener(new OnTouchListener() {
            public Runnable fPress = new Runnable() {
                @Override
                public void run() {
                    showPressed(true, true);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                if (sListeningView != null && sListeningView != this) {
                    return handled;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The pressed look shows only if the finger stays down for 50 ms; an
                        // earlier UP or CANCEL removes the pending runnable.
                        UIHelper.HANDLER.postDelayed(fPress, 50);
                        sListeningView = this;
                        handled = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        UIHelper.HANDLER.removeCallbacks(fPress);
                        showPressed(false, false);
                        // The shrink is undone without animation before the click is reported.
                        fListener.onClickCell(fData, fPosition);
                        // The touch listener is set only from the constructor, so once it is
                        // removed here later body taps on this cell no longer reach onClickCell.
                        setOnTouchListener(null);
                        sListeningView = null;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        UIHelper.HANDLER.removeCallbacks(fPress);
                        // A cancelled gesture animates back to full size and reports no click.
                        showPressed(false, true);
                        sListeningView = null;
                        break;
                }

                // Only ACTION_DOWN returns true, which is what lets this listener receive the rest
                // of the gesture.
                return handled;
            }
        });
    }

    private Object sListeningView;

    private ValueAnimator fAnimator;

    /**
     * A running animation is cancelled first. Pressing scales from 1 down to (width - 15dp) /
     * width; for example, a 360px cell at 3x density gives 315/360 = 0.875. Releasing starts from
     * the current scale, so an interrupted shrink grows back from where it stopped.
     */
    public void showPressed(boolean pressed, boolean animate) {
        if (fAnimator != null) {
            fAnimator.cancel();
            fAnimator = null;
        }

        float start;
        float end;

        if (pressed) {
            start = 1;
            end = (float) (getWidth() - UIHelper.dp2px(15)) / getWidth();
            fPressDim.setVisibility(View.VISIBLE);
            fOverlayContainer.setAlpha(0.3f);
        } else {
            start = getScaleX();
            end = 1;
            fPressDim.setVisibility(View.GONE);
            fOverlayContainer.setAlpha(1.0f);
        }

        if (animate) {
            fAnimator = ValueAnimator.ofFloat(start, end);
            fAnimator.setDuration(150);
            fAnimator.setInterpolator(new DecelerateInterpolator(2));
            fAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Animators made with ofFloat always yield Float values.
                    Float channel = (Float) animation.getAnimatedValue();
                    setScaleX(channel);
                    setScaleY(channel);
                }
            });
            fAnimator.start();
        } else {
            setScaleX(end);
            setScaleY(end);
        }
    }

    /**
     * The profile image reloads only when its URL differs from the one kept in the view's tag, so
     * rebinding the same author does not fetch it again. Without an author, the name keeps its
     * previous text.
     */
    public void updateInfo(Feature feature) {
        Author author = FeatureHelper.getAuthor(feature);
        if (author != null) {
            fProfileName.setText(author.getDisplayName());
            if (author.getImageUrl() != null && !author.getImageUrl().equals(fProfileImage.getTag())) {
                fProfileImage.setTag(author.getImageUrl());
                ThumbnailHelper.showUserThumbnail(author.getImageUrl(), fProfileImage);
            }
        }
        // Clearing the tag as well makes the next non-null URL always load.
        if (author == null || author.getImageUrl() == null) {
            fProfileImage.setTag(null);
            fProfileImage.setImageDrawable(null);
        }

        fLike.setText(UIHelper.toNumberFormat(FeatureHelper.getLikeCount(feature)));
        // The like view is selected only when alreadyLike is exactly 1.
        fLike.setSelected(feature.getInt("alreadyLike", 0) == 1);
        fComment.setText(UIHelper.toNumberFormat(FeatureHelper.getCommentCount(feature)));
    }

    public void setListener(Listener listener) {
        fListener = listener;
    }

    public Feature getItem() {
        return fData;
    }

    public TextView getLike() {
        return fLike;
    }

    public void play() {
        // The listener fires once. On ready it removes itself and fades the player in, because
        // pause left the player at alpha 0.
        fPlayer.setListener(new AVFMediaPlayer.Listener() {
            @Override
            public void onReady() {
                fPlayer.setListener(null);
                ThumbnailHelper.fadeIn(fPlayer);
            }

            @Override
            public void onEnd() {
            }
        });

        fPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        fPlayer.setPlayWhenReady(false);

        fPlayer.setAlpha(0.0f);
    }

    public ImageView getBackgroundImage() {
        return fBackgroundImage;
    }

    public boolean isPlaying() {
        return fPlayer.isPlaying();
    }

    public Feature getData() {
        return fData;
    }

    public void setData(Feature feature) {
        // A null feature is ignored, so the cell keeps showing its previous data.
        if (feature == null) return;

        fData = feature;

        // Stops and hides the previous video before the data source is replaced.
        pause();

        Object tag = getTag();

        // The instanceof check already excludes null.
        if (tag != null && tag instanceof Integer) {
            fPosition = (Integer) tag;
        }

        fPlayer.setDatasource(FeatureHelper.getVideoUri(feature));
        fPlayer.setRotation(feature.getInt("recordingRotation", 0));
        fDim.setVisibility(View.GONE);

        // Status 1, which is also the default when the key is missing, shows the share button; any
        // other value shows the private icon instead.
        if (feature.getInt("status", 1) == 1) {
            fShare.setVisibility(VISIBLE);
            fPrivateIcon.setVisibility(GONE);
        } else {
            fShare.setVisibility(GONE);
            fPrivateIcon.setVisibility(VISIBLE);
        }

        fContainer.setBackgroundColor(ColorHelper.getLoadingColor(feature.getInt("loadingColor", -1)));

        // The dim is hidden above and fades in over 300 ms only after the thumbnail finishes
        // loading.
        ThumbnailHelper.showContentThumbnail(feature, fBackgroundImage, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                ThumbnailHelper.fadeIn(fDim, 300);
            }
        });

        updateInfo(fData);

        // Transition names exist only from Lollipop on. The cell uses the feature id, and its
        // profile block uses the id prefixed with "profile_".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTransitionName(Long.toString(feature.getId()));
            fProfileContainer.setTransitionName("profile_" + Long.toString(feature.getId()));
        }

        if (fData.getBoolean("recommendUserFeed", false)){
            fFollowBtn.setVisibility(VISIBLE);
        } else {
            fFollowBtn.setVisibility(GONE);
        }

        // The follow handler is set even while the button is hidden.
        setFollowEvent();
    }

}
