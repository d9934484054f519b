// Stand-in for the support library's fragment pager adapter (android.support.v4.app.ad).
package android.support.v4.app;

public abstract class ad {

    /** The fragment manager that adds the pages. */
    public final v manager;

    public ad(v manager) {
        this.manager = manager;
    }

    /** The page at this position. */
    public abstract o a(int position);

    /** The number of pages. */
    public abstract int b();

    /** The page title. */
    public abstract CharSequence c(int position);
}
