// Stand-in for the support library's fragment transaction (android.support.v4.app.ag).
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class ag {

    private final v manager;
    private final List<Object[]> adds = new ArrayList<>();

    ag(v manager) {
        this.manager = manager;
    }

    /** Adds a fragment to the container with this id. */
    public ag a(int containerId, o fragment, String tag) {
        // The tag is dropped, unlike the library's, which keeps it.
        adds.add(new Object[] {containerId, fragment});
        return this;
    }

    /** Commits. */
    public void a() {
        for (Object[] add : adds) {
            manager.add((Integer) add[0], (o) add[1]);
        }
        adds.clear();
    }
}
