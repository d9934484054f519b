package com.wellelix.android.athena.ui.view;

import com.b.a.l;

/**
 * Writes sweepAngle and requests a redraw, so every new value is drawn.
 */
class SweepUpdateListener implements l.b {

    final CircularProgressView view;

    SweepUpdateListener(CircularProgressView view) {
        this.view = view;
    }

    @Override
    public void a(l animation) {
        view.sweepAngle = (Float) animation.i();
        view.invalidate();
    }
}
