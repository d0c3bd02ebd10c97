/*
 * Passes every touch on its view to a GestureDetector whose onFling decides whether the motion was
 * a right swipe. A swipe counts when it travels more horizontally than vertically, covers over 100
 * px to the right, and moves faster than 100 px/s sideways. The base onSwipeRight does nothing.
 */
package com.drabelio.ONEBTRemote;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Recognises a horizontal fling on the view it is set on and calls onSwipeRight for one to the
 * right. A screen overrides onSwipeRight to act on it.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event keeps the detector fed with the rest of the gesture;
                // without it, onFling would never fire.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float distanceX = e2.getX() - e1.getX();
                if (Math.abs(distanceX) > Math.abs(e2.getY() - e1.getY())
                        && distanceX > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    onSwipeRight();
                    return true;
                }
                // Left, vertical, short or slow flings return false, leaving the event unconsumed.
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning the detector's result tells the view whether the event was consumed.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }
}
