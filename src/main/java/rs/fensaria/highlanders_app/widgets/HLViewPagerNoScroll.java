/*
 * Both touch callbacks return false without calling the base pager, so its drag handling never
 * runs and touches fall through to the views inside the pages.
 */
package rs.fensaria.highlanders_app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that does not follow swipes: its pages change only through setCurrentItem.
 */
public class HLViewPagerNoScroll extends ViewPager {

    public HLViewPagerNoScroll(Context context) {
        super(context);
    }

    public HLViewPagerNoScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false also tells the parent view that this view did not handle the touch.
        return false;
    }
}
