// Stand-in for the support library's ViewPager (android.support.v4.view.ViewPager): holds every page of
// its fragment adapter and shows the current one; pages change through setCurrentItem (tabs).
package android.support.v4.view;

import android.content.Context;
import android.support.v4.app.ad;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ViewPager extends FrameLayout {

    private ad adapter;
    private int current;

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** All pages are kept, whatever the limit. */
    public void setOffscreenPageLimit(int limit) {
    }

    public void setAdapter(ad adapter) {
        this.adapter = adapter;
        removeAllViews();
        for (int i = 0; i < adapter.b(); i++) {
            adapter.manager.add(this, adapter.a(i));
        }
        setCurrentItem(current);
    }

    public ad getAdapter() {
        return adapter;
    }

    public void setCurrentItem(int item) {
        // The item is not clamped, so one outside 0..count-1 hides every page. ViewPager clamps it
        // into range.
        current = item;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == item ? View.VISIBLE : View.GONE);
        }
    }

    public int getCurrentItem() {
        return current;
    }
}
