/*
 * Feeds each touch event to a GestureDetector and reports a fling as a swipe only when it is more
 * horizontal than vertical, at least 100 pixels long and at least 100 pixels per second fast. The
 * subclass supplies what each direction does.
 */
package com.brametra.forthcalc.support;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns horizontal flings into onSwipeRight and onSwipeLeft.
 */
public abstract class OnSwipeTouchListener implements View.OnTouchListener {
  private static final int SWIPE_DISTANCE = 100;
  private static final int SWIPE_VELOCITY = 100;
  private final GestureDetector gestureDetector;

  public OnSwipeTouchListener(Context context) {
    gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // Returning false for the down event makes onTouch return false for it, so the view's own
        // touch handling still gets that event.
        return false;
      }

      @Override
      public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        if (start == null) {
          return false;
        }
        float dx = end.getX() - start.getX();
        float dy = end.getY() - start.getY();
        if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < SWIPE_DISTANCE
            || Math.abs(velocityX) < SWIPE_VELOCITY) {
          return false;
        }
        // With dx 150, dy 40 and velocityX 800, every check passes, and a positive dx calls
        // onSwipeRight.
        if (dx > 0) {
          onSwipeRight();
        } else {
          onSwipeLeft();
        }
        return true;
      }
    });
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    return gestureDetector.onTouchEvent(event);
  }

  public abstract void onSwipeRight();

  public abstract void onSwipeLeft();
}
