/*
 * A ViewPager whose swipe paging starts out disabled: while pagingEnabled is false it reports no
 * horizontal scrolling and consumes no touch or intercept events, so pages change only through
 * code until setPagingEnabled(true) is called.
 */
package ua.priverio.incubator;

import android.support.v4.view.ViewPager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DeactivatedViewPager extends ViewPager {

    private boolean pagingEnabled;

    public DeactivatedViewPager(Context context) {
        super(context);
        this.pagingEnabled = false;
    }

    public DeactivatedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = false;

    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Short-circuiting keeps the event away from ViewPager's own drag handling while paging is
        // off.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean state) {
        this.pagingEnabled = state;
    }

}
