/*
 * A grid cell that shows one Feature as a thumbnail with like, comment, name, privacy, report and
 * admin point overlays, and gives press feedback by shrinking its content. The constructor
 * inflates the cell layout, binds the views and defers updateLayout to the first global layout
 * pass. setColumnIndex sizes the cell for one of three columns by using padding. Touches go
 * through a listener that uses a static field so only one cell handles a press at a time; it
 * scales the cell through showPressed and forwards the tap to the listener stored by
 * setOnClickListener. setData fills the views and loads either an animated URL or a content
 * thumbnail, depending on the auto-play preference.
 */
package com.linecorp.moments.ui.common.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.moments.R;
import com.linecorp.moments.model.Author;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.ColorHelper;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.StringHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.Feature;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

@SuppressLint("ViewConstructor")
public class FeedCell extends RelativeLayout {

    /**
     * Values of the feature's "status" field. setData shows the private icon for PRIVATE and hides
     * the image behind the report view for BLOCK.
     */
    public static final int PRIVATE = 0;
    public static final int PUBLIC = 1;
    public static final int BLOCK = 2;

    private View fContainer;
    private SpriteImageView fImageView;
    private View fOverlayContainer;
    private TextView fLike;
    private TextView fName;
    private TextView fComment;
    private TextView fPoint;
    private Feature fData;
    private boolean fShowInfos = false;
    private OnClickListener fOnClickListener;
    private boolean fShowName;
    private ValueAnimator fAnimator;
    private View fPressDim;
    private View fDim;
    private View fPrivateIcon;
    private View fReportView;
    /**
     * -1 means no column is assigned; 0, 1 and 2 select the padding layout in updateLayout.
     */
    private int fColumnIndex = -1;

    /**
     * Shared by all cells. It holds the touch listener that is currently handling a press, or
     * null, so other cells ignore touches until that press ends.
     */
    private static Object sListeningView = null;
    /**
     * Height in dp used for column cells, and for the layout set before the width is known.
     */
    private int defaultHeight = 150;

    public FeedCell(Context context) {
        super(context);

        // -1 is the ARGB int for opaque white.
        setBackground(new ColorDrawable(-1));

        View innerLayout = inflate(context, R.layout.feed_cell, null);
        addView(innerLayout);

        setView();
        addEvent();
    }

    public FeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Read only by setData, so it must be set before data is bound to take effect.
     */
    public void setShowName(boolean showName) {
        fShowName = showName;
    }

