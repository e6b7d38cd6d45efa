/*
 * Dialog base that dismisses itself on a confirmed single tap landing on no visible view inside
 * its content, and puts the network toast view at the bottom of a RelativeLayout content root.
 * Touches go through a GestureDetector, whose tap handler hit-tests the view tree inflated by
 * setContentView(int). Every dismiss first calls the onDismiss hook, so subclasses can react
 * before the window goes away.
 */
package com.linecorp.moments.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.linecorp.moments.R;
import com.linecorp.moments.util.UIHelper;

public class BaseDialog extends Dialog {

    private View fContainerView;

    private GestureDetector mGesture;
    /**
     * Reused for every view tested, so no rectangle is allocated per hit test.
     */
    private Rect mViewRectInWindow = new Rect();

    // a tap on empty space outside the content dismisses the dialog
    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener(){
        // Fires only once the detector has ruled out a double tap, so a double tap does not close
        // the dialog.
        public boolean onSingleTapConfirmed(MotionEvent ev) {
            if(!hitTestNotEmptySpace(fContainerView,ev.getX(),ev.getY())){
                dismiss();
            }
            return true;
        }
    };
    public BaseDialog(Context context, int themeResId){
        super(context, themeResId);

        mGesture = new GestureDetector(getContext(), mOnGesture);
    }

    public BaseDialog(Context context,String title,View.OnClickListener singleListener){
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        mGesture = new GestureDetector(getContext(), mOnGesture);
    }

    public BaseDialog(Context context,String title,String content,View.OnClickListener l,
                      View.OnClickListener right){
        super(context, android.R.style.Theme_Translucent_NoTitleBar);

        mGesture = new GestureDetector(getContext(), mOnGesture);
    }

    /**
     * Returns the view's top-left corner as {x, y} in window coordinates, the same space the touch
     * coordinates are compared in.
     */
    public static int[] getLocationInWindow(View view){
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    public boolean onTouchEvent(MotionEvent event){
        // Every touch reaches the gesture detector first, then the default dialog handling runs.
        mGesture.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The inflated root is kept for both the tap hit test and the toast view.
        fContainerView = getLayoutInflater().inflate(layoutResID, null);
        super.setContentView(fContainerView);

        addToastView();
    }

    private void addToastView() {
            View v = fContainerView;
            if(v == null) return;

        // Only a RelativeLayout root receives the toast, aligned to its bottom.
        if(v instanceof RelativeLayout) {
            View toastView = getLayoutInflater().inflate(R.layout.toast_connection_network, null);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            toastView.setLayoutParams(layoutParams);
            ((ViewGroup)v).addView(toastView);

            UIHelper.setToastView(toastView);
        }
    }

    /**
     * Returns true when the point falls inside any visible view below the root. The root itself is
     * skipped, because its bounds cover the whole translucent window. A tap on a child keeps the
     * dialog open, while a tap on the root's bare background closes it.
     */
    private boolean hitTestNotEmptySpace(View view, float x, float y) {
        if(view.getVisibility() == View.VISIBLE && view != fContainerView) {
            int[] location = getLocationInWindow(view);
            mViewRectInWindow.left = location[0];
            mViewRectInWindow.top = location[1];
            mViewRectInWindow.right = mViewRectInWindow.left + view.getWidth();
            mViewRectInWindow.bottom = mViewRectInWindow.top + view.getHeight();

            if(mViewRectInWindow.contains((int)x, (int)y))
                return true;
        }

        // A GONE view ends the search in its subtree. An INVISIBLE view's own bounds are not
        // tested, but its children still are.
        if(view.getVisibility() == View.GONE) {
            return false;
        } else {
            if(view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)view;
                int childCount = vg.getChildCount();
                for(int i=0; i < childCount; ++i) {
                    if(hitTestNotEmptySpace(vg.getChildAt(i) ,x, y)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void dismiss() {
        // The hook runs before the window is dismissed, for every dismiss path, including a tap
        // outside the content.
        onDismiss();
        super.dismiss();
    }

    public void onDismiss() {}
}
