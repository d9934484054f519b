// Stand-in for the support library's LinearLayoutManager (android.support.v7.widget): rows in one vertical list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
