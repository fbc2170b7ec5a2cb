package com.bririzo.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns touch events into scale callbacks for three gestures: a multi-pointer pinch, a
 * double-tap-then-drag (quick scale) and a drag with the primary stylus button held. The last two
 * are "anchored" at a fixed focal point.
 */
public class CustomScaleGesture {

    private static final float SCALE_FACTOR = .5f;
    private static final long TOUCH_STABILIZE_TIME = 128;
    private static final int ANCHORED_SCALE_MODE_NONE = 0;
    private static final int ANCHORED_SCALE_MODE_DOUBLE_TAP = 1;
    private static final int ANCHORED_SCALE_MODE_STYLUS = 2;

    private final String TAG = "CustomScaleGesture";
    private final Context mContext;
    private final OnScaleGestureListener mListener;

    private float mFocusX;
    private float mFocusY;
    private boolean mQuickScaleEnabled;

    private float mCurrSpanX;
    private float mCurrSpanY;
    private float mPrevSpanX;
    private float mPrevSpanY;
    private float mCurrSpan;
    private float mPrevSpan;
    private float mInitialSpan;
    private float mAnchoredScaleStartX;
    private float mAnchoredScaleStartY;
    private long mCurrTime;
    private long mPrevTime;
    private boolean mInProgress;

    private int mSpanSlop;
    private int mMinSpan;

    private final Handler mHandler;
    private boolean mStylusScaleEnabled;
    private int mAnchoredScaleMode = ANCHORED_SCALE_MODE_NONE;
    private boolean mEventBeforeOrAboveStartingGestureEvent;
    private GestureDetector mGestureDetector;

    public interface OnScaleGestureListener {


        boolean onScale( CustomScaleGesture detector);

        boolean onScaleBegin( CustomScaleGesture detector);

        void onScaleEnd( CustomScaleGesture detector);
    }

    public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {

        @Override
        public boolean onScale( CustomScaleGesture detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin( CustomScaleGesture detector) {
            return true;
        }

        @Override
        public void onScaleEnd( CustomScaleGesture detector) {
            // Intentionally empty
        }
    }

    public CustomScaleGesture(Context context, OnScaleGestureListener listener) {
        this(context, listener, null);
    }

    public CustomScaleGesture(Context context, OnScaleGestureListener listener, Handler handler) {
        mContext = context;
        mListener = listener;

        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        // A scale only starts once the span has moved more than this from its initial value, which
        // is twice the platform touch slop.
        mSpanSlop = viewConfiguration.getScaledTouchSlop() * 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mMinSpan = viewConfiguration.getScaledMinimumScalingSpan();
        }else {
            Resources resources = Resources.getSystem();
            // Below Q the minimum span is read from the framework dimen by name, because the
            // ViewConfiguration getter does not exist there.
            int resourceId = resources.getIdentifier("config_minScalingSpan", "dimen", "android");
            mMinSpan = context.getResources().getDimensionPixelSize(resourceId);
            Log.d(TAG, "SDK_INT < Q ,get mMinSpan = " + mMinSpan);
        }
        // May be null. It is passed straight to the GestureDetector used for quick scale.
        mHandler = handler;

        final int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
        if (targetSdkVersion > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Quick scale is enabled by default after JB_MR2
            setQuickScaleEnabled(true);
        }
        if (targetSdkVersion > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Stylus scale gestures are enabled by default after LMP_MR1.
            setStylusScaleEnabled(true);
        }
    }

    private boolean inAnchoredScaleMode() {
        return mAnchoredScaleMode != ANCHORED_SCALE_MODE_NONE;
    }

