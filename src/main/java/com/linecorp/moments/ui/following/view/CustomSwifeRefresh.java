/*
 * Pull-to-refresh layout that follows the activity's app bar offset and enables refreshing only
 * while the bar is fully expanded. It ignores touches and nested flings while a refresh runs. On
 * attach it hands itself to each direct CustomRecyclerView child, so that child can read the
 * stored offset when deciding on flings.
 */
package com.linecorp.moments.ui.following.view;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.linecorp.moments.R;

public class CustomSwifeRefresh extends SwipeRefreshLayout implements AppBarLayout.OnOffsetChangedListener {

    private int fOffset;

    private AppBarLayout appBarLayout;

    public CustomSwifeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While refreshing, every touch is reported as handled and never reaches the children.
        return isRefreshing() || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return isRefreshing() || super.onNestedPreFling(target, velocityX, velocityY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the context is not an Activity, no listener is added and no child gets linked, so the
        // offset stays 0.
        if (getContext() instanceof Activity) {
            if (((Activity) getContext()).findViewById(R.id.app_bar) != null) {
                appBarLayout = (AppBarLayout) ((Activity) getContext()).findViewById(R.id.app_bar);
                appBarLayout.addOnOffsetChangedListener(this);
            }

            // Only direct children are checked; a CustomRecyclerView nested deeper is not linked.
            int childcount = getChildCount();

            if (childcount > 0) {
                for (int i = 0; i < childcount; i++) {
                    if (getChildAt(i) instanceof CustomRecyclerView) {
                        CustomRecyclerView recyclerChild = (CustomRecyclerView) getChildAt(i);
                        recyclerChild.setRefreshLayout(this);
                    }
                }
            }
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        fOffset = verticalOffset;
        // The offset is 0 when the bar is fully expanded and negative as it collapses. For
        // example, -40 disables pull-to-refresh until the bar opens fully again.
        setEnabled(verticalOffset == 0);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the listener on detach stops the app bar from calling back into, and holding, a
        // detached layout.
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
            appBarLayout = null;
        }
        super.onDetachedFromWindow();
    }

    public int getOffset() {
        return fOffset;
    }

}
