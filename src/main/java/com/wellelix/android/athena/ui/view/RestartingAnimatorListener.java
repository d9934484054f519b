package com.wellelix.android.athena.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Restarts the view's animation loop each time the animation ends, until it has been cancelled on this
 * instance.
 */
class RestartingAnimatorListener extends AnimatorListenerAdapter {

    final CircularProgressView view;
    boolean cancelled = false;

    RestartingAnimatorListener(CircularProgressView view) {
        this.view = view;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        this.cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (cancelled == false) {
            view.restartAnimation();
        }
    }
}