    /**
     * Feed every event of the stream, starting with ACTION_DOWN. Always returns true.
     */
    public boolean onTouchEvent( MotionEvent event) {
        mCurrTime = event.getEventTime();

        final int action = event.getActionMasked();

        // The gesture detector runs first so that a double tap ending on this event already puts
        // this event into anchored mode.
        if (mQuickScaleEnabled) {
            // mGestureDetector is non-null here, because setQuickScaleEnabled(true) creates it
            // before the flag can be true.
            mGestureDetector.onTouchEvent(event);
        }

        final int count = event.getPointerCount();
        final boolean isStylusButtonDown =
                (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;

        // Releasing the stylus button ends a stylus scale just like ACTION_UP, even though
        // pointers stay down.
        final boolean anchoredScaleCancelled =
                mAnchoredScaleMode == ANCHORED_SCALE_MODE_STYLUS && !isStylusButtonDown;
        final boolean streamComplete = action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL || anchoredScaleCancelled;

        if (action == MotionEvent.ACTION_DOWN || streamComplete) {
            // Reset any scale in progress with the listener.
            // If it's an ACTION_DOWN we're beginning a new event stream.
            if (mInProgress) {
                mListener.onScaleEnd(this);
                mInProgress = false;
                mInitialSpan = 0;
                mAnchoredScaleMode = ANCHORED_SCALE_MODE_NONE;
            } else if (inAnchoredScaleMode() && streamComplete) {
                mInProgress = false;
                mInitialSpan = 0;
                mAnchoredScaleMode = ANCHORED_SCALE_MODE_NONE;
            }
            // UP, CANCEL and stylus release end the stream, so no span or focus is computed for
            // them.
            if (streamComplete) {
                return true;
            }
        }

        // Pressing the stylus button while idle anchors the scale at the current pointer position,
        // starting from a span of 0.
        if (!mInProgress && mStylusScaleEnabled && !inAnchoredScaleMode()
                && !streamComplete && isStylusButtonDown) {
            mAnchoredScaleStartX = event.getX();
            mAnchoredScaleStartY = event.getY();
            mAnchoredScaleMode = ANCHORED_SCALE_MODE_STYLUS;
            mInitialSpan = 0;
        }

        // When the pointer set changes, the spans are re-based below so that the jump in focus and
        // span is not reported as scaling.
        final boolean configChange = action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN
                || anchoredScaleCancelled;

        final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
        // On ACTION_POINTER_UP the lifting pointer is still in the event, so it is skipped and the
        // divisor is count - 1. With 3 pointers and one lifting, the other 2 are averaged. div is
        // never 0, because POINTER_UP implies at least 2 pointers.
        final int skipIndex = pointerUp ? event.getActionIndex() : -1;

        // Determine focal point
        float sumX = 0, sumY = 0;
        final int div = pointerUp ? count - 1 : count;
        final float focusX;
        final float focusY;
        // In anchored mode only the single dragging pointer matters.
        if (inAnchoredScaleMode()) {
            // In anchored scale mode, the focal pt is always where the double tap
            // or button down action occurred.
            focusX = mAnchoredScaleStartX;
            focusY = mAnchoredScaleStartY;

            // Remember whether the current event is above the point where the gesture started.
            if (event.getY() < focusY) {
                mEventBeforeOrAboveStartingGestureEvent = true;
            } else {
                mEventBeforeOrAboveStartingGestureEvent = false;
            }
        } else {
            for (int i = 0; i < count; i++) {
                if (skipIndex == i) continue;
                sumX += event.getX(i);
                sumY += event.getY(i);
            }
            focusX = sumX / div;
            focusY = sumY / div;
        }

        // Determine average deviation from focal point
        float devSumX = 0, devSumY = 0;
        for (int i = 0; i < count; i++) {
            if (skipIndex == i) continue;
            devSumX += Math.abs(event.getX(i) - focusX);
            devSumY += Math.abs(event.getY(i) - focusY);
        }
        // The span is twice the mean absolute deviation. Two fingers at x=100 and x=300 give focus
        // 200, mean deviation 100 and spanX 200, which is their distance.
        final float devX = devSumX / div * 2;
        final float devY = devSumY / div * 2;
        final float spanX = devX;
        final float spanY = devY;

        final float spanSqrt;
        // In anchored scale mode only the vertical span is used.
        if (inAnchoredScaleMode()) {
            // One finger at y=400 with an anchor at y=500 gives a span of 200. A vertical drag
            // alone drives the scale.
            spanSqrt = spanY;
        } else {
            spanSqrt = (float) Math.hypot(spanX, spanY);
        }

        // This lets a pinch resume right after a pointer change without passing the slop again.
        final boolean wasInProgress = mInProgress;
        mFocusX = focusX;
        mFocusY = focusY;
        if (!inAnchoredScaleMode() && mInProgress && (spanSqrt < mMinSpan || configChange)) {
            // 缩小到最小值，或者手势发生变化
            mListener.onScaleEnd(this);
            mInProgress = false;
            // A later restart is measured against the span at which this pinch ended.
            mInitialSpan = spanSqrt;
        }

        if (configChange) {
            // 根据当前的value，对前一个value进行赋值
            mCurrSpanX = mPrevSpanX = spanX;
            mCurrSpanY = mPrevSpanY = spanY;
            // Previous equals current here, so the first scale factor after a pointer change is 1.
            mCurrSpan = mPrevSpan = mInitialSpan = spanSqrt;
        }

        // An anchored drag starts from a span near 0, so it only needs to pass the slop, not the
        // minimum span.
        final int minSpan = inAnchoredScaleMode() ? mSpanSlop : mMinSpan;
        if (!mInProgress && spanSqrt >= minSpan &&
                (wasInProgress || Math.abs(spanSqrt - mInitialSpan) > mSpanSlop)) {
            mCurrSpanX = mPrevSpanX = spanX;
            mCurrSpanY = mPrevSpanY = spanY;
            mCurrSpan = mPrevSpan = spanSqrt;
            mPrevTime = mCurrTime;
            // If onScaleBegin returns false, no scale starts, and the check repeats on later
            // events.
            mInProgress = mListener.onScaleBegin(this);
        }

        if (action == MotionEvent.ACTION_MOVE) {
            mCurrSpanX = spanX;
            mCurrSpanY = spanY;
            mCurrSpan = spanSqrt;

            boolean updatePrev = true;

            if (mInProgress) {
                // If the listener returns false, the previous span and time are kept, so the next
                // factor covers all change since the last accepted event.
                updatePrev = mListener.onScale(this);
            }

            if (updatePrev) {
                mPrevSpanX = mCurrSpanX;
                mPrevSpanY = mCurrSpanY;
                mPrevSpan = mCurrSpan;
                mPrevTime = mCurrTime;
            }
        }

        return true;
    }

    /**
     * The detector is created once, on first enable. Disabling keeps it but stops feeding it
     * events.
     */
    public void setQuickScaleEnabled(boolean scales) {
        mQuickScaleEnabled = scales;
        if (mQuickScaleEnabled && mGestureDetector == null) {
            GestureDetector.SimpleOnGestureListener gestureListener =
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap( MotionEvent e) {
                            // Double tap: start watching for a swipe
                            mAnchoredScaleStartX = e.getX();
                            mAnchoredScaleStartY = e.getY();
                            // This takes effect on the following events of the same stream and is
                            // cleared when the stream completes.
                            mAnchoredScaleMode = ANCHORED_SCALE_MODE_DOUBLE_TAP;
                            return true;
                        }
                    };
            mGestureDetector = new GestureDetector(mContext, gestureListener, mHandler);
        }
    }