    private void setView() {
        fContainer = findViewById(R.id.container);
        fImageView = (SpriteImageView) findViewById(R.id.sprite_image);
        fOverlayContainer = findViewById(R.id.overlayContainer);
        fDim = findViewById(R.id.dim);
        fLike = (TextView) findViewById(R.id.like);
        fName = (TextView) findViewById(R.id.name);
        fComment = (TextView) findViewById(R.id.comment);
        fPressDim = fOverlayContainer.findViewById(R.id.pressed_dim);
        fPrivateIcon = findViewById(R.id.privateIcon);
        fReportView = findViewById(R.id.report);
        fPoint = (TextView) findViewById(R.id.point);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call, so this callback sizes the cell only once; any later
                // sizing comes from setColumnIndex.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateLayout();
            }
        });
    }

    private void updateLayout() {
        int width = getWidth();

        if (width == 0) {
            // 지금은 width를 아직 결정하지 못한 상태라서.
            if (fColumnIndex != -1) {
                // Column cells get full-width params at defaultHeight for now. The one-time global
                // layout callback repeats this with the real width and adds the padding.
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, UIHelper.dp2px(defaultHeight));

                setLayoutParams(layoutParams);
            }

            return;
        }

        // 너비가 정해진 상태.
        if (fColumnIndex == -1) {
            // 열 지정이 없을 때는 너비에 따라 높이를 정한다.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();

            int heightMin1 = UIHelper.dp2px(224);
            int heightMin = UIHelper.dp2px(149);

            // Cells at most 149dp wide get a height of 149dp; wider cells get 224dp.
            if (width <= heightMin) {
                layoutParams.height = heightMin;
            } else {
                layoutParams.height = heightMin1;
            }

            setLayoutParams(layoutParams);
        } else {
            // Example with width 300 and UIHelper.dp2px(2) = 6: itemWidth = (900 - 6) / 3 = 298.
            // Column 0 then gets right padding 2, column 1 gets ceil(2 / 2) = 1 on each side, and
            // column 2 gets left padding 2.
            int itemWidth = (width * 3 - UIHelper.dp2px(2)) / 3;
            int paddingLeft = 0;
            int paddingRight = 0;
            int paddingTop = UIHelper.dp2px(1);
            int paddingBottom = 0;

            switch (fColumnIndex) {
                case 0:
                    paddingRight = width - itemWidth;
                    break;
                case 1:
                    paddingLeft = (int) Math.ceil((width - itemWidth) / 2f);
                    paddingRight = paddingLeft;
                    break;
                case 2:
                    paddingLeft = width - itemWidth;
                    break;
            }

            // The cell stays full width and padding positions the visible item. The 1dp top
            // padding separates rows.
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            ViewGroup.LayoutParams layoutParams = getLayoutParams();

            layoutParams.width = width;
            layoutParams.height = UIHelper.dp2px(defaultHeight);

            setLayoutParams(layoutParams);
        }
    }

    private void addEvent() {
        sListeningView = null;
        setOnTouchListener(new View.OnTouchListener() {
            // Shows the pressed state 50ms after the down event so a touch that is quickly
            // cancelled does not flash. The null check skips it once ACTION_UP or ACTION_CANCEL
            // has cleared sListeningView.
            public Runnable fPress = new Runnable() {
                @Override
                public void run() {
                    if (sListeningView != null) {
                        showPressed(true, true);
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Here "this" is the listener object, not the cell, so each cell's listener claims
                // the static slot on ACTION_DOWN. Returning true only for that event is what makes
                // this view receive the rest of the gesture.
                if (sListeningView == null || sListeningView == this) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            UIHelper.HANDLER.postDelayed(fPress, 50);
                            sListeningView = this;
                            return true;

                        case MotionEvent.ACTION_UP:
                            // The scale snaps back without animation before the click is
                            // delivered.
                            showPressed(false, false);
                            if (fOnClickListener != null) fOnClickListener.onClick(v);
                            // 한번 클릭을 한 후에는 기존 리스너를 제거해준다.
                            if (FeedCell.this.fData != null) {
                                FeedCell.this.setOnTouchListener(null);
                            }
                            sListeningView = null;
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            // Drops the pending delayed press, then animates the cell back to full
                            // size.
                            UIHelper.HANDLER.removeCallbacks(fPress);
                            showPressed(false, true);
                            sListeningView = null;
                            break;
                    }
                }

                return false;
            }
        });
    }

    public void showPressed(boolean show, boolean animate) {
        // Any running scale animation is cancelled first, so two animators never drive the scale
        // at once.
        if (fAnimator != null) {
            fAnimator.cancel();
            fAnimator = null;
        }

        float start, end;

        if (show) {
            start = 1.0f;
            // Shrinks by 15dp across the width. For example, width 300 with UIHelper.dp2px(15) =
            // 45 gives an end scale of 0.85.
            end = (float) (getWidth() - UIHelper.dp2px(15)) / getWidth();
            fPressDim.setVisibility(VISIBLE);
            fOverlayContainer.setAlpha(0.3f);
        } else {
            // Release starts from the current scale, so an interrupted shrink animates back from
            // where it stopped.
            start = fContainer.getScaleX();
            end = 1.0f;
            fPressDim.setVisibility(GONE);
            fOverlayContainer.setAlpha(1.0f);
        }

        if (animate) {
            fAnimator = ValueAnimator.ofFloat(start, end);
            fAnimator.setDuration(150);
            fAnimator.setInterpolator(new DecelerateInterpolator(2));

            fAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Float value = (Float) animation.getAnimatedValue();

                    fContainer.setScaleX(value);
                    fContainer.setScaleY(value);
                }
            });

            fAnimator.start();
        } else {
            fContainer.setScaleX(end);
            fContainer.setScaleY(end);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Stores the listener instead of registering it with View, so clicks fire only from the
        // ACTION_UP branch in addEvent.
        fOnClickListener = listener;
    }

    public Feature getData() {
        return fData;
    }

    public void setData(Feature data) {
        // 이전과 다를 때에만 이미지를 변경하도록 한다.
        boolean needUpdate = fData != data;

        fData = data;

        // A null feature blanks the image and hides the overlays but leaves the name, counts and
        // icons as they were.
        if (data == null) {
            // 이미지를 표시하는 부분.
            fImageView.setImageUri(null, null);
            fContainer.setBackgroundColor(Color.WHITE);

            // 숫자 오버레이
            fOverlayContainer.setVisibility(INVISIBLE);

            // 신고 표시하는 VIEW
            fReportView.setVisibility(INVISIBLE);
        } else {
            if (fShowName) {
                fName.setVisibility(VISIBLE);

                String name = null;
                Author author = FeatureHelper.getAuthor(data);

                if (author != null) {
                    name = author.getDisplayName();
                }

                fName.setText(name == null ? "" : name);
            } else {
                fName.setVisibility(INVISIBLE);
            }

            // 전환 애니메이션용 이름을 지정한다.
            if (Build.VERSION.SDK_INT >= 21) {
                fImageView.setTransitionName(String.valueOf(data.getId()));
            }

            // overlay dim
            fDim.setVisibility(INVISIBLE);

            // The background color shown while loading comes from the feature's loadingColor,
            // which defaults to opaque white.
            fContainer.setBackgroundColor(ColorHelper.getLoadingColor(data.getInt("loadingColor", 0xffffffff)));

            SpriteImageView imageView = fImageView;

            // With auto-play, the animated URL is set on every call regardless of needUpdate. In
            // both branches the dim overlay, hidden above, fades in once loading completes.
            if (PreferenceHelper.shouldAutoPlay()) {
                String url = FeatureHelper.getAnimatedThumbnailURL(data);

                imageView.setImageUri(url, new Runnable() {
                    @Override
                    public void run() {
                        ThumbnailHelper.fadeIn(fDim, 300);
                    }
                });
            } else {
                if (needUpdate) {
                    // Clearing first keeps the previous feature's image from showing while the new
                    // thumbnail loads.
                    imageView.setImageUri(null, null);

                    ThumbnailHelper.showContentThumbnail(data, imageView, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            ThumbnailHelper.fadeIn(fDim, 300);
                        }
                    });
                }
            }

            fLike.setText(UIHelper.toNumberFormat(FeatureHelper.getLikeCount(data)));
            // An alreadyLike value of 1 marks the like count as selected.
            fLike.setSelected(data.getInt("alreadyLike", 0) == 1);
            fComment.setText(UIHelper.toNumberFormat(FeatureHelper.getCommentCount(data)));

            // status 가 설정되지 않은 경우는 1 즉 Public으로 간주한다.
            fImageView.setVisibility(VISIBLE);
            int status = data.getInt("status", 1);

            // For any other status value, the private icon and report view keep their earlier
            // visibility.
            if (status == PUBLIC) {
                fPrivateIcon.setVisibility(INVISIBLE);
                fReportView.setVisibility(INVISIBLE);
            } else if (status == PRIVATE) {
                fPrivateIcon.setVisibility(VISIBLE);
                fReportView.setVisibility(INVISIBLE);
            } else if (status == BLOCK) {
                fImageView.setVisibility(INVISIBLE);
                fReportView.setVisibility(VISIBLE);
                fPrivateIcon.setVisibility(INVISIBLE);
            }

            if (fShowInfos) {
                fOverlayContainer.setVisibility(VISIBLE);
            } else {
                fOverlayContainer.setVisibility(INVISIBLE);
            }

            // admin user인 경우는 포인트를 표시하도록 한다.
            if (AccountHelper.isAdminUser()) {
                // Points are shown only for admin users, formatted by StringHelper.addCommas.
                int point = data.getInt("point", 0);

                fPoint.setVisibility(VISIBLE);
                fPoint.setText(StringHelper.addCommas(point));
            }
        }
    }

    public void play() {
        fImageView.play();
    }

    public SpriteImageView getImageView() {
        return fImageView;
    }

    /**
     * Takes effect on the next setData call, which reads fShowInfos.
     */
    public void setShowInfo(boolean showNumbers) {
        this.fShowInfos = showNumbers;
    }

    /**
     * Runs updateLayout at once; if the width is still 0, it only sets the defaultHeight params.
     */
    public void setColumnIndex(int columnIndex) {
        fColumnIndex = columnIndex;

        updateLayout();
    }
}
