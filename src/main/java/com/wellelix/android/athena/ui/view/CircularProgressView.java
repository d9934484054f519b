/*
 * Draws a circular progress indicator: a thin background ring, an optional spinning foreground
 * arc, a percentage number with a percent sign, an optional image and up to three status lines.
 * Every size and offset is a fraction of a diameter taken from 0.66 of the screen width.
 * Construction reads styled attributes and builds every Paint through setupPaints. The setters
 * only store values, which show on the next onDraw, while colors, fonts, the ring width and the
 * image are read only when setupPaints runs. restartAnimation chains one AnimatorSet per step, and
 * their update listeners write startAngle, sweepAngle and rotationAngle for onDraw to read.
 */
package com.wellelix.android.athena.ui.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.wellelix.android.athena.AppResources;

public class CircularProgressView extends View {

	/**
	 * Chain of per-step sets built by restartAnimation; each restart cancels the running chain and
	 * builds a new one, and detaching cancels it and sets it to null.
	 */
	private AnimatorSet animatorSet;
	
	private ValueAnimator firstAnimator;
	
	private ValueAnimator secondAnimator;
	
	/**
	 * Decoded in setupPaints only when imageResId is non-zero; while it is null, onDraw skips the
	 * image.
	 */
	private Bitmap image;

	private Paint imagePaint;
	
	private Paint percentageNumberPaint;
	
	private Paint percentageSymbolPaint;

	private Paint statusPaint;
	
	private Paint subStatusPaint;

	private Paint resultStatusPaint;
	
	private Paint arcPaint;

	private Paint circlePaint;
	
	/** Layout */
	private RectF outerBounds;
	
	/**
	 * Square inset by thickness from the padded corner that holds the background ring; outerBounds
	 * is the same square grown by 3 dp on each side and holds the animated arc.
	 */
	private RectF innerBounds;

	/** Custom attributes */
	private int imageResId;
	
	private boolean imageVisibility;
	
	private int percentageNumber;
	
	private boolean percentageNumberVisibility;
	
	private Typeface percentageNumberFont;
	
	private boolean percentageSymbolVisibility;
	
	private Typeface percentageSymbolFont;
	
	private boolean statusVisibility;
	
	private String statusText;
	
	private String subStatusText;
	
	private String resultStatusText;
	
	private Typeface statusFont;
	
	private Typeface subStatusFont;
	
	private boolean subStatusVisibility;
	
	private boolean resultStatusVisibility;
	
	/**
	 * When true the status line is vertically centred; when false it is drawn bottomHeaderOffset
	 * lower.
	 */
	private boolean isCenter;
	
	private int statusColor;
	
	private int subStatusColor;
	
	private int resultStatusColor;
	
	private Typeface resultStatusFont;
	
	private int circleColor;
	
	private boolean arcVisibility;
	
	/**
	 * Background ring stroke width, scaled by scaledDensity in setupPaints.
	 */
	private float circleWidth;
	
	/**
	 * Static, so every instance shares it: setupPaints resets it from its own diameter, and onDraw
	 * shrinks it in 5% steps until the status text fits; resultTextSize works the same way.
	 */
	private static float statusTextSize;
	
	private static float resultTextSize;
	
	/** Default attributes */
	private int thickness;
	
	/**
	 * Side of the drawn square in pixels, 0.66 of the display width, e.g. 712.8 on a
	 * 1080-pixel-wide screen; set in setupPaints, onMeasure and onSizeChanged.
	 */
	private float diameter;
	
	private int arcColor;

	private int animDuration;
	
	/**
	 * Number of expand/collapse steps per loop; createStep divides by it and restartAnimation
	 * builds one step set per unit.
	 */
	private int animSteps;
	
	private boolean animAutoStart;
	
	private WindowManager windowManager;
	
	private DisplayMetrics displayMetrics;
	
	private int screenWidth;
	
	/** Animation stuff */
	float sweepAngle;
	
	/**
	 * Written by the rotation listeners and added to startAngle when the arc is drawn; startAngle
	 * and sweepAngle come from the sweep and offset listeners and are reset by restartAnimation.
	 */
	float rotationAngle;
	float startAngle;
	
	
    public CircularProgressView(Context context) {
        super(context);
        initialize(null, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs, 0);
    }

