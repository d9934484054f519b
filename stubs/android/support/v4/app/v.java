// Stand-in for the support library's fragment manager (android.support.v4.app.v): adds fragments to their
// container at once (attach, create, create the view, add it, activity created, start, resume),
// detaches them when the activity is destroyed, and adds new instances of those added by id again
// when the activity is re-created from saved state.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class v {

    private final Activity activity;
    private final List<o> added = new ArrayList<>();
    private final ArrayList<Integer> containerIds = new ArrayList<>();
    private final ArrayList<String> classNames = new ArrayList<>();

    public v(Activity activity) {
        this.activity = activity;
    }

    /** Begins a transaction. */
    public ag a() {
        return new ag(this);
    }

    /** Adds the fragment's view to the container and runs it up to resumed. */
    public void add(ViewGroup container, o fragment) {
        // Runs every lifecycle step at once with a null saved state. The support library's commit
        // runs the steps later, on the main thread.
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
        containerIds.add(containerId);
        classNames.add(fragment.getClass().getName());
        add((ViewGroup) activity.findViewById(containerId), fragment);
    }

    /** Saves the container id and class of each fragment added by id. */
    public void save(Bundle state) {
        state.putIntegerArrayList("v:containers", containerIds);
        state.putStringArrayList("v:fragments", classNames);
    }

    /** Adds a new instance of each saved fragment to its container again. */
    public void restore(Bundle state) {
        ArrayList<Integer> ids = state.getIntegerArrayList("v:containers");
        ArrayList<String> names = state.getStringArrayList("v:fragments");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            try {
                add(ids.get(i), (o) Class.forName(names.get(i)).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to instantiate fragment " + names.get(i), e);
            }
        }
    }

    /** Detaches every fragment (activity destroyed). */
    public void detachAll() {
        // Only onDetach runs. The support library first pauses, stops and destroys each fragment
        // and its view.
        for (o fragment : added) {
            fragment.p();
        }
        added.clear();
    }
}
