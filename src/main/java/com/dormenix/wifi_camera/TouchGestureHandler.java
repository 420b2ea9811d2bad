/*
 * Base for gesture detectors: handleEvent passes each event to onStartEvent until a subclass sets
 * active, then to onActiveEvent, and always reports the event as consumed. reset recycles the
 * stored start and last events and clears active, so a subclass must not use those objects after
 * calling it.
 */
package com.dormenix.wifi_camera;

import android.content.Context;
import android.view.MotionEvent;

public abstract class TouchGestureHandler {
 
    protected Context context;
    protected MotionEvent startEvent;
    protected MotionEvent lastEvent;
    protected boolean active;
     
    public TouchGestureHandler(Context context) {
        this.context = context;
    }
 
    protected void reset() {
        if(startEvent != null) {
            startEvent.recycle();
            startEvent = null;
        }
         
        if(lastEvent != null) {
            lastEvent.recycle();
            lastEvent = null;
        }
         
        active = false;
    }
 
    public boolean handleEvent(MotionEvent event) {
        if(!active) {
            onStartEvent(event);
        } else {
            onActiveEvent(event);
        }
        return true;
    }
 
    protected abstract void onStartEvent(MotionEvent event);
    protected abstract void onActiveEvent(MotionEvent event);
    protected abstract void updateState(MotionEvent event);
}
