// Stand-in for the obfuscated animator library's listener adapter (com.b.a.b): b = ended, c = cancelled.
package com.b.a;

public abstract class b {

    public void b(a animation) {
    }

    public void c(a animation) {
    }
}
