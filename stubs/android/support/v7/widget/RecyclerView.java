// Stand-in for the support library's RecyclerView (android.support.v7.widget.RecyclerView, adapter .a, holder .v):
// a scrolling vertical list that binds every row of its adapter again on each change.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class RecyclerView extends ScrollView {

    private final LinearLayout rows;
    private a<?> adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    /**
     * The manager is ignored, and rows always form one vertical list.
     */
    public void setLayoutManager(LinearLayoutManager layout) {
    }

    public void setAdapter(a<?> adapter) {
        this.adapter = adapter;
        adapter.list = this;
        fill(adapter);
    }

    private <VH extends v> void fill(a<VH> from) {
        if (from != adapter) {
            return;
        }
        rows.removeAllViews();
        for (int i = 0; i < from.a(); i++) {
            // A new holder for every row, always with view type 0. RecyclerView recycles holders
            // and binds only visible rows.
            VH holder = from.a(rows, 0);
            from.a(holder, i);
            rows.addView(holder.itemView);
        }
    }

    /** The adapter. */
    public abstract static class a<VH extends v> {
        RecyclerView list;

        public abstract VH a(ViewGroup parent, int viewType);

        public abstract void a(VH holder, int position);

        public abstract int a();

        /** Data changed: the rows are bound again. */
        public final void c() {
            if (list != null) {
                list.fill(this);
            }
        }
    }

    /** The view holder. */
    public abstract static class v {
        public final View itemView;

        public v(View itemView) {
            this.itemView = itemView;
        }
    }
}
