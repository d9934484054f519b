// Stand-in for the support library's toolbar activity base (android.support.v7.a.m), over android.app.Activity.
package android.support.v7.a;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.v;
import android.support.v7.widget.Toolbar;

public class m extends Activity {

    private final v fragments = new v(this);

    /** Sets the toolbar as the action bar. */
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The action bar. */
    public a g() {
        // Never null, even with no action bar, in which case calls on it throw
        // NullPointerException. The library returns null then.
        return new a(getActionBar());
    }

    /** The fragment manager; usable from the constructor on. */
    public v f() {
        return fragments;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fragments.restore(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fragments.save(outState);
    }

    @Override
    protected void onDestroy() {
        fragments.detachAll();
        super.onDestroy();
    }
}
