// Stand-in for the support library's action bar (android.support.v7.a.a), over android.app.ActionBar.
package android.support.v7.a;

import android.app.ActionBar;

public class a {

    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the title. */
    public void a(boolean show) {
        bar.setDisplayShowTitleEnabled(show);
    }

    /** Shows the up (back) button. */
    public void b(boolean show) {
        bar.setDisplayHomeAsUpEnabled(show);
    }
}
