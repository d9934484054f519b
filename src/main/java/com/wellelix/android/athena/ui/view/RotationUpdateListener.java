package com.wellelix.android.athena.ui.view;

import com.b.a.l;

/**
 * Writes rotationAngle without invalidating. The change shows on the next redraw requested
 * elsewhere, such as by SweepUpdateListener.
 */
class RotationUpdateListener implements l.b {

    final CircularProgressView view;

    RotationUpdateListener(CircularProgressView view) {
        this.view = view;
    }

    @Override
    public void a(l animation) {
        float value = (Float) animation.i();
        view.rotationAngle = value;
    }
}
