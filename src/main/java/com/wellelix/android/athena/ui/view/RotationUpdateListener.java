/*
 * Copies a rotation animator's value into CircularProgressView.rotationAngle without invalidating;
 * the sweep animator running alongside it triggers each redraw.
 */
package com.wellelix.android.athena.ui.view;

import android.animation.ValueAnimator;

class RotationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final CircularProgressView view;

    RotationUpdateListener(CircularProgressView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        view.rotationAngle = value;
    }
}
