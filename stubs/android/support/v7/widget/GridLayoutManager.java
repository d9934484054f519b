// Stand-in for the support library's GridLayoutManager (android.support.v7.widget); the stand-in RecyclerView lays rows out in one column.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        // spanCount is ignored, so rows stay in one column.
        super(context);
    }
}
