/*
 * RecyclerView that holds back a fling from nested scrolling when its linked refresh layout
 * reports a fully expanded app bar and the list is already at its top.
 */
package com.linecorp.moments.ui.following.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CustomRecyclerView extends RecyclerView {

    private SwipeRefreshLayout fSwipeRefreshLayout;

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {

        // The cast needs the linked layout to be a CustomSwifeRefresh, which links itself from its
        // onAttachedToWindow. Returning true reports the fling as consumed, so the list does not
        // fling on its own.
        if (fSwipeRefreshLayout != null && ((CustomSwifeRefresh) fSwipeRefreshLayout).getOffset() == 0 && computeVerticalScrollOffset() == 0) {
            return true;
        } else {
            return super.dispatchNestedPreFling(velocityX, velocityY);
        }
    }

    public void setRefreshLayout(SwipeRefreshLayout pSwipeRefreshLayout) {
        fSwipeRefreshLayout = pSwipeRefreshLayout;
    }

}
