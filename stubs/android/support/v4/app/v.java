// Stand-in for the support library's fragment manager (android.support.v4.app.v): adds fragments to their
// container at once (attach, create, create the view, add it, activity created, start, resume) and
// detaches them when the activity is destroyed.
package android.support.v4.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class v {

    private final Activity activity;
    private final List<o> added = new ArrayList<>();

    public v(Activity activity) {
        this.activity = activity;
    }

    /** Begins a transaction. */
    public ag a() {
        return new ag(this);
    }

    /** Adds the fragment's view to the container and runs it up to resumed. */
    public void add(ViewGroup container, o fragment) {
        fragment.activity = activity;
        added.add(fragment);
        fragment.a((android.content.Context) activity);
        fragment.d(null);
        View view = fragment.a(activity.getLayoutInflater(), container, null);
        fragment.view = view;
        if (view != null) {
            container.addView(view);
        }
        fragment.e(null);
        fragment.onStart();
        fragment.m();
    }

    void add(int containerId, o fragment) {
        add((ViewGroup) activity.findViewById(containerId), fragment);
    }

    /** Detaches every fragment (activity destroyed). */
    public void detachAll() {
        for (o fragment : added) {
            fragment.p();
        }
        added.clear();
    }
}