    public CircularProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(attrs, defStyle);
    }

    private void initialize(AttributeSet attrs, int defStyle) {
        readAttributes(attrs, defStyle);
        imagePaint = new Paint();
        statusPaint = new Paint();
        subStatusPaint = new Paint();
        resultStatusPaint = new Paint();
        percentageSymbolPaint = new Paint();
        percentageNumberPaint = new Paint();
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerBounds = new RectF();
        outerBounds = new RectF();
        // Runs last because it configures the Paints created above; it also creates the
        // DisplayMetrics object that onMeasure later refills.
        setupPaints();
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        // Values missing from both the XML and the style fall back to the cpv_default_* resources;
        // the TypedArray is recycled once the four values are read.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, AppResources.Styleable.CircularProgressView, defStyle, 0);

        /**
         * Default values
         */
        final Resources res = getResources();
        thickness = a.getDimensionPixelSize(
                AppResources.Styleable.CircularProgressView_cpv_thickness,
                res.getDimensionPixelSize(AppResources.DimenRes.cpv_default_thickness));

        animAutoStart = a.getBoolean(
                AppResources.Styleable.CircularProgressView_cpv_animAutoStart,
                res.getBoolean(AppResources.BoolRes.cpv_default_anim_auto_start));

        animDuration = a.getInteger(
                AppResources.Styleable.CircularProgressView_cpv_animDuration,
                res.getInteger(AppResources.IntegerRes.cpv_default_anim_duration));

        animSteps = a.getInteger(
                AppResources.Styleable.CircularProgressView_cpv_animSteps,
                res.getInteger(AppResources.IntegerRes.cpv_default_anim_steps));

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int xPadding = getPaddingLeft() + getPaddingRight();
        final int yPadding = getPaddingTop() + getPaddingBottom();
        
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Relies on displayMetrics having been created by setupPaints during construction.
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth  = displayMetrics.widthPixels;
        diameter = ((float) 0.66) * screenWidth;
        
        // The parent's measure specs are not consulted: the size is the diameter plus padding plus
        // 3 dp, e.g. 712 + 0 + 8 = 720 on a 1080-pixel screen at density 2.75.
        setMeasuredDimension(((int) (diameter) + xPadding + (int) dpToPx(3)), ((int) (diameter) + yPadding + (int) dpToPx(3)));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed from the screenWidth that onMeasure stored, then the rects are rebuilt; w and
        // h themselves are not used.
        diameter = ((float) 0.66) * screenWidth;
        updateBounds();
    }

    private void updateBounds() {
        final int minX = getPaddingLeft();
        final int minY = getPaddingTop();
        // Example: padding 0, thickness 10 and diameter 712.8 give an inner square from 10 to
        // 702.8; at density 2.75 the outer square spans 2 to 710.8.
        innerBounds.set(minX + thickness, minY + thickness, (minX + diameter) - thickness, (minY + diameter) - thickness);
        outerBounds.set(minX + thickness - dpToPx(3), minY + thickness - dpToPx(3), (minX + diameter) - thickness + dpToPx(3), (minY + diameter) - thickness + dpToPx(3));
    }
    
	private float toScaledPixels(float unit) {
		// Uses scaledDensity, which includes the user's font scale, so the ring width follows the
		// text size setting.
		return unit * getResources().getDisplayMetrics().scaledDensity;
	}
	
	private float dpToPx(float dp) {
		// Rounds to the nearest whole pixel by adding 0.5 before truncating: 3 dp at density 2.75
		// is 8.25 and gives 8, while at density 1.5 it is 4.5 and gives 5.
		int px = (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
		return px;
	}
    
    // Drawing
	public void setupPaints() {
        
		/** Setup and initialise all sizes and objects */
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// A fresh DisplayMetrics is filled here and kept in the field that onMeasure reuses.
		displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		diameter = ((float) 0.66) * (displayMetrics.widthPixels);
		// On a 1080-pixel screen the number text is 0.303 × 712.8 ≈ 216 px and the status text
		// 0.08 × 712.8 ≈ 57 px.
		float numberTextSize = 0.303f * diameter;
		float percentageTextSize = 0.085f * diameter;
		// Resets the shared static sizes, undoing any shrinking done by onDraw.
		statusTextSize = 0.08f * diameter;
		float subStatusTestSize = 0.04f * diameter;
		resultTextSize = 0.08f * diameter;
		
		// Colors, widths and fonts are copied from the fields at this moment; a setter called
		// later changes nothing on screen until setupPaints runs again.
		arcPaint.setColor(arcColor);
	    arcPaint.setStyle(Paint.Style.STROKE);
	    arcPaint.setStrokeWidth(dpToPx(3));
		
		circlePaint.setColor(circleColor);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setStrokeWidth(toScaledPixels(circleWidth));
		
		percentageNumberPaint.setAntiAlias(true);
		percentageNumberPaint.setStyle(Paint.Style.FILL);
		percentageNumberPaint.setTypeface(percentageNumberFont);
		percentageNumberPaint.setTextSize(numberTextSize);
		percentageNumberPaint.setColor(ContextCompat.getColor(getContext(), AppResources.ColorRes.blue1));
		
		percentageSymbolPaint.setAntiAlias(true);
		percentageSymbolPaint.setStyle(Paint.Style.FILL);
		percentageSymbolPaint.setTypeface(percentageSymbolFont);
		percentageSymbolPaint.setTextSize(percentageTextSize);
		percentageSymbolPaint.setColor(ContextCompat.getColor(getContext(), AppResources.ColorRes.blue1));
		
		statusPaint.setAntiAlias(true);
		statusPaint.setColor(statusColor);
		statusPaint.setStyle(Paint.Style.FILL);
		statusPaint.setTypeface(statusFont);
		statusPaint.setTextSize(statusTextSize);
		
		subStatusPaint.setAntiAlias(true);
		subStatusPaint.setStyle(Paint.Style.FILL);
		subStatusPaint.setColor(subStatusColor);
		subStatusPaint.setTypeface(subStatusFont);
		subStatusPaint.setTextSize(subStatusTestSize);
		
		resultStatusPaint.setAntiAlias(true);
		resultStatusPaint.setStyle(Paint.Style.FILL);
		resultStatusPaint.setColor(resultStatusColor);
		resultStatusPaint.setTypeface(resultStatusFont);
		resultStatusPaint.setTextSize(resultTextSize);
		
        imagePaint.setAntiAlias(true);
        imagePaint.setStyle(Paint.Style.STROKE);
        // The bitmap is decoded only here, so setImageID must be followed by setupPaints for the
        // image to appear.
        if(imageResId != 0)
        {
        	image = BitmapFactory.decodeResource(this.getResources(), imageResId);
        }

	}
    
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
		/** Donut Background */
		canvas.drawArc(innerBounds, 360, 360, false, circlePaint);
		
		/** foreground arc */
		if (arcVisibility) {
		    // Canvas angles start at three o'clock and grow clockwise, so the -90° reset in
		    // restartAnimation starts the arc at twelve o'clock before rotationAngle turns it.
		    canvas.drawArc(outerBounds, startAngle + rotationAngle, sweepAngle, false, arcPaint);
		}
		/* Draw the text */
		float topHeaderOffset = 0.262f * diameter;
		float bottomHeaderOffset = 0.11f * diameter;
		float bottomStatusOffset = 0.238f * diameter;
		float topStatusOffset = 0.055f * diameter;
		float resultTextOffset = 0.415f * diameter;
		
		String numberString = String.valueOf(percentageNumber);
		// Half the number's width; it centres the number and, in the symbol branch, places the
		// percent sign past the number's right edge.
		float numberTextWidth = percentageNumberPaint.measureText(numberString) / 2;
		
		//Draw Percentage Number
		if(percentageNumberVisibility)
		{
			float percentageNumberTextHeight = percentageNumberPaint.descent() - percentageNumberPaint.ascent();
			float percentageNumberTextOffset = (percentageNumberTextHeight / 2) - percentageNumberPaint.descent();
			// The baseline works out to topHeaderOffset + height / 2 + descent, measured from the
			// view's top rather than its centre.
			canvas.drawText(numberString, (getWidth() / 2) - numberTextWidth, (topHeaderOffset - percentageNumberTextOffset) + percentageNumberTextHeight, percentageNumberPaint);
		}
		
		//Draw Image
		if(imageVisibility && (image != null))
		{
			float iamgeHeight = image.getHeight();
			float imageWidth = image.getWidth() / 2;
		    // The image is centred horizontally and its bottom edge sits topStatusOffset above the
		    // vertical centre.
		    canvas.drawBitmap(image, (getWidth() / 2) - imageWidth, (getHeight() / 2) - iamgeHeight - topStatusOffset, imagePaint);
		}
				
	 	//Draw Percentage Symbol
		if (percentageSymbolVisibility) {
			float percentageSymbolWidth = percentageSymbolPaint.measureText("%") / 2;
			// Height and descent come from the number's paint, so the percent sign shares the
			// number's baseline; x is the centre minus half the sign plus half the number plus 15
			// dp.
			float percentageSymbolTextHeight = percentageNumberPaint.descent()
					- percentageNumberPaint.ascent();
			float percentageSymbolTextOffset = (percentageSymbolTextHeight / 2)
					- percentageNumberPaint.descent();
			canvas.drawText("%",
					((getWidth() / 2) - percentageSymbolWidth) + numberTextWidth
							+ dpToPx(15), (topHeaderOffset - percentageSymbolTextOffset)
							+ percentageSymbolTextHeight, percentageSymbolPaint);
		}
		
		//Draw Status Text
		if (statusVisibility) {
			float statusTextHeight = statusPaint.descent() - statusPaint.ascent();
			float statusTextOffset = (statusTextHeight / 2) - statusPaint.descent();
			if (statusText != null) {
				//Setting new Status Text size
				float centerTextWidth = statusPaint.measureText(statusText) / 2;
				float centerTextSzie = statusPaint.measureText(statusText);
				// Shrinks the text by 5% per pass until its width is below 85% of the diameter,
				// e.g. under about 605.9 px for a 712.8 diameter. The smaller size stays in the
				// static field and the paint, so later shorter texts keep it until setupPaints
				// runs.
				while ( diameter <= centerTextSzie + 0.15f * diameter ) {
					statusTextSize = statusTextSize * (float) 0.95;
					statusPaint.setTextSize(statusTextSize);
					centerTextSzie = statusPaint.measureText(statusText);
					centerTextWidth = statusPaint.measureText(statusText) / 2;
				}
				if (isCenter) {
					canvas.drawText(statusText, (getWidth() / 2) - centerTextWidth,
							(getHeight() / 2) + statusTextOffset, statusPaint);
				} else {
					canvas.drawText(statusText, (getWidth() / 2) - centerTextWidth,
							((getHeight() / 2) + statusTextOffset) + bottomHeaderOffset, statusPaint);
				}				
			}
		}
		
		//Draw Result status Text
		if (resultStatusVisibility) {
			float statusTextHeight = resultStatusPaint.descent()
					- resultStatusPaint.ascent();
			float statusTextOffset = (statusTextHeight / 2)
					- resultStatusPaint.descent();
			if (resultStatusText != null) {
				float centerTextWidth = resultStatusPaint.measureText(resultStatusText) / 2;
				float centerTextSzie = resultStatusPaint.measureText(resultStatusText);
				// Same fitting loop as the status line, shrinking the shared resultTextSize.
				while ( diameter <= centerTextSzie + 0.15f * diameter ) {
					resultTextSize = resultTextSize * (float) 0.95;
					resultStatusPaint.setTextSize(resultTextSize);
					centerTextSzie = resultStatusPaint.measureText(resultStatusText);
					centerTextWidth = resultStatusPaint.measureText(resultStatusText) / 2;
				}
				// Positioned from the bottom: the baseline is the view height minus 0.415 of the
				// diameter minus the centring offset.
				canvas.drawText(resultStatusText, (getWidth() / 2)
						- centerTextWidth, (getHeight() - statusTextOffset)
						- resultTextOffset, resultStatusPaint);
			}
		}
		
		//Draw SubStatus Text
		if(subStatusVisibility) 
		{
			float statusTextHeight = subStatusPaint.descent() - subStatusPaint.ascent();
			float statusTextOffset = (statusTextHeight / 2) - subStatusPaint.descent();
			if(subStatusText != null)
			{
				// Text longer than 18 characters is cut to 18 and given an ellipsis, and the
				// result is stored back in the field, so getContentDescription sees it too; a
				// 25-character text becomes 21 characters.
				if(subStatusText.length() > 18) {
					subStatusText = subStatusText.substring(0, Math.min(subStatusText.length(), 18));
					subStatusText += "...";
				}
				float centerTextWidth = subStatusPaint.measureText(subStatusText) / 2;
				// Placed bottomStatusOffset below the vertical centre.
				canvas.drawText(subStatusText, (getWidth() / 2) - centerTextWidth, ((getHeight() / 2) + statusTextOffset) + bottomStatusOffset, subStatusPaint);
			}
		}
		
	}
    
    // Custom API
    
    public void setImageVisibility(boolean visibility) {
    	imageVisibility = visibility;
    }
    
	public void setImageID(int resId)
    {
    	imageResId = resId;
    }
	
	/**
	 * Stored only; nothing is invalidated here, so the value appears on the next redraw.
	 */
	public void setPercentageNumber(int percentage) {
		percentageNumber = percentage;
	}
	
	public void setPercentageNumberVisibility(boolean visibility) {
		percentageNumberVisibility = visibility;
	}
	
	public void setPercentageNumberFont(Typeface font) {
		percentageNumberFont = font;
	}
	
	public void setPercentageSymbolVisibility(boolean visibility) {
		percentageSymbolVisibility = visibility;
	}
	
	public void setPercentageSymbolFont(Typeface font) {
		percentageSymbolFont = font;
	}
	
	public void setStatusVisibility(boolean visibility) {
		statusVisibility = visibility;
	}
	
	public void setStatusText(String text) {
		statusText = text;
	}
	
	public void setStatusFont(Typeface font) {
		statusFont = font;
	}
	
	public void setStatusColor(int color) {
		statusColor = color;
	}
	
	public void setIsCenter(boolean center) {
		isCenter = center;
	}
	
	public void setSubStatusText(String text) {
		subStatusText = text;
	}
	
	public void setSubStatusVisibility(boolean visibility) {
		subStatusVisibility = visibility;
	}
	
	public void setSubStatusFont(Typeface font) {
		subStatusFont = font;
	}
	
	public void setSubStatusColor(int color) {
		subStatusColor = color;
	}
	
	public void setResultStatusText(String text) {
		resultStatusText = text;
	}
	
	public void setResultStatusVisibility(boolean visibility) {
		resultStatusVisibility = visibility;
	}
	
	public void setResultStatusFont(Typeface font) {
		resultStatusFont = font;
	}
	
	public void setResultStatusColor(int color) {
		resultStatusColor = color;
	}

	public void setCircleColor(int color) {
		circleColor = color;
	}
	
	public void setArcColor(int color) {
		arcColor = color;
	}
	
	public void setArcVisibility(boolean visibility) {
		arcVisibility = visibility;
	}
	
	public void setCircleWidth(float width) {
		circleWidth = width;
	}
	
	// Manual Animation

    public void startAnimation() {
		restartAnimation();
    }

    /**
     * Called again by RestartingAnimatorListener after each full run, unless that listener has
     * seen its animation cancelled.
     */
    final void restartAnimation() {
        if (firstAnimator != null && firstAnimator.isRunning()) {
            firstAnimator.cancel();
        }
        
        if (secondAnimator != null && secondAnimator.isRunning()) {
            secondAnimator.cancel();
        }
        
        // Cancelling makes the old chain's RestartingAnimatorListener mark itself cancelled, so
        // that chain's end does not start a second loop alongside this one.
        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }
        
        // Each loop starts from a 15° arc at twelve o'clock.
        startAngle = -90f;
        sweepAngle = 15f;

        animatorSet = new AnimatorSet();
        
        AnimatorSet lastAnimator = null;
        // Each step set plays after the previous one, so the steps run strictly in sequence.
        for (int step = 0; step < animSteps; step++) {
            AnimatorSet nextSet = createStep(step);
            AnimatorSet.Builder setBuilder = animatorSet.play(nextSet);
            if (lastAnimator != null) {
                setBuilder.after(lastAnimator);
            }
            lastAnimator = nextSet;
        }
        
        // When the whole chain ends, the listener calls restartAnimation again, so the loop
        // repeats until it is cancelled.
        animatorSet.addListener(new RestartingAnimatorListener(this));
        animatorSet.start();
    }

    private AnimatorSet createStep(float i) {
        // With animSteps 3, sweepTotal is 360 × 2 / 3 + 15 = 255, and step i starts its collapse
        // at -90 + 240i, that is -90, 150 and 390 for steps 0, 1 and 2.
        final float sweepTotal = 360f * (animSteps - 1) / animSteps + 15f;
        final float startAngle = -90f + (sweepTotal - 15f) * i;

        ValueAnimator sweepExpandAnim = ValueAnimator.ofFloat(15f, sweepTotal);
        // Each of the four animators lasts animDuration / animSteps / 2 in integer milliseconds,
        // e.g. 4000 / 3 / 2 = 666, so the two halves of a step take 1332.
        sweepExpandAnim.setDuration(animDuration / animSteps / 2);
        sweepExpandAnim.setInterpolator(new DecelerateInterpolator(1f));
        sweepExpandAnim.addUpdateListener(new SweepUpdateListener(this));

        // Rotation advances 720 / animSteps degrees per step, half while expanding and half while
        // collapsing, so a loop turns two full turns; with 3 steps, step 0 turns 0 to 120 here and
        // 120 to 240 below.
        ValueAnimator rotationAnimator = ValueAnimator.ofFloat(i * 720f / animSteps, (0.5f + i) * 720f / animSteps);
        rotationAnimator.setDuration(animDuration / animSteps / 2);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.addUpdateListener(new RotationUpdateListener(this));

        // Moves the arc's start forward by sweepTotal - 15 while ArcOffsetUpdateListener holds its
        // end fixed, so the sweep shrinks from sweepTotal back to 15.
        ValueAnimator sweepCollapseAnim = ValueAnimator.ofFloat(startAngle, startAngle + sweepTotal - 15f);
        sweepCollapseAnim.setDuration(animDuration / animSteps / 2);
        sweepCollapseAnim.setInterpolator(new DecelerateInterpolator(1f));
        sweepCollapseAnim.addUpdateListener(new ArcOffsetUpdateListener(this, sweepTotal, startAngle));

        ValueAnimator trailingRotationAnimator = ValueAnimator.ofFloat((0.5f + i) * 720f / animSteps, (1f + i) * 720f / animSteps);
        trailingRotationAnimator.setDuration(animDuration / animSteps / 2);
        trailingRotationAnimator.setInterpolator(new LinearInterpolator());
        trailingRotationAnimator.addUpdateListener(new TrailingRotationUpdateListener(this));

        AnimatorSet finalRoundSet = new AnimatorSet();
        // The expansion and the first rotation start together.
        finalRoundSet.play(sweepExpandAnim).with(rotationAnimator);
        // the collapsing half of the step runs after the first rotation
        finalRoundSet.play(sweepCollapseAnim).with(trailingRotationAnimator).after(rotationAnimator);

        return finalRoundSet;
    }
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses the cpv_animAutoStart attribute or its resource default.
        if (animAutoStart) {
            startAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (firstAnimator != null) {
        	firstAnimator.cancel();
        	firstAnimator = null;
        }
        if (secondAnimator != null) {
        	secondAnimator.cancel();
        	secondAnimator = null;
        }
        // Cancelling sets the restart listener's flag, so the loop stops instead of rebuilding
        // once the view leaves the window.
        if (animatorSet != null) {
        	animatorSet.cancel();
        	animatorSet = null;
        }
    }
    
    @Override
    public CharSequence getContentDescription() {
        // String concatenation turns any null text into the word "null"; subStatusText may already
        // have been shortened by onDraw.
        return statusText + " " + resultStatusText + " " + subStatusText;
    }
}
