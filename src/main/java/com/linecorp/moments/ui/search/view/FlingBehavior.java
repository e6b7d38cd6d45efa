/*
 * An app bar behavior that changes nested flings and swaps the large header title for the toolbar
 * title as the bar collapses. onNestedPreScroll records the direction of the last pre-scroll, and
 * on its first call it measures the bars and registers an offset listener. onNestedFling uses that
 * direction, and the listener calls toggleTitle to cross-fade the views. Views and heights are
 * looked up lazily, because they only have sizes once the bar has been laid out.
 */
package com.linecorp.moments.ui.search.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.linecorp.moments.R;
import com.linecorp.moments.util.UIHelper;

public final class FlingBehavior extends AppBarLayout.Behavior {

    /**
     * True while the toolbar title is shown; it stops toggleTitle from restarting the fade on
     * every offset change.
     */
    private boolean bOpen;
    /**
     * Adapter position of the first child of the list; above it, an upward fling is reported as
     * consumed.
     */
    private static final int TOP_CHILD_FLING_THRESHOLD = 3;
    /**
     * Toolbar height; while it is 0, the one-time lookup in onNestedPreScroll has not run.
     */
    private int top = 0;

    public FlingBehavior() {
        super();
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {
        // Makes the sign of the fling match the last pre-scroll direction, e.g. a velocity of 800
        // after a pre-scroll with dy < 0 becomes -800.
        if ((velocityY > 0 && !isPositive) || (velocityY < 0 && isPositive)) {
            velocityY = velocityY * -1;
        }
        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            View firstChild = recyclerView.getChildAt(0);
            int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
            // E.g. a first child at position 5 marks the fling consumed, and one at position 0 to
            // 3 does not; the superclass handles the two cases differently.
            consumed = childAdapterPosition > TOP_CHILD_FLING_THRESHOLD;
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }

    /**
     * Whether the last pre-scroll had dy > 0; onNestedFling reads it.
     */
    private boolean isPositive;

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);

        // One-time setup on the first pre-scroll, when the app bar has been laid out.
        if (top == 0) {
            top = child.findViewById(R.id.toolbar).getHeight();
            fActionBarHeight = child.findViewById(R.id.action_bar_area).getHeight();
            // The collapse distance at which the titles swap: half of the bar height below the
            // action bar area, minus that area's height, plus 20dp. E.g. a 600px bar, a 150px area
            // and 20dp = 60px give (600-150)/2 - 150 + 60 = 135.
            fMoveHeight = (child.getHeight() - fActionBarHeight) / 2 - fActionBarHeight + UIHelper.dp2px(20);
            fActionBarTitle = child.findViewById(R.id.action_bar_title);
            fMainTitle = child.findViewById(R.id.main_title);
            fPostCount = child.findViewById(R.id.post);

            child.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // verticalOffset is 0 when fully expanded and grows more negative as the bar
                    // collapses, so its absolute value is the distance collapsed.
                    if (Math.abs(verticalOffset) >= fMoveHeight) {
                        toggleTitle(true);
                    } else {
                        toggleTitle(false);
                    }
                }
            });
        }
        isPositive = dy > 0;
    }

    private int fMoveHeight;
    private int fActionBarHeight;

    private ValueAnimator fValueAnimator;
    private View fActionBarTitle;
    private View fPostCount;
    private View fMainTitle;

    /**
     * Cross-fades the titles over 200 ms. Opening fades the toolbar title in and hides the header
     * title and count at once, and closing does the reverse. Any running fade is cancelled first
     * so two animators never drive the views together, and nothing happens if the state already
     * matches.
     */
    public void toggleTitle(boolean open) {
        if (open) {
            if (!bOpen) {
                if (fValueAnimator != null) {
                    fValueAnimator.cancel();
                }

                fValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                fValueAnimator.setDuration(200L);
                fValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        fActionBarTitle.setAlpha(alpha);
                    }
                });
                fValueAnimator.start();

                fPostCount.setAlpha(0.0f);
                fMainTitle.setAlpha(0.0f);

                bOpen = true;
            }
        } else {
            if (bOpen) {
                if (fValueAnimator != null) {
                    fValueAnimator.cancel();
                }

                fValueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
                fValueAnimator.setDuration(200L);
                fValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        fPostCount.setAlpha(alpha);
                        fMainTitle.setAlpha(alpha);
                    }
                });
                fValueAnimator.start();

                fActionBarTitle.setAlpha(0.0f);

                bOpen = false;
            }
        }
    }

}
