/*
 * ScrollView that logs to the SCROLLING tag when its last child's top or bottom edge is reached
 * during scrolling, and logs every overscroll. Scrolling itself is left entirely to ScrollView.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

public class BetterScrollView extends ScrollView {

    public BetterScrollView(Context context) {
        super(context);
    }


    public BetterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public BetterScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public BetterScrollView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Uses the last child, so at least one child must be present. With child top 0, bottom
        // 2000, view height 800 and scrollY 1200, diff is 2000 − (800 + 1200 + 0) = 0, which
        // counts as the bottom.
        View view = (View) getChildAt(getChildCount() - 1);
        int diff = (view.getBottom() - (getHeight() + getScrollY() + view.getTop()));
        if (view.getTop() == t) {
            Log.d("SCROLLING", "MyScrollView: Top has been reached");
        }

        if (diff <= 0) {
            Log.d("SCROLLING","MyScrollView: Bottom has been reached");
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        Log.d("SCROLLING","OverScrolling " + scrollX + " " +scrollY+" "+clampedX + " "+clampedY);
    }
}
