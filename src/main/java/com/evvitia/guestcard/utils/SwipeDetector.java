/*
 * Attaches itself as the touch listener of a view and compares the down and up positions of a
 * touch. It reports one of four directions when the dominant axis moves more than MIN_DISTANCE
 * pixels.
 */
package com.evvitia.guestcard.utils;

import android.view.MotionEvent;
import android.view.View;

/**
 * Riconosce lo swipe su una view e ne comunica la direzione.
 */
public class SwipeDetector implements View.OnTouchListener {

    public enum SwipeTypeEnum {
        RIGHT_TO_LEFT, LEFT_TO_RIGHT, TOP_TO_BOTTOM, BOTTOM_TO_TOP
    }

    public interface onSwipeEvent {
        void SwipeEventDetected(View v, SwipeTypeEnum SwipeType);
    }

    // distanza minima in pixel perché il movimento sia uno swipe
    private static final int MIN_DISTANCE = 100;
    private float downX, downY;
    private onSwipeEvent swipeEventListener;

    /**
     * Registering here replaces any touch listener the view already had.
     */
    public SwipeDetector(View v) {
        v.setOnTouchListener(this);
    }

    public SwipeDetector setOnSwipeListener(onSwipeEvent listener) {
        swipeEventListener = listener;
        return this;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The down event must be consumed, or the view will not receive the matching up event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && swipeEventListener != null) {
            float deltaX = event.getX() - downX;
            float deltaY = event.getY() - downY;
            // For example, dx 150 and dy 40 gives LEFT_TO_RIGHT, while dx 80 gives nothing. Equal
            // deltas match neither branch.
            if (Math.abs(deltaX) > Math.abs(deltaY) && Math.abs(deltaX) > MIN_DISTANCE) {
                swipeEventListener.SwipeEventDetected(v, deltaX > 0 ? SwipeTypeEnum.LEFT_TO_RIGHT : SwipeTypeEnum.RIGHT_TO_LEFT);
                return true;
            }
            if (Math.abs(deltaY) > Math.abs(deltaX) && Math.abs(deltaY) > MIN_DISTANCE) {
                swipeEventListener.SwipeEventDetected(v, deltaY > 0 ? SwipeTypeEnum.TOP_TO_BOTTOM : SwipeTypeEnum.BOTTOM_TO_TOP);
                return true;
            }
        }
        // Move events, short or diagonal-equal gestures, and any touch with no listener fall
        // through here unconsumed.
        return false;
    }
}
