/*
 * A ListView that intercepts a touch gesture only when its own interception agrees and the scroll
 * is mostly vertical, leaving other drags to its children.
 */
package com.garnetro.smartaligner.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;

public class CustomListView extends ListView {

    private GestureDetector gestureDetector;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode())
            gestureDetector = new GestureDetector(context, new ScrollDirectionListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }

    class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // For example, with distanceX at 10, distanceY must exceed 25, so 30 passes and 20
            // does not.
            return Math.abs(distanceY) > Math.abs(distanceX) * 2.5;
        }
    }
}
