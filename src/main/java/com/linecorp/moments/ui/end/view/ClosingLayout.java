/*
 * Lets the user drag this layout downward to dismiss it, shrinking and moving the view under the
 * finger. onInterceptTouchEvent records the touch-down point and size, then watches the moves.
 * Once a mostly vertical drag passes the threshold, it tells listeners a close has started and
 * takes over the gesture. onTouchEvent then scales and translates the view on each move. On
 * release it either animates the view back and reports a cancel, or reports the close.
 * setSizeForClose supplies the size the view shrinks toward.
 */
package com.linecorp.moments.ui.end.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.elvivan.avf.AVFHelper;
import com.linecorp.moments.ui.common.adapter.ViewPagerPagingAdapter;
import com.linecorp.moments.util.UIHelper;

import java.util.ArrayList;

public class ClosingLayout extends RelativeLayout {
    private int fFullHeight;
    private int fFullWidth;
    private int fHeightForClose;
    private ArrayList<CustomRelativeLayoutListener> arrayList = new ArrayList<>();
    /**
     * Distance in raw screen pixels a drag must exceed before it counts as vertical or horizontal.
     */
    private float MOVE_THRESHOLD = 30;
    private float fStartX;
    private float fStartY;
    private float fTargetY = 0;
    private boolean fStartClosing = false;
    private boolean fStartChecking = false;
    private int fWidthForClose;
    private TimeInterpolator fInterpolator = new DecelerateInterpolator(1.25f);

    public void addListener(CustomRelativeLayoutListener listener) {
        arrayList.add(listener);
    }

    public ClosingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True only when vertical movement is larger than horizontal and above the threshold, e.g. dx
     * 10, dy 40. A horizontal move over the threshold that fails this, such as dx 40, dy 10,
     * clears fStartChecking, so this gesture can no longer start a close. dx 20, dy 25 changes
     * nothing and checking goes on.
     */
    private boolean isOverThreshold(MotionEvent event) {
        boolean isOver = false;
        int xdiff = (int) Math.abs(event.getRawX() - fStartX);
        int ydiff = (int) Math.abs(event.getRawY() - fStartY);
        if (xdiff < ydiff && ydiff > MOVE_THRESHOLD) {
            isOver = true;
        } else if (xdiff > MOVE_THRESHOLD) {
            fStartChecking = false;
        }
        return isOver;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            ViewPager viewPager = findViewPagerView(this);
            ViewPagerPagingAdapter pagerAdapter = (ViewPagerPagingAdapter) viewPager.getAdapter();

        }
        // intercept the event if the view has scrolled
        if (action == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used so this view's own translation during the drag does
            // not shift the reference point.
            fStartY = event.getRawY();
            fStartX = event.getRawX();
            fFullHeight = getHeight();
            fFullWidth = getWidth();
            fStartClosing = false;
            fStartChecking = true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (fStartChecking && !fStartClosing) {
                if (isOverThreshold(event)) {
                    for (CustomRelativeLayoutListener listener : arrayList) {
                        listener.onClosingStart();
                    }
                    // Returning true takes the gesture from the children, so the remaining events
                    // of this gesture arrive in onTouchEvent.
                    fStartClosing = true;
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE) {
            if (fStartChecking) {
                if (fStartClosing) {
                    // Only downward movement counts toward progress; dragging above the start
                    // point gives zero.
                    float targetY = Math.max(event.getRawY() - fStartY, 0);
                    // Progress is measured over the height minus 150dp, clamped to 0..1, then
                    // eased. With height 1600px, 150dp as 450px and a 575px drag, the fraction is
                    // 575/1150 = 0.5, the interpolator gives about 0.82, and fTargetY is about
                    // 1317.
                    float fraction = (float) AVFHelper.clamp(targetY / (fFullHeight - UIHelper.dp2px(150)), 0.0, 1.0);
                    float newFraction = fInterpolator.getInterpolation(fraction);
                    fTargetY = fFullHeight * newFraction;

                    // Width and height move linearly toward the close size, and the larger of the
                    // two ratios becomes the single uniform scale. With 1000x1600 full, 900x810
                    // close and newFraction 0.5, the targets are 950 and 1205, the ratios 0.95 and
                    // about 0.75, so the scale is 0.95.
                    float targetWidth = fFullWidth - (fFullWidth - fWidthForClose) * newFraction;
                    float targetHeight = fFullHeight - (fFullHeight - fHeightForClose) * newFraction;
                    float scale = Math.max(targetWidth / (float) fFullWidth, targetHeight / (float) fFullHeight);
                    setScaleX(scale);
                    setScaleY(scale);
                    // Scaling pivots on the touch-down point, while translation follows the finger
                    // in both directions, up as well as down.
                    setPivotX(fStartX);
                    setPivotY(fStartY);
                    setTranslationY(event.getRawY() - fStartY);
                    setTranslationX(event.getRawX() - fStartX);
                }
            }
        }

        if (action == MotionEvent.ACTION_UP) {
            if (fStartChecking) {
                // A release below 20% of the full height, measured on the eased value, springs the
                // view back. Otherwise listeners are told it closed and the view stays where the
                // drag left it.
                if (fTargetY < fFullHeight * 0.2) {
                    animToTop();

                    for (CustomRelativeLayoutListener listener : arrayList) {
                        listener.onClosingCancel();
                    }
                } else {
                    for (CustomRelativeLayoutListener listener : arrayList) {
                        listener.onClosed();
                    }
                }
                // Disarms the gesture so a later release without a new touch-down does nothing.
                fStartChecking = false;
            }
        }

        return super.onTouchEvent(event);
    }

    private void animToBottom() {
        ObjectAnimator captureTranslateY = ObjectAnimator.ofFloat(this, "translationY", fFullHeight);
        captureTranslateY.setDuration(150);
        captureTranslateY.start();
        captureTranslateY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                for (CustomRelativeLayoutListener listener : arrayList) {
                    listener.onClosed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Listeners get onClosingStart when a drag is recognised, then onClosingCancel or onClosed on
     * release.
     */
    public interface CustomRelativeLayoutListener {
        void onClosingStart();

        void onClosingCancel();

        void onClosed();
    }

    /**
     * Resets translation and scale together over 150ms with acceleration.
     */
    private void animToTop() {
        ObjectAnimator captureTranslateY = ObjectAnimator.ofFloat(this, "translationY", 0);
        captureTranslateY.setDuration(150);

        ObjectAnimator captureTranslateX = ObjectAnimator.ofFloat(this, "translationX", 0);
        captureTranslateX.setDuration(150);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, "scaleX", 1.f);
        scaleX.setDuration(150);

        ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, "scaleY", 1.f);
        scaleY.setDuration(150);

        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(new AccelerateInterpolator());
        animSet.playTogether(captureTranslateY, scaleX, scaleY, captureTranslateX);
        animSet.start();
    }

    /**
     * Depth-first search returning the first ViewPager found, this view included, or null when
     * there is none.
     */
    private ViewPager findViewPagerView(View view) {
        ViewPager result = null;

        if (view instanceof ViewPager) {
            result = (ViewPager) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int size = viewGroup.getChildCount();
            for (int i = 0; i < size; i++) {
                result = findViewPagerView(viewGroup.getChildAt(i));
                if (result != null) {
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Stores 90% of the given size as the shrink target, e.g. 1000 gives 900; until this is called
     * both targets are zero.
     */
    public void setSizeForClose(int w, int h) {
        fWidthForClose = (int) (w * 0.9f);
        fHeightForClose = (int) (h * 0.9f);
    }
}
