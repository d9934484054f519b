/*
 * Drives the collapsing half of a progress step: each animated value becomes the arc's start
 * angle, and the sweep shrinks so the arc's end stays at sweepTotal plus baseAngle; then the view
 * redraws.
 */
package com.wellelix.android.athena.ui.view;

import android.animation.ValueAnimator;

class ArcOffsetUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final CircularProgressView view;
    final float sweepTotal;
    final float baseAngle;

    ArcOffsetUpdateListener(CircularProgressView view, float sweepTotal, float baseAngle) {
        this.view = view;
        this.sweepTotal = sweepTotal;
        this.baseAngle = baseAngle;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.startAngle = (Float) animation.getAnimatedValue();
        view.sweepAngle = sweepTotal - view.startAngle + baseAngle;
        view.invalidate();
    }
}
