/*
 * An infinite ValueAnimator sweeps 0 to 360 linearly every 1333 ms and invalidates the parent view
 * on each frame; the parent's redraw calls draw, which reads the animated value as the arc's start
 * angle. The arc spans 270 degrees inside the bounds that updateSizes sets, and the same width and
 * height are reported as the intrinsic size. Colour, stroke, alpha and filter setters change only
 * the arc paint.
 */
package com.wellelix.android.athena.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A spinning arc drawn over a round background, redrawing its host view while it runs.
 */
public class ProgressDrawable extends Drawable implements Animatable {

    /**
     * Invalidated on every animation frame; the drawable never invalidates itself, so it animates
     * only while drawn by this view.
     */
    private final View parent;
    /**
     * Used only to make the default stroke 3 dp; setStrokeWidth later takes raw pixels.
     */
    private final float density;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);
    private int width;
    private int height;
    /**
     * Margin in pixels between the bounds and the outer edge of the arc's stroke.
     */
    private int inset;

    public ProgressDrawable(Context context, View parent) {
        this.parent = parent;
        density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(3 * density);
        arcPaint.setColor(0xFF000000);
        rotation.setDuration(1333);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ProgressDrawable.this.parent.invalidate();
            }
        });
    }

    public void setBackgroundColor(int color) {
        backgroundPaint.setColor(color);
    }

    /** The arc is drawn without an arrow head; only hiding it is asked for. */
    public void showArrow(boolean show) {
    }

    public void setStrokeWidth(float strokeWidth) {
        arcPaint.setStrokeWidth(strokeWidth);
    }

    /** The first colour draws the arc. */
    public void setColorSchemeColors(int... colors) {
        // Needs at least one colour, since an empty call throws ArrayIndexOutOfBoundsException;
        // later colours are ignored.
        arcPaint.setColor(colors[0]);
    }

    /** Sets the size to w x h with the arc inset by the given pixels (plus half the stroke). */
    public void updateSizes(int w, int h, int inset) {
        width = w;
        height = h;
        this.inset = inset;
        // Bounds start at the origin, so draw fills exactly w by h.
        setBounds(0, 0, w, h);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void draw(Canvas canvas) {
        // The background circle fills the whole bounds, beneath the arc.
        RectF box = new RectF(getBounds());
        canvas.drawOval(box, backgroundPaint);
        // Half the stroke is added because a stroke is centred on its path: inset 4 and stroke 6
        // give edge 7, so on 48 by 48 the arc path runs 7 to 41 and the stroke's outer edge sits 4
        // pixels in.
        float edge = inset + arcPaint.getStrokeWidth() / 2;
        box.inset(edge, edge);
        // The start angle follows the animator, so the 270-degree arc turns one full circle per
        // cycle.
        float start = (Float) rotation.getAnimatedValue();
        canvas.drawArc(box, start, 270f, false, arcPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the colour filter affect only the arc; the background circle keeps its own
        // paint.
        arcPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        arcPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the oval are never painted.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        rotation.start();
    }

    @Override
    public void stop() {
        // Cancelling ends the frame updates, so the parent is no longer invalidated.
        rotation.cancel();
    }

    @Override
    public boolean isRunning() {
        return rotation.isRunning();
    }
}
