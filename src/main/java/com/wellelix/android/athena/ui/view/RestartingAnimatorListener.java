package com.wellelix.android.athena.ui.view;

/**
 * Restarts the view's animation loop each time b is called, until c has been called on this
 * instance.
 */
class RestartingAnimatorListener extends com.b.a.b {

    final CircularProgressView view;
    boolean cancelled = false;

    RestartingAnimatorListener(CircularProgressView view) {
        this.view = view;
    }

    @Override
    public void c(com.b.a.a animation) {
        this.cancelled = true;
    }

    @Override
    public void b(com.b.a.a animation) {
        if (cancelled == false) {
            view.restartAnimation();
        }
    }
}
