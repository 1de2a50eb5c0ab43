/*
 * Builds an e from 20, 100 and c.a.a.a.c_2.i(), wraps it in a c_2, and a() exposes that c_2's map.
 */
package com.crashlytics.android.c;

import java.util.Map;

public abstract class d_2<T extends d_2> {
    final e a;
    final c_2 b;

    public d_2() {
        this.a = new e(20, 100, c.a.a.a.c_2.i());
        this.b = new c_2(this.a);
    }

    Map<String, Object> a() {
        return this.b.a;
    }
}
