/*
 * Tracks the average position of all pointers in a touch gesture and reports how far it has moved
 * from a stored start event, through GestureListener callbacks. Before the gesture is active,
 * onStartEvent copies the ACTION_DOWN event as startEvent, and on the first move it lets onBegin
 * set active. While active, each move recomputes delta and calls onMove. A true result replaces
 * startEvent with the current event, so deltas become per-step instead of accumulating. Up or
 * cancel calls onEnd, then reset.
 */
package com.dormenix.wifi_camera;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

public class TwoFingerGestureDetector extends TouchGestureHandler {

    /**
     * Default listener: onBegin accepts every gesture, and onMove returns false so startEvent is
     * kept and getDeltaX/getDeltaY report the total movement since the first event.
     */
    public static class SimpleGestureListener implements
            TwoFingerGestureDetector.GestureListener {

        @Override
        public boolean onBegin(TwoFingerGestureDetector detector) {
            return true;
        }

        @Override
        public boolean onMove(TwoFingerGestureDetector detector) {
            return false;
        }

        @Override
        public void onEnd(TwoFingerGestureDetector detector) {
        }
    }

    public static interface GestureListener {

        public boolean onBegin(TwoFingerGestureDetector detector);

        public boolean onMove(TwoFingerGestureDetector detector);

        public void onEnd(TwoFingerGestureDetector detector);
    }

    private PointF currFocus;
    private PointF delta = new PointF();
    private GestureListener listener;

    private PointF prevFocus;

    private PointF initialPoint = new PointF();

    public TwoFingerGestureDetector(Context context, GestureListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Averages every pointer's coordinates; for pointers at (10, 20) and (30, 40) it returns (20,
     * 30).
     */
    private PointF averageTouch(MotionEvent e) {
        int pointers = e.getPointerCount();
        float X = 0;
        float Y = 0;
        for (int i = 0; i < pointers; i++) {
            X += e.getX(i);
            Y += e.getY(i);
        }
        return new PointF(X / pointers, Y / pointers);
    }

    public float getDeltaX() {
        return delta.x;
    }

    public float getDeltaY() {
        return delta.y;
    }

    @Override
    protected void onActiveEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                updateState(event);
                if (listener.onMove(this)) {
                    // The old copy is recycled before taking a new one, since the copy made by
                    // MotionEvent.obtain belongs to this detector.
                    startEvent.recycle();
                    startEvent = MotionEvent.obtain(event);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                listener.onEnd(this);
                reset();
                break;
            }
        }
    }

    @Override
    protected void updateState(MotionEvent event) {
        MotionEvent start = this.startEvent;
        prevFocus = averageTouch(start);
        currFocus = averageTouch(event);
        // When a finger lands or lifts the average jumps, so the delta is forced to zero: a start
        // finger at (100, 100) plus a new one at (300, 100) moves the average to (200, 100) and
        // would otherwise report a spurious 100.
        boolean pointsChanged = start.getPointerCount() != event
                .getPointerCount();
        delta.x = pointsChanged ? 0 : currFocus.x - prevFocus.x;
        delta.y = pointsChanged ? 0 : currFocus.y - prevFocus.y;
    }

    @Override
    protected void onStartEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                reset();
                this.startEvent = MotionEvent.obtain(event);

                updateState(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                this.active = this.listener.onBegin(this);
                break;
            }
        }
    }
}