    public boolean isQuickScaleEnabled() {
        return mQuickScaleEnabled;
    }

    public void setStylusScaleEnabled(boolean scales) {
        mStylusScaleEnabled = scales;
    }

    public boolean isStylusScaleEnabled() {
        return mStylusScaleEnabled;
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    public float getFocusX() {
        return mFocusX;
    }

    public float getFocusY() {
        return mFocusY;
    }

    public float getCurrentSpan() {
        return mCurrSpan;
    }

    public float getCurrentSpanX() {
        return mCurrSpanX;
    }

    public float getCurrentSpanY() {
        return mCurrSpanY;
    }

    public float getPreviousSpan() {
        return mPrevSpan;
    }

    public float getPreviousSpanX() {
        return mPrevSpanX;
    }

    public float getPreviousSpanY() {
        return mPrevSpanY;
    }

    /**
     * Returns a scaling factor relative to the previous scale event. Scaling factors
     * greater than 1.0 indicate scaling up (zooming in); scaling factors less than 1.0
     * indicate scaling down (zooming out).
     * <p>
     * If a scale event follows another scale event with no change in the distance
     * between the fingers, the scale factor will be 1.0.
     * <p>
     * If scaling has not started, its scale factor will be 1.0.
     */
    public float getScaleFactor() {
        if (inAnchoredScaleMode()) {
            // Drag is moving up; the further away from the gesture
            // start, the smaller the span should be, the closer,
            // the larger the span, and therefore the larger the scale
            final boolean scaleUp =
                    (mEventBeforeOrAboveStartingGestureEvent && (mCurrSpan < mPrevSpan)) ||
                            (!mEventBeforeOrAboveStartingGestureEvent && (mCurrSpan > mPrevSpan));
            // The relative span change is halved. With prev 200 and curr 220, |1 - 1.1| * 0.5 =
            // 0.05, giving a factor of 1.05 or 0.95. Above the anchor a shrinking span scales up,
            // and below it a growing span does, so dragging downward zooms in.
            final float spanDiff = Math.abs(1 - (mCurrSpan / mPrevSpan)) * SCALE_FACTOR;
            // A previous span at or below the slop, including 0 at the anchor itself, yields 1
            // instead of a ratio against a near-zero divisor.
            return mPrevSpan <= mSpanSlop ? 1 : scaleUp ? (1 + spanDiff) : (1 - spanDiff);
        }
        // Returns 1 before any span is recorded, avoiding division by 0.
        return mPrevSpan > 0 ? mCurrSpan / mPrevSpan : 1;
    }

    /**
     * Return the time difference between the current event and the previous accepted event.
     *
     * @return Time difference in milliseconds.
     */
    public long getTimeDelta() {
        // mPrevTime only advances on scale begin and on moves whose update is accepted.
        return mCurrTime - mPrevTime;
    }

    /**
     * Return the event time of the current event being processed.
     *
     * @return Current event time in milliseconds.
     */
    public long getEventTime() {
        return mCurrTime;
    }
}
