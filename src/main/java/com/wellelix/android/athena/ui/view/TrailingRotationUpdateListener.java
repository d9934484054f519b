/*
 * Copies the collapsing half's rotation, which continues from half a step's turn to a full one,
 * into rotationAngle; ArcOffsetUpdateListener triggers the redraws.
 */
package com.wellelix.android.athena.ui.view;

import android.animation.ValueAnimator;

class TrailingRotationUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final CircularProgressView view;

    TrailingRotationUpdateListener(CircularProgressView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        view.rotationAngle = value;
    }
}
