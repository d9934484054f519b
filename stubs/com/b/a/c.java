// Stand-in for the obfuscated animator library's AnimatorSet (com.b.a.c), over android.animation.AnimatorSet.
package com.b.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;

public class c extends a {

    public c() {
        super(new AnimatorSet());
    }

    /** Starts. */
    public void a() {
        animator.start();
    }

    /** Plays this animator; the builder places others relative to it. */
    public b a(a child) {
        return new b(((AnimatorSet) animator).play(child.animator));
    }

    /** Adds an end/cancel listener. */
    public void a(final com.b.a.b listener) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                listener.b(c.this);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.c(c.this);
            }
        });
    }

    public static class b {
        private final AnimatorSet.Builder builder;

        b(AnimatorSet.Builder builder) {
            this.builder = builder;
        }

        /** Plays with. */
        public b a(a other) {
            builder.with(other.animator);
            return this;
        }

        /** Plays after. */
        public b b(a other) {
            builder.after(other.animator);
            return this;
        }
    }
}
