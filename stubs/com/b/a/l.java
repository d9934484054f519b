// Stand-in for the obfuscated animator library's ValueAnimator (com.b.a.l), over android.animation.ValueAnimator.
package com.b.a;

import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public class l extends a {

    private l(ValueAnimator animator) {
        super(animator);
    }

    public static l a(float... values) {
        return new l(ValueAnimator.ofFloat(values));
    }

    /** Duration. */
    public l a(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public void a(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    /** Adds an update listener. */
    public void a(final b listener) {
        ((ValueAnimator) animator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.a(l.this);
            }
        });
    }

    /** The animated value. */
    public Object i() {
        return ((ValueAnimator) animator).getAnimatedValue();
    }

    public interface b {
        void a(l animation);
    }
}
