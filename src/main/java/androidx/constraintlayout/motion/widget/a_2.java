/*
 * Holds one object: an owner, or a new HashMap that b0_2 reads and writes as a per-view value
 * cache.
 */
package androidx.constraintlayout.motion.widget;

import androidx.core.widget.NestedScrollView;
import androidx.core.widget.n_2;

import java.util.HashMap;

public final class a_2 implements n_2 {
    Object a;

    public a_2(d0_2 owner) {
        this.a = owner;
    }

    public a_2() {
        this.a = new HashMap();
    }

    @Override
    public final void a(NestedScrollView nestedScrollView) {
    }
}
