// Stand-in for the obfuscated animator library's Animator base (com.b.a.a), over android.animation.Animator.
package com.b.a;

import android.animation.Animator;

public abstract class a {

    final Animator animator;

    a(Animator animator) {
        this.animator = animator;
    }

    /** Cancels. */
    public void b() {
        animator.cancel();
    }

    /** Whether it runs. */
    public boolean c() {
        return animator.isRunning();
    }
}
