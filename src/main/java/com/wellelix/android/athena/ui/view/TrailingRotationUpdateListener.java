package com.wellelix.android.athena.ui.view;

import com.b.a.l;

/**
 * Like RotationUpdateListener but for the second half of a step. It requests no redraw itself.
 */
class TrailingRotationUpdateListener implements l.b {

    final CircularProgressView view;

    TrailingRotationUpdateListener(CircularProgressView view) {
        this.view = view;
    }

    @Override
    public void a(l animation) {
        float value = (Float) animation.i();
        view.rotationAngle = value;
    }
}
