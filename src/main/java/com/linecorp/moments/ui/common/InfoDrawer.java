/*
 * A RelativeLayout that stacks a full-size content view under a sliding panel, both found by id,
 * and lets the user drag that panel vertically between two or three resting lines: a top offset,
 * an optional middle offset, and the view height minus a bottom offset. Touches are watched in
 * onInterceptTouchEvent and taken over once a vertical move passes a small threshold; onTouchEvent
 * then moves the panel through moveHandle, which clamps it to the current pair of lines. On
 * release, performFling picks a direction, and a Handler-driven frame loop carries the panel to a
 * line, either by constant acceleration or by a 300 ms decelerating interpolation. While the panel
 * rests on the top line, drags are handed to a nested InfoDrawerScroll or InfoDrawerRecycler so
 * that its content scrolls instead. Listener callbacks fire only after the first global layout has
 * built the lines.
 */
package com.linecorp.moments.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.linecorp.moments.R;
import com.linecorp.moments.util.UIHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class InfoDrawer extends RelativeLayout {
    /**
     * Message code for one animation frame, handled by SlidingHandlerCallback.
     */
    private static final int MSG_ANIMATE = 1000;
    private static final float MAXIMUM_ACCELERATION = 3000;
    private static final float MAXIMUM_MINOR_VELOCITY = 150;
    private static final float MAXIMUM_MAJOR_VELOCITY = 200;
    private static final float MAXIMUM_TAP_VELOCITY = 100;
    private static final int VELOCITY_UNITS = 400;
    private static final int MOVE_THRESHOLD = UIHelper.dp2px(6);
    private static final int TAP_THRESHOLD = 6;
    /**
     * Milliseconds between scheduled animation frames.
     */
    private static final int ANIMATION_FRAME_DURATION = 8;
    /**
     * Sentinel positions that moveHandle treats as "snap to the current top line" and "snap to the
     * current bottom line" rather than as coordinates.
     */
    private static final int EXPANDED_FULL_OPEN = -10001;
    private static final int COLLAPSED_FULL_CLOSED = -10002;
    /**
     * Marker for an offset that has not been set; updateTargetLine leaves the middle line out
     * while mMiddleOffset holds it, and isTop and isMiddle return false for it.
     */
    public static int defaultValue = -123456789;

    /**
     * Target selectors accepted by forceMove, screenIn, open and close; any other value falls back
     * to the bottom line in forceMove and screenIn, and leaves the current range unchanged in open
     * and close.
     */
    public static int SKIN_TO_TOP = 1;
    public static int SKIN_TO_MIDDLE = 2;
    public static int SKIN_TO_BOTTOM = 3;

    private float density;

    /**
     * Density-scaled copies of the constants above, computed once in onFinishInflate.
     */
    private int mMaximumAcceleration;
    private int mMaximumMinorVelocity;
    private int mMaximumMajorVelocity;
    private int mMaximumTapVelocity;
    private int mVelocityUnits;
    private int mTapThreshold;
    private boolean mReady = false;


    /**
     * Handler(Callback) binds to the looper of the thread that constructs the view, so every
     * animation frame runs there through SlidingHandlerCallback.
     */
    private final Handler mHandler = new Handler(new SlidingHandlerCallback());

    private VelocityTracker mVelocityTracker;
    private boolean mTracking;

    /**
     * Down position of the current gesture, the origin for the move threshold.
     */
    private int startY = 0;
    private int startX = 0;
    /**
     * Set on the first step of a move so DRAG_START and caching happen once; cleared when the move
     * snaps to a line.
     */
    private boolean mDragStart = false;
    private boolean mMoving;
    private boolean mExpanded;

    /**
     * Kinematic state advanced by incrementAnimation; the position is the panel top in pixels, and
     * mCurrentAnimationTime is the absolute uptime of the next scheduled frame.
     */
    private float mAnimatedAcceleration;
    private float mAnimatedVelocity;
    private float mAnimationPosition;
    private long mAnimationLastTime;
    private long mCurrentAnimationTime;
    private boolean mAnimating;

    private ViewGroup drawerContent;
    private ViewGroup skin = null;

    /**
     * Distance between the finger and the panel top, refreshed after every move so that the finger
     * y minus this value is the panel top that keeps the finger's grip.
     */
    public int mTouchDelta = 0;

    /**
     * Offsets are AtomicInteger objects so that targetLine and the current range hold references
     * to them: a later updateOffsetPx reaches prepareTargetLine without rebuilding the array,
     * except for the bottom line, which updateTargetLine copies into a new object.
     */
    private AtomicInteger mTopOffset = new AtomicInteger(defaultValue);
    private AtomicInteger mMiddleOffset = new AtomicInteger(defaultValue);
    private AtomicInteger mBottomOffset = new AtomicInteger(defaultValue);

    /**
     * Ascending resting lines for the panel top; this first value holds the raw bottom offset
     * until updateTargetLine replaces it with height minus that offset.
     */
    private AtomicInteger[] targetLine = new AtomicInteger[]{mTopOffset,
            mBottomOffset};
    /**
     * The pair of lines the panel may currently move between; moveHandle clamps to them and
     * doAnimation stops at them.
     */
    private AtomicInteger mCurrentTopLine;
    private AtomicInteger mCurrentBottomLine;
    /**
     * Whether the panel is on screen; screenOut clears it, screenIn and forceMove set it, and open
     * and close do nothing while it is false.
     */
    private boolean isScreenIn = true;

    private InfoDrawerListener eventListener = null;

    private InfoDrawerScroll NestedScrollView = null;
    private InfoDrawerRecycler NestedRecyclerView = null;

    public InfoDrawer(Context context) {
        super(context);
    }

    public InfoDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfoDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInfoDrawerListener(InfoDrawerListener listener) {
        eventListener = listener;
    }

    /**
     * Receives the drawer's events: DRAG_START before the first step of each move, DRAG with the
     * panel top on each step, DRAG_END after release ("scrolling" when nested content took the
     * gesture, otherwise null), and DRAG_COMPLETE with "open" or "close" when a move snaps to a
     * line. onBeforeTouch runs on every down, onTouchDown only on a down that lands on the resting
     * panel, and onDrawerReady once after the first layout.
     */
    public interface InfoDrawerListener {
        int DRAG_START = 1, DRAG = 2, DRAG_END = 3, DRAG_COMPLETE = 4;

        boolean onDrawerDragStart();

        void onDrawerDrag(int topSkin);

        void onDrawerDragEnd(String message);

        void onDrawerDragComplete(boolean isOpen, String message);

        void onDrawerReady();

        void onBeforeTouch();

        boolean onTouchDown();
    }

    public interface InfoDrawerCompleteListener {
        void onDrawerDragComplete();
    }

    /**
     * Forwards a drag event only once mReady has been set by the first global layout and a
     * listener exists. DRAG reports the current panel top, and DRAG_COMPLETE reports open only
     * when the panel top equals this view's bottom. Returns the listener's answer for DRAG_START
     * and false otherwise.
     */
    private boolean dispatchDragEvent(int event, String message) {
        boolean result = false;
        if (mReady && eventListener != null) {
            switch (event) {
                case InfoDrawerListener.DRAG_START:
                    result = eventListener.onDrawerDragStart();
                    break;
                case InfoDrawerListener.DRAG:
                    eventListener.onDrawerDrag(skin.getTop());
                    break;
                case InfoDrawerListener.DRAG_END:
                    eventListener.onDrawerDragEnd(message);
                    break;
                case InfoDrawerListener.DRAG_COMPLETE:
                    boolean isOpen = getBottom() == skin.getTop() ? true : false;
                    eventListener.onDrawerDragComplete(isOpen, message);
                    break;
            }
        }

        return result;
    }

    /**
     * Panel top at the last moving frame, used by dispatchDraw to keep asking for frames while the
     * panel moves.
     */
    private int lastSkinTop = -1;

    public boolean isMoving() {
        return mTracking || mAnimating;
    }

    private Bitmap fDrawerContentBitmap;
    private Bitmap fSkinBitmap;
    /**
     * Value of the first resting line, refreshed by prepareTargetLine; the nested-scroll handoff
     * in touchEventHandler compares the panel top with it.
     */
    private int topOffseInSet;

    /**
     * While idle, both children draw normally. During a drag or animation the content is clipped
     * to this view's height, and the panel is painted from its drawing-cache bitmap at its current
     * top when prepareContent built one, since the panel is then GONE and would not draw itself;
     * otherwise the live panel is drawn.
     */
    protected void dispatchDraw(Canvas canvas) {
        final long drawingTime = getDrawingTime();
        if (!mTracking && !mAnimating) {
            drawChild(canvas, drawerContent, drawingTime);
            drawChild(canvas, skin, drawingTime);
        } else {
            final Bitmap cache = skin.getDrawingCache();
            final int top = skin.getTop();

            final int width = getWidth();

            canvas.save();
            canvas.clipRect(0, 0, width, getScreenHeight());
            drawChild(canvas, drawerContent, drawingTime);

            canvas.restore();

            if (cache != null) {
                canvas.drawBitmap(cache, 0, skin.getTop(), null);
            } else {
                canvas.save();
                drawChild(canvas, skin, drawingTime);
                canvas.restore();
            }

            // Each frame in which the panel top changed asks for another frame, so redraws
            // continue until the panel stops.
            if (skin != null && lastSkinTop != skin.getTop()) {
                invalidate();
                lastSkinTop = skin.getTop();
            }
        }
    }

    private boolean enableCache = true;

    /**
     * When true, the first step of a move draws the panel from a cached bitmap; moveEnd turns this
     * off each time a move settles, so it must be set again for later moves to use the cache.
     */
    public void enableCache(boolean b) {
        enableCache = b;
    }

    /**
     * Builds the bitmap that dispatchDraw paints, then hides the panel so onLayout skips it while
     * it moves.
     */
    private void prepareContent() {
        if (enableCache) {
            skin.setDrawingCacheEnabled(true);
            skin.buildDrawingCache();
            skin.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the live panel; called when a move settles and by forceMove when it interrupts an
     * animation.
     */
    private void cancelCache() {
        skin.setVisibility(View.VISIBLE);
        skin.setDrawingCacheEnabled(false);
    }

    private void moveEnd() {
        cancelCache();
        enableCache = false;
    }

    /**
     * Scratch rectangle shared by isInView, hitTestClickableView, findScrollView and
     * fIndRecyclerView; each call overwrites it.
     */
    private Rect mViewRectInWindow = new Rect();

    /**
     * Set while move events are routed to a nested scrolling view instead of moving the panel.
     */
    private boolean focusInScroll = false;

    /**
     * Down events are never intercepted, so children still receive taps. A down on the resting
     * panel starts tracking and remembers any nested InfoDrawerScroll or InfoDrawerRecycler under
     * the finger, which also receive the down. Once a tracked move passes the vertical threshold,
     * the gesture is intercepted and the rest arrives in onTouchEvent; an up before that ends
     * tracking without a fling.
     */
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        boolean intercept = false;
        if (action == MotionEvent.ACTION_DOWN) {
            if (eventListener != null) {
                eventListener.onBeforeTouch();
            }
            // The resting lines are rebuilt on every down, so the bottom line follows the current
            // height and offsets.
            updateTargetLine();
            if (!isMoving() && isInView(skin, event.getRawX(), event.getRawY())) {
                if (hitTestClickableView(skin, event.getRawX(), event.getRawY())) {

                }

                NestedScrollView = (InfoDrawerScroll) findScrollView(skin,
                        event.getRawX(), event.getRawY());
                if (NestedScrollView != null) {
                    MotionEvent eventScrollView = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                            event.getX(), event.getY(), 0);
                    NestedScrollView.onTouchEventMine(event);
                }

                NestedRecyclerView = (InfoDrawerRecycler) fIndRecyclerView(skin, event.getRawX(),
                        event.getRawY());
                if (NestedRecyclerView != null) {
                    MotionEvent eventScrollView = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,
                            event.getX(), event.getY(), 0);
                    NestedRecyclerView.onTouchEventMine(event);
                }

                prepareTracking(event);

                if (eventListener != null) {
                    if (eventListener.onTouchDown()) {
                    }
                    ;
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (mTracking && !mMoving) {
                if (isOverThreshold(event)) {
                    mMoving = true;
                    intercept = true;
                }

            }
        } else if (action == MotionEvent.ACTION_UP) {
            stopTracking();
        }

        return intercept;
    }

    /**
     * True only when a middle offset is configured and the panel top sits exactly on it; a panel
     * between lines counts as neither middle nor top.
     */
    public boolean isMiddle() {
        return mMiddleOffset.get() != defaultValue && (skin.getTop() == mMiddleOffset.get()) ? true
                : false;
    }

    public boolean isTop() {
        return mTopOffset.get() != defaultValue && skin.getTop() == mTopOffset.get() ? true
                : false;
    }

    /**
     * Only vertical travel counts: the gesture becomes a drag once the finger is more than
     * MOVE_THRESHOLD (6 dp through UIHelper.dp2px) above or below the down point.
     */
    private boolean isOverThreshold(MotionEvent event) {
        int xdiff = Math.abs((int) event.getX() - startX);
        int ydiff = Math.abs((int) event.getY() - startY);
        if (ydiff > MOVE_THRESHOLD) {
            return true;
        }
        return false;
    }

    /**
     * Starts a gesture with a fresh VelocityTracker. With a null event, as animateOpen and
     * animateClose pass, only the tracking flags are reset and the grip and start point keep their
     * old values.
     */
    private void prepareTracking(MotionEvent event) {

        mTracking = true;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = VelocityTracker.obtain();
        if (event != null) {
            mVelocityTracker.addMovement(event);
            // Example: a down at y 700 on a panel whose top is 600 gives a grip of 100, so the
            // same spot of the panel stays under the finger while dragging.
            mTouchDelta = (int) event.getY() - skin.getTop();
            startX = (int) event.getX();
            startY = (int) event.getY();

        }

        mMoving = false;
    }

    /**
     * A down is claimed only when it lands on the panel. Other actions always go to
     * touchEventHandler and count as handled while a drag or animation is active, falling back to
     * RelativeLayout's own handling otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (isInView(skin, event.getRawX(), event.getRawY())) {
                    updateTargetLine();
                    touchEventHandler(event);
                    handled = true;
                }
                break;
            }

            default:
                touchEventHandler(event);
                if (mTracking || mAnimating || super.onTouchEvent(event)) {
                    handled = true;
                }
        }

        return handled;

    }

    /**
     * Drives a drag: moves are ignored until the threshold is crossed, then each move sets the
     * panel top to the finger y minus the grip, unless the nested scrolling view should take the
     * event. Release turns the tracked velocity into a fling. onTouchEvent does not use the
     * returned value.
     */
    private boolean touchEventHandler(MotionEvent event) {
        if (mTracking) {
            mVelocityTracker.addMovement(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                prepareTracking(event);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!mTracking) {
                    return false;
                }

                if (!mMoving) {
                    if (isOverThreshold(event)) {
                        mMoving = true;
                    }
                    return false;
                }
                // During a drag the range spans the first to the last line, so the panel can pass
                // over the middle line without stopping.
                prepareTargetLine(skin.getTop(), true);

                int moveOffset = (int) event.getY() - mTouchDelta;

                // With the panel on the top line, a pull above it goes to the nested view so its
                // content scrolls; the first such event is turned into a down so the nested view
                // starts its own gesture. A downward pull also goes to the nested view while its
                // content is still scrolled, so the content returns to its start before the panel
                // moves.
                if (NestedScrollView != null) {
                    if (skin.getTop() == topOffseInSet && moveOffset < topOffseInSet) {
                        if (!focusInScroll) {
                            event.setAction(MotionEvent.ACTION_DOWN);
                            NestedScrollView.onTouchEventMine(event);
                        } else {
                            NestedScrollView.onTouchEventMine(event);

                        }
                        NestedScrollView.onTouchEventMine(event);
                        focusInScroll = true;
                        return false;
                    } else if (skin.getTop() == topOffseInSet
                            && NestedScrollView.getScrollY() > 0
                            && moveOffset > topOffseInSet) {
                        NestedScrollView.onTouchEventMine(event);
                        focusInScroll = true;
                        return false;
                    }
                }

                if (NestedRecyclerView != null) {
                    if (skin.getTop() == topOffseInSet && moveOffset < topOffseInSet) {
                        if (!focusInScroll) {
                            event.setAction(MotionEvent.ACTION_DOWN);
                            NestedRecyclerView.onTouchEventMine(event);
                        } else {
                            NestedRecyclerView.onTouchEventMine(event);

                        }
                        NestedRecyclerView.onTouchEventMine(event);
                        focusInScroll = true;
                        return false;
                    } else if (skin.getTop() == topOffseInSet
                            && NestedRecyclerView.computeVerticalScrollOffset() > 0
                            && moveOffset > topOffseInSet) {
                        NestedRecyclerView.onTouchEventMine(event);
                        focusInScroll = true;
                        return false;
                    }
                }

                // When the handoff ends, the grip is measured again from the current finger
                // position; without this the panel would jump by the distance the finger travelled
                // while the content scrolled.
                if (focusInScroll) {
                    focusInScroll = false;

                    mTouchDelta = (int) event.getY() - skin.getTop();

                    return false;
                }

                moveHandle(moveOffset);
                // The grip is recomputed from the panel's actual top after clamping, so when the
                // finger turns back at a limit the panel follows at once instead of waiting for
                // the finger to return to the old grip point.
                mTouchDelta = (int) event.getY() - skin.getTop();

                break;
            }

            case MotionEvent.ACTION_UP:

            case MotionEvent.ACTION_CANCEL: {
                if (NestedScrollView != null) {
                    NestedScrollView.onTouchEventMine(event);
                    NestedScrollView.requestLayout();
                }

                if (NestedRecyclerView != null) {
                    NestedRecyclerView.onTouchEventMine(event);
                    NestedRecyclerView.requestLayout();
                }
                // A gesture that scrolled nested content ends without a fling, and the listener
                // gets DRAG_END with "scrolling".
                if (focusInScroll) {
                    stopTracking();
                    dispatchDragEvent(InfoDrawerListener.DRAG_END, "scrolling");
                    return false;
                }

                prepareTargetLine(skin.getTop(), false);
                if (!mTracking) {
                    return false;
                }

                if (!mMoving) {
                    return false;
                }

                final VelocityTracker velocityTracker = mVelocityTracker;
                // Velocity comes out in pixels per mVelocityUnits milliseconds, a density-scaled
                // unit set in onFinishInflate.
                velocityTracker.computeCurrentVelocity(mVelocityUnits);

                float yVelocity = velocityTracker.getYVelocity();
                float xVelocity = velocityTracker.getXVelocity();
                boolean negative;

                negative = yVelocity < 0;
                // The horizontal part is taken as a magnitude capped at mMaximumMinorVelocity and
                // combined with the vertical part; the sign comes from the vertical part alone,
                // positive meaning downward.
                if (xVelocity < 0) {
                    xVelocity = -xVelocity;
                }
                if (xVelocity > mMaximumMinorVelocity) {
                    xVelocity = mMaximumMinorVelocity;
                }

                float velocity = (float) Math.hypot(xVelocity, yVelocity);
                if (negative) {
                    velocity = -velocity;
                }

                int position = skin.getTop();
                performFling(position, velocity, false);
                dispatchDragEvent(InfoDrawerListener.DRAG_END,
                        null);
                break;
            }
        }

        return true;
    }

    /**
     * AtomicInteger does not override equals, so these compare identity: true when the current
     * range ends at the very object that is the last resting line, or starts at the first.
     */
    public boolean isTargetToBottom() {
        return mCurrentBottomLine.equals(targetLine[targetLine.length - 1]);
    }

    public boolean isTargetToTop() {
        return mCurrentTopLine.equals(targetLine[0]);
    }

    /**
     * Positive acceleration moves the panel downward, as set by performFling, close and open.
     */
    public boolean isDirectionDown() {
        return mAnimatedAcceleration > 0;
    }

    /**
     * Ends the gesture and forgets the nested scrolling views; perform calls this too, so starting
     * any animation ends tracking.
     */
    private void stopTracking() {
        mTracking = false;
        NestedScrollView = null;
        NestedRecyclerView = null;
        mMoving = false;

        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }

    }

    public int getTopLine() {
        return mTopOffset.get();
    }

    /**
     * The same value updateTargetLine stores as the last resting line, computed from the current
     * height.
     */
    public int getBottomLine() {
        return getScreenHeight() - mBottomOffset.get();
    }

    private void prepareTargetLine(int position, boolean all) {
        topOffseInSet = targetLine[0].get();
        if (all) {
            setMoveRange(targetLine[0], targetLine[targetLine.length - 1]);
            return;
        }

        if (position < targetLine[0].get()) {
            setMoveRange(targetLine[0], targetLine[1]);
            return;
        } else if (position <= targetLine[targetLine.length - 1].get()) {
            for (int i = 0; i < targetLine.length - 1; i++) {
                if (targetLine[i].get() <= position
                        && position <= targetLine[i + 1].get()) {
                    setMoveRange(targetLine[i], targetLine[i + 1]);
                    return;
                }
            }
        } else {
            setMoveRange(targetLine[targetLine.length - 2],
                    targetLine[targetLine.length - 1]);
        }
    }

    /**
     * Scales by the horizontal dpi over the 160 dpi baseline and rounds; for example 10 dp with
     * xdpi 320 gives 20 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Offsets count from the top for the top and middle lines and from the bottom edge for the
     * bottom line; the new bottom line takes effect only at the next updateTargetLine, which runs
     * on every down.
     */
    public void updateOffsetDp(int top, int middle, int bottom) {
        mTopOffset.set(dpToPx(top));
        mMiddleOffset.set(dpToPx(middle));
        mBottomOffset.set(dpToPx(bottom));
    }

    public void updateOffsetPx(int top, int middle, int bottom) {
        mTopOffset.set(top);
        mMiddleOffset.set(middle);
        mBottomOffset.set(bottom);

    }

    /**
     * Rebuilds the resting lines from the offsets, leaving the middle line out while it is unset.
     * The top and middle entries are the shared offset objects, while the bottom entry is a new
     * object holding height minus the bottom offset, so it must be rebuilt when the height
     * changes.
     */
    public void updateTargetLine() {
        if (mMiddleOffset.get() == defaultValue) {
            targetLine = new AtomicInteger[]{mTopOffset,
                    new AtomicInteger(getScreenHeight() - mBottomOffset.get())};
        } else {
            targetLine = new AtomicInteger[]{mTopOffset, mMiddleOffset,
                    new AtomicInteger(getScreenHeight() - mBottomOffset.get())};
        }
    }

    /**
     * Scales the motion limits by screen density with rounding; for example an acceleration of
     * 3000 at density 2 becomes 6000. It then finds both children by id and waits for the first
     * global layout, when the height is known, to build the resting lines and report readiness.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        density = getResources().getDisplayMetrics().density;

        mMaximumTapVelocity = (int) (MAXIMUM_TAP_VELOCITY * density + 0.5f);
        mMaximumMinorVelocity = (int) (MAXIMUM_MINOR_VELOCITY * density + 0.5f);
        mMaximumMajorVelocity = (int) (MAXIMUM_MAJOR_VELOCITY * density + 0.5f);
        mMaximumAcceleration = (int) (MAXIMUM_ACCELERATION * density + 0.5f);
        mVelocityUnits = (int) (VELOCITY_UNITS * density + 0.5f);
        mTapThreshold = (int) (TAP_THRESHOLD * density + 0.5f);

        skin = (ViewGroup) findViewById(R.id.drawerSkin);
        drawerContent = (ViewGroup) findViewById(R.id.drawerContent);

        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        getViewTreeObserver().removeOnGlobalLayoutListener(
                                this);
                        // The listener removes itself and mMeasured keeps the set-up to one run;
                        // dispatchDragEvent forwards nothing until mReady is set here.
                        if (!mMeasured) {
                            updateTargetLine();

                            prepareTargetLine(0, true);

                            if (InfoDrawer.this.eventListener != null) {
                                InfoDrawer.this.eventListener.onDrawerReady();
                            }

                            mMeasured = true;
                            mReady = true;
                        }
                    }
                });
    }

    private boolean mMeasured = false;

    /**
     * Decides the settle direction. The panel counts as expanded when nearer the current top line.
     * From there it goes down on a downward fling faster than mMaximumMajorVelocity, or when more
     * than a quarter of the range below the top and not flung up that fast; from near the bottom
     * it goes down on a fast downward fling or when within a quarter of the bottom line and not
     * flung up fast. The always flag forces down from near the top and up from near the bottom.
     */
    private void performFling(int position, float velocity, boolean always) {
        mAnimationPosition = position;
        mAnimatedVelocity = velocity;

        final int threshold = (mCurrentBottomLine.get() - mCurrentTopLine
                .get()) / 4;

        if (Math.abs(mCurrentTopLine.get() - position) < Math
                .abs(mCurrentBottomLine.get() - position)) {
            mExpanded = true;
        } else {
            mExpanded = false;
        }
        invalidate();

        // Example: range 100 to 1500 gives a threshold of 350; a panel released at 400 with no
        // velocity is nearer the top, is not past 450, and so accelerates upward back to 100.
        if (mExpanded) {
            boolean fastUp = velocity > mMaximumMajorVelocity;
            boolean sameUpperLimit = position > mCurrentTopLine.get()
                    + threshold;

            boolean isNotFastDown = velocity > -mMaximumMajorVelocity;
            if (always || (fastUp || (sameUpperLimit && isNotFastDown))) {
                mAnimatedAcceleration = mMaximumAcceleration;
                // Velocity opposing the chosen acceleration is dropped, so the panel never travels
                // the wrong way first.
                if (velocity < 0) {
                    mAnimatedVelocity = 0;
                }
            } else {
                mAnimatedAcceleration = -mMaximumAcceleration;
                if (velocity > 0) {
                    mAnimatedVelocity = 0;
                }
            }
        } else {
            boolean fastUp = velocity > mMaximumMajorVelocity;
            boolean sameUpperLimit = position > mCurrentBottomLine.get()
                    - threshold;
            boolean isNotFastDown = velocity > -mMaximumMajorVelocity;

            if (!always && (fastUp || (sameUpperLimit && isNotFastDown))) {
                mAnimatedAcceleration = mMaximumAcceleration;
                if (velocity < 0) {
                    mAnimatedVelocity = 0;
                }
            } else {
                mAnimatedAcceleration = -mMaximumAcceleration;
                if (velocity > 0) {
                    mAnimatedVelocity = 0;
                }
            }
        }

        // When the release velocity already points the chosen way, the move uses the 300 ms
        // interpolation straight to the line; otherwise the panel starts from rest under constant
        // acceleration in incrementAnimation.
        boolean gotToTop = mAnimatedVelocity < 0 && mAnimatedAcceleration < 0;
        boolean gotToBottom = mAnimatedVelocity > 0
                && mAnimatedAcceleration > 0;
        useInterPolation = false;
        if (gotToTop || gotToBottom) {
            useInterPolation = true;
            animationStartTime = SystemClock.uptimeMillis();
            animationVelocity = velocity;
            animationStartPosition = position;
            animationTargetPosition = position;
            if (mAnimatedVelocity < 0) {
                animationTargetPosition = mCurrentTopLine.get();
            } else {
                animationTargetPosition = mCurrentBottomLine.get();
            }
        }
        perform();
    }

    /**
     * Starts the frame loop: removes any pending frame so only one loop runs, schedules the first
     * frame ANIMATION_FRAME_DURATION ms ahead, and ends touch tracking.
     */
    private void perform() {
        final long now = SystemClock.uptimeMillis();
        mCurrentAnimationTime = now + ANIMATION_FRAME_DURATION;
        mAnimationLastTime = now;
        mAnimating = true;

        mHandler.removeMessages(MSG_ANIMATE);
        mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE),
                mCurrentAnimationTime);

        stopTracking();
    }

    /**
     * Stores references, not values, so later changes to those offset objects move the range too.
     */
    private void setMoveRange(AtomicInteger top, AtomicInteger bottom) {
        mCurrentTopLine = top;
        mCurrentBottomLine = bottom;

    }

    /**
     * Advances one frame, then snaps and stops when the position reaches a range end, with one
     * pixel of tolerance at the bottom; otherwise it moves the panel and schedules the next frame.
     * Frames sit on absolute times 8 ms apart, so a late frame does not push back later ones, and
     * positions come from elapsed time either way.
     */
    private void doAnimation() {
        if (mAnimating) {
            if (useInterPolation) {
                incrementAnimationByInterpolation();
            } else {
                incrementAnimation();
            }

            boolean gotToBottom = mAnimationPosition >= mCurrentBottomLine
                    .get() - 1;
            boolean gotToTop = mAnimationPosition <= mCurrentTopLine.get();

            if (gotToBottom) {
                mAnimating = false;
                closeDrawer();
            } else if (gotToTop) {
                mAnimating = false;
                openDrawer();
            } else {
                moveHandle((int) mAnimationPosition);
                mCurrentAnimationTime += ANIMATION_FRAME_DURATION;
                mHandler.sendMessageAtTime(
                        mHandler.obtainMessage(MSG_ANIMATE),
                        mCurrentAnimationTime);
            }
        }
    }

    /**
     * Snaps the panel to the current bottom line and reports DRAG and DRAG_COMPLETE with "close";
     * the current range decides where that line is.
     */
    public void closeDrawer() {
        moveHandle(COLLAPSED_FULL_CLOSED);
        if (mExpanded) {
            mExpanded = false;
        }
    }

    /**
     * Snaps the panel to the current top line, reporting completion with "open".
     */
    public void openDrawer() {
        moveHandle(EXPANDED_FULL_OPEN);
        if (!mExpanded) {
            mExpanded = true;
        }
    }

    /**
     * Slides the panel to 30 px below the view's height by making that the bottom of a range that
     * starts at the panel's current top, so the frame loop stops there. Before the view has a
     * height, the panel top is set to deviceHeight instead.
     */
    public void screenOut() {

        if (isScreenIn) {
            mHandler.removeMessages(MSG_ANIMATE);
            setMoveRange(new AtomicInteger(skin.getTop()), new AtomicInteger(
                    getScreenHeight() + 30));
            if (getHeight() != 0) {
                animationStartTime = SystemClock.uptimeMillis();
                animationStartPosition = getSkin().getTop();
                animationTargetPosition = getHeight() + 30;
                animateClose(skin.getTop(), 10);
            } else {
                getSkin().setTop(deviceHeight);
            }

            isScreenIn = false;
        }

    }

    /**
     * Moves the panel straight to a line with no animation, cancelling any running frame loop and
     * restoring the live panel if one was active, and marks the panel as on screen.
     */
    public void forceMove(int forceType) {
        int targetPx = getBottomLine();

        if (SKIN_TO_TOP == forceType) {
            targetPx = getTopLine();
        } else if (SKIN_TO_MIDDLE == forceType) {
            targetPx = getMiddlLine();
        } else if (SKIN_TO_BOTTOM == forceType) {
            targetPx = getBottomLine();
        }

        mHandler.removeMessages(MSG_ANIMATE);
        if (mAnimating) {
            mAnimating = false;
            cancelCache();
            mDragStart = false;
        }
        getSkin().setTop(targetPx);

        isScreenIn = true;
    }

    public int getMiddlLine() {
        return mMiddleOffset.get();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    public void screenIn(int forceType) {
        screenIn(forceType, false);
    }

    /**
     * Animates the panel up to the chosen line over a range from that line to the view height, so
     * the loop stops when it reaches the top of that range. Runs only while the panel is off
     * screen unless force is set; before the view has a height, the top is set directly.
     */
    public void screenIn(int forceType, boolean force) {

        if (force || !isScreenIn) {
            int targetPx = getBottomLine();

            if (SKIN_TO_TOP == forceType) {
                targetPx = getTopLine();
            } else if (SKIN_TO_MIDDLE == forceType) {
                targetPx = getMiddlLine();
            } else if (SKIN_TO_BOTTOM == forceType) {
                targetPx = getBottomLine();
            }

            mHandler.removeMessages(MSG_ANIMATE);

            setMoveRange(new AtomicInteger(targetPx), new AtomicInteger(
                    getHeight()));

            if (getHeight() != 0) {
                animationStartTime = SystemClock.uptimeMillis();
                // A skin parked below the view (screenOut) starts inside it, short of the bottom line.
                animationStartPosition = Math.min(getSkin().getTop(), getHeight() - 2);
                animationTargetPosition = targetPx;
                animateOpen(getHeight(), -10);
            } else {
                getSkin().setTop(targetPx);
            }

            isScreenIn = true;
        }

    }

    public ViewGroup getSkin() {
        return skin;
    }

    /**
     * True when the panel top is above the bottom resting line.
     */
    public boolean isOpen() {
        return getBottomLine() > getSkin().getTop();
    }

    public void close(int to) {
        if (!mAnimating && isScreenIn) {
            if (SKIN_TO_TOP == to) {
                prepareTargetLine(getTopLine(), false);
            } else if (SKIN_TO_MIDDLE == to) {
                prepareTargetLine(getMiddlLine(), false);
            } else if (SKIN_TO_BOTTOM == to) {
                prepareTargetLine(getBottomLine(), false);

                if (getSkin().getTop() < mCurrentTopLine.get()) {
                    prepareTargetLine(getBottomLine(), true);
                }
            }

            animationStartTime = SystemClock.uptimeMillis();
            animationStartPosition = getSkin().getTop();
            animationTargetPosition = mCurrentBottomLine.get();
            mAnimatedAcceleration = 1;
            animateClose(getSkin().getTop(), -1000);
        }
    }

    public void open(int to) {
        if (!mAnimating && isScreenIn) {
            if (SKIN_TO_TOP == to) {
                prepareTargetLine(getTopLine(), false);
            } else if (SKIN_TO_MIDDLE == to) {
                prepareTargetLine(getMiddlLine(), false);
            } else if (SKIN_TO_BOTTOM == to) {
                prepareTargetLine(getBottomLine(), false);
            }
            animationStartTime = SystemClock.uptimeMillis();
            animationStartPosition = getSkin().getTop();
            animationTargetPosition = mCurrentTopLine.get();
            mAnimatedAcceleration = -1;
            animateOpen(getSkin().getTop(), -1000);
        }
    }

    /**
     * Resets tracking and starts the frame loop in interpolation mode, which moves from the start
     * position to the target position set by the caller.
     */
    private void animateClose(int position, int velocity) {
        prepareTracking(null);
        useInterPolation = true;
        perform();
    }

    private void animateOpen(int position, int velocity) {
        prepareTracking(null);
        useInterPolation = true;
        perform();
    }

    private long animationStartTime;
    private float animationVelocity;
    private int animationStartPosition;
    private int animationTargetPosition;
    private boolean useInterPolation = false;

    /**
     * The platform decelerate interpolator, 1 - (1 - t)^2 at its default factor, so the panel
     * slows as it nears the target.
     */
    Interpolator loadInterpolator = AnimationUtils.loadInterpolator(getContext(),
            android.R.anim.decelerate_interpolator);

    /**
     * Constant-acceleration step over the time since the last frame. Example: from rest with
     * acceleration 6000, an 8 ms frame moves the panel about 0.19 px and adds 48 to the velocity.
     */
    private void incrementAnimation() {
        long now = SystemClock.uptimeMillis();
        float t = (now - mAnimationLastTime) / 1000.0f; // ms -> modify to s
        float pos = mAnimationPosition; // px
        float v = mAnimatedVelocity; // px/s
        float a = mAnimatedAcceleration; // px/s/s

        mAnimationPosition = pos + (v * t) + (0.5f * a * t * t); // px
        mAnimatedVelocity = v + (a * t); // px/s
        mAnimationLastTime = now; // ms
    }

    /**
     * Position depends only on the time since the start and holds at the target once 300 ms have
     * passed. Example: start 1500, target 100, 150 ms in gives t 0.5, fraction 0.75 and position
     * 450.
     */
    private void incrementAnimationByInterpolation() {
        long now = SystemClock.uptimeMillis();
        final float duration = 300.0f;
        float t = (now - animationStartTime) / duration; // elapsed fraction of the animation
        t = Math.min(1f, t);
        float fraction = loadInterpolator.getInterpolation(t);
        float offset = (animationTargetPosition - animationStartPosition) * fraction;
        mAnimationPosition = animationStartPosition + offset;

    }

    /**
     * Predicts the position 30 ms ahead from the current velocity and acceleration and reports
     * whether it would reach either end of the range.
     */
    private boolean checkAnimationFrame() {
        boolean ret = false;

        float t = 0.03f; // s
        float pos = mAnimationPosition; // px
        float v = mAnimatedVelocity; // px/s
        float a = mAnimatedAcceleration; // px/s/s

        float destAnimationPosition = pos + (v * t) + (0.5f * a * t * t); // px

        boolean gotToBottom = destAnimationPosition >= mCurrentBottomLine.get()
                - 1;
        boolean gotToTop = destAnimationPosition < mCurrentTopLine.get();

        if (gotToBottom || gotToTop) {
            ret = true;
        }

        return ret;
    }

    /**
     * Keeps the panel at its current top across layouts, since a plain layout would undo the
     * offsets applied by moveHandle. While its top is inside the view, the panel keeps the height
     * from onMeasure; example: height 2000, top offset 100 and top 600 give 600 to 2500. A top
     * below the view is clamped to the height, and a GONE panel, as while cached, is not laid out.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int skinTop = 0;
        skinTop = skin.getTop();

        int width = r - l;
        int height = b - t;

        drawerContent.layout(0, 0, width, height);

        if (skin.getVisibility() != View.GONE) {
            skin.layout(0, Math.min(height, skinTop),
                    skin.getMeasuredWidth(),
                    skinTop > 0 ? getHeight() + skinTop - mTopOffset.get()
                            : getHeight() - skinTop - mTopOffset.get());
        }
    }

    /**
     * Content gets exactly this view's size; the panel gets the full width and the height less the
     * top offset, so resting on the top line it reaches the bottom edge. Unspecified modes are
     * rejected because the lines are measured from the height.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthSpecMode == MeasureSpec.UNSPECIFIED
                || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException(
                    "SlidingDrawer cannot have UNSPECIFIED dimensions");
        }

        drawerContent.measure(MeasureSpec.makeMeasureSpec(widthSpecSize,
                MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                heightSpecSize, MeasureSpec.EXACTLY));
        skin.measure(
                MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSpecSize - mTopOffset.get(),
                        MeasureSpec.EXACTLY));

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }

    public void invalidate() {
        super.invalidate();
    }

    /**
     * Moves the panel to an absolute top. The two sentinels snap to the range ends, report
     * completion, restore the live panel and clear mDragStart so the next move begins afresh. Any
     * other position is clamped to the current range, and the first step of a move reports
     * DRAG_START and caches the panel. Example with range 100 to 1500 and top 300: position 50
     * moves by -200 to 100, and position 1800 moves by 1200 to 1500.
     */
    private void moveHandle(int position) {
        final View handle = skin;
        final int top = handle.getTop();

        if (position == EXPANDED_FULL_OPEN) {
            handle.offsetTopAndBottom(mCurrentTopLine.get() - top);
            dispatchDragEvent(InfoDrawerListener.DRAG, null);
            dispatchDragEvent(InfoDrawerListener.DRAG_COMPLETE, "open");
            moveEnd();

            invalidate();
            mDragStart = false;
        } else if (position == COLLAPSED_FULL_CLOSED) {
            handle.offsetTopAndBottom(mCurrentBottomLine.get() - top);
            dispatchDragEvent(InfoDrawerListener.DRAG, null);
            dispatchDragEvent(InfoDrawerListener.DRAG_COMPLETE, "close");

            moveEnd();

            invalidate();
            mDragStart = false;
        } else {
            int deltaY = position - top;

            if (!mDragStart) {
                dispatchDragEvent(InfoDrawerListener.DRAG_START, null);
                prepareContent();
                mDragStart = true;
            }

            if (position < mCurrentTopLine.get()) {
                deltaY = mCurrentTopLine.get() - top;
            } else if (deltaY > mCurrentBottomLine.get() - top) {
                deltaY = mCurrentBottomLine.get() - top;
            }
            handle.offsetTopAndBottom(deltaY);

            if (enableCache) {
                requestLayout();
            }
            dispatchDragEvent(InfoDrawerListener.DRAG, null);
        }
    }

    /**
     * Compares the raw event coordinates with the view's rectangle in window coordinates.
     */
    private boolean isInView(View view, float x, float y) {
        int location[] = getLocationInWindow(view);
        mViewRectInWindow.left = location[0];
        mViewRectInWindow.top = location[1];
        mViewRectInWindow.right = mViewRectInWindow.left + view.getWidth();
        mViewRectInWindow.bottom = mViewRectInWindow.top + view.getHeight();
        return mViewRectInWindow.contains((int) x, (int) y);
    }

    /**
     * Depth-first search for a clickable leaf view, other than the panel itself, whose window
     * rectangle contains the point.
     */
    private boolean hitTestClickableView(View view, float x, float y) {
        if (view != skin) {
            if (view.isClickable() && !(view instanceof ViewGroup)) {
                int location[] = getLocationInWindow(view);
                mViewRectInWindow.left = location[0];
                mViewRectInWindow.top = location[1];
                mViewRectInWindow.right = mViewRectInWindow.left
                        + view.getWidth();
                mViewRectInWindow.bottom = mViewRectInWindow.top
                        + view.getHeight();

                if (mViewRectInWindow.contains((int) x, (int) y))
                    return true;
            }
        }

        if (view instanceof ViewGroup) {
            int size = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < size; i++) {
                if (hitTestClickableView(((ViewGroup) view).getChildAt(i), x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A large top value that parks the panel far below the view when screenOut runs before layout.
     */
    private int deviceHeight = 500000;

    /**
     * Position of the view's top-left corner within its window, returned as x then y.
     */
    public static int[] getLocationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /**
     * Routes animation messages to doAnimation; other message codes are left unhandled.
     */
    private class SlidingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ANIMATE:
                    doAnimation();
                    return true;
            }
            return false;
        }
    }

    /**
     * Depth-first search for the first InfoDrawerScroll under the point; an InfoDrawerScroll that
     * does not contain the point ends its branch without its children being searched.
     */
    private View findScrollView(View view, float x, float y) {

        if (view instanceof InfoDrawerScroll) {
            int location[] = getLocationInWindow(view);
            mViewRectInWindow.left = location[0];
            mViewRectInWindow.top = location[1];
            mViewRectInWindow.right = mViewRectInWindow.left + view.getWidth();
            mViewRectInWindow.bottom = mViewRectInWindow.top + view.getHeight();

            if (mViewRectInWindow.contains((int) x, (int) y))
                return view;
            else
                return null;
        }

        if (view instanceof ViewGroup) {
            int size = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < size; i++) {
                View retView = findScrollView(((ViewGroup) view).getChildAt(i),
                        x, y);

                if (retView != null)
                    return retView;
            }
        }
        return null;
    }

    /**
     * The same search as findScrollView, for an InfoDrawerRecycler.
     */
    private View fIndRecyclerView(View view, float x, float y) {

        if (view instanceof InfoDrawerRecycler) {
            int location[] = getLocationInWindow(view);
            mViewRectInWindow.left = location[0];
            mViewRectInWindow.top = location[1];
            mViewRectInWindow.right = mViewRectInWindow.left + view.getWidth();
            mViewRectInWindow.bottom = mViewRectInWindow.top + view.getHeight();

            if (mViewRectInWindow.contains((int) x, (int) y))
                return view;
            else
                return null;
        }

        if (view instanceof ViewGroup) {
            int size = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < size; i++) {
                View retView = fIndRecyclerView(((ViewGroup) view).getChildAt(i),
                        x, y);

                if (retView != null)
                    return retView;
            }
        }
        return null;
    }


}
