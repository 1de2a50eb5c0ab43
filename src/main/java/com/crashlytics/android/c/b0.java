/*
 * Supplies b0 with a file name for each new file and two int settings taken from a config once one
 * is set. The constant 100 is passed to the superclass constructor.
 */
package com.crashlytics.android.c;

import android.content.Context;

import java.util.UUID;

class b0 extends c.a.a.a.n.d.b_2<f0> {
    private c.a.a.a.n.g.b_2 g;

    b0(Context context, h0 serializer, c.a.a.a.n.b.k currentTimeProvider, c.a.a.a.n.d.c_2 fileStore) {
        super(context, serializer, currentTimeProvider, fileStore, 100);
    }

    void a(c.a.a.a.n.g.b_2 config) {
        this.g = config;
    }

    @Override
    protected String c() {
        // A random UUID makes names created in the same c_4.a() moment differ, giving the form
        // sa_, UUID, underscore, c_4.a(), .tap.
        return "sa_" + UUID.randomUUID().toString() + "_" + c_4.a() + ".tap";
    }

    @Override
    protected int e() {
        c.a.a.a.n.g.b_2 config = this.g;
        // Until a(config) runs, g is null and the superclass value is used; afterwards field c
        // here and field d in f().
        return config == null ? super.e() : config.c;
    }

    @Override
    protected int f() {
        c.a.a.a.n.g.b_2 config = this.g;
        return config == null ? super.f() : config.d;
    }
}
