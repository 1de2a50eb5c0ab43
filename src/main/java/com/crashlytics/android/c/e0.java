/*
 * Adds to c.a.a.a.n.d.e calls that take an f0.b_2, a config with a string, or nothing.
 */
package com.crashlytics.android.c;

interface e0 extends c.a.a.a.n.d.e {
    void a(f0.b_2 eventBuilder);

    void a();

    void d();

    void a(c.a.a.a.n.g.b_2 config, String value);
}
