/*
 * Shows an image centred in a square FrameLayout, with a ProgressDrawable ring held by a second,
 * initially hidden ImageView behind it. The constructor reads optional styled attributes for
 * stroke width, color, image padding, image source and inset, and falls back to built-in values
 * when there are none. onMeasure sizes the square from the larger side of the measured image and
 * passes that size and the inset to the drawable. showProgress and hideProgress toggle the ring's
 * visibility and start or stop the drawable.
 */
package com.wellelix.android.athena.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.wellelix.android.athena.AppResources;

public class ProgressRoundedImageView extends FrameLayout {

    private ProgressDrawable progressDrawable;

    private ImageView progressView;

    private float density;

    private ImageView imageView;

    /**
     * Inset in pixels passed to ProgressDrawable.updateSizes; it is 2 unless the
     * progressInsetOffset attribute or the setter changes it.
     */
    private int progressInsetOffset = 2;
    /**
     * shows progress of the drawable
     */
    public void showProgress() {
        // The view is made visible before the drawable starts; in hideProgress the drawable stops
        // before the view is hidden.
        progressView.setVisibility(View.VISIBLE);
        progressDrawable.start();
        invalidate();
    }

    /**
     * Hides progress of the drawable
     */
    public void hideProgress() {
        progressDrawable.stop();
        progressView.setVisibility(View.GONE);
        invalidate();
    }

    public ProgressRoundedImageView(Context context) {
        this(context, null);
    }

    public ProgressRoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        // Stays null when the view is created without attributes, and every attribute read below
        // checks for that.
        TypedArray attrsArray = null;
        if (attrs != null) {
            attrsArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.ProgressRoundedImageView, 0, 0);
        }
        progressDrawable=new ProgressDrawable(context, this);
        progressDrawable.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        progressDrawable.setAlpha(255);
        progressDrawable.showArrow(false);
        if (attrsArray != null && attrsArray.hasValue(AppResources.Styleable.ProgressRoundedImageView_progressStrokeWidth)) {
            // The attribute value is already in pixels, whereas setStrokeWidth multiplies its
            // argument by the density.
            progressDrawable.setStrokeWidth((float) attrsArray.getDimensionPixelSize(AppResources.Styleable.ProgressRoundedImageView_progressStrokeWidth, 1));
        }
        if (attrsArray != null && attrsArray.hasValue(AppResources.Styleable.ProgressRoundedImageView_progressColor)) {
            progressDrawable.setColorSchemeColors(new int[]{attrsArray.getColor(AppResources.Styleable.ProgressRoundedImageView_progressColor, Color.BLACK)});
        }

        progressView = new ImageView(context);
        progressView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
        progressView.setBackgroundColor(Color.TRANSPARENT);
        progressView.setImageDrawable(progressDrawable);
        progressView.setVisibility(View.GONE);
        // Added before imageView, so FrameLayout draws the image on top of the ring.
        addView(progressView);
        imageView = new ImageView(context);

        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        params.gravity=Gravity.CENTER;
        // The default padding of 16 is in raw pixels, not dp.
        int padding=16;
        if(attrsArray!=null){
            padding = attrsArray.getDimensionPixelSize(AppResources.Styleable.ProgressRoundedImageView_imgPadding, 16);
        }
        imageView.setLayoutParams(params);
        imageView.setPadding(padding, padding, padding, padding);
        if (attrsArray != null && attrsArray.hasValue(AppResources.Styleable.ProgressRoundedImageView_imgSrc)) {
            imageView.setImageDrawable(getResources().getDrawable(attrsArray.getResourceId(AppResources.Styleable.ProgressRoundedImageView_imgSrc,0)));
        }
        addView(imageView);
        // The TypedArray is recycled only after its last read, and only when one was obtained.
        if (attrsArray != null) {
            progressInsetOffset = (int) attrsArray.getDimensionPixelSize(AppResources.Styleable.ProgressRoundedImageView_progressInsetOffset,progressInsetOffset);
            attrsArray.recycle();
        }
    }

    public Drawable getDrawable() {
        return imageView.getDrawable();
    }

    public void setImageDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        // The argument is scaled by the display density; requestLayout reruns onMeasure, which
        // resizes the drawable.
        progressDrawable.setStrokeWidth(strokeWidth * density);
        requestLayout();
    }

    public void setProgressColorSchemeColors(int... progressColorSchemeColors) {
        progressDrawable.setColorSchemeColors(progressColorSchemeColors);
        requestLayout();
    }

    public void setImagePadding(int imagePadding) {
        imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
        requestLayout();
    }
    public void setProgressInsetOffset(int progressInsetOffset) {
        this.progressInsetOffset = progressInsetOffset;
        requestLayout();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the image is measured against the parent's specs, and the result is squared to its
        // larger side, e.g. a 120×80 image gives a 120×120 view; the progress view is then forced
        // to exactly that square.
        measureChildWithMargins(imageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        int imageMeasuredSize = Math.max(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
        setMeasuredDimension(imageMeasuredSize, imageMeasuredSize);
        int measureSpecW = MeasureSpec.makeMeasureSpec(imageMeasuredSize, MeasureSpec.EXACTLY);
        int measureSpecH = MeasureSpec.makeMeasureSpec(imageMeasuredSize, MeasureSpec.EXACTLY);
        progressDrawable.updateSizes(imageMeasuredSize, imageMeasuredSize,progressInsetOffset);
        progressView.measure(measureSpecW, measureSpecH);

    }
}
