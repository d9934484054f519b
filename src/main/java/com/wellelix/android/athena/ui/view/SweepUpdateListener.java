/*
 * Copies the expanding sweep value into CircularProgressView.sweepAngle and invalidates, so the
 * arc redraws with the rotation set by its paired listener.
 */
package com.wellelix.android.athena.ui.view;

import android.animation.ValueAnimator;

class SweepUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final CircularProgressView view;

    SweepUpdateListener(CircularProgressView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.sweepAngle = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
