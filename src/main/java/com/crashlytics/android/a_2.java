/*
 * Holds a fixed, read-only group of three other objects and exposes it through h(). The
 * no-argument constructor builds fresh instances of each, while i() does nothing and returns null,
 * and p() and n() each return a constant string.
 */
package com.crashlytics.android;

import c.a.a.a.i;
import c.a.a.a.j;

import com.crashlytics.android.d.c_2;
import com.crashlytics.android.e.k;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class a_2 extends i<Void> implements j {
    public final Collection<? extends i> h;

    public a_2() {
        this(new com.crashlytics.android.c.b_2(), new c_2(), new k());
    }

    @Override
    public Collection<? extends i> h() {
        return this.h;
    }

    a_2(com.crashlytics.android.c.b_2 answersKit, c_2 crashlyticsKit, k crashlyticsPinningKit) {
        // Arrays.asList keeps the order answersKit, crashlyticsKit, crashlyticsPinningKit, and the
        // unmodifiable wrapper makes any add or remove through h() throw.
        this.h = Collections.unmodifiableCollection(Arrays.asList(new i[]{answersKit, crashlyticsKit, crashlyticsPinningKit}));
    }

    @Override
    protected Void i() {
        return null;
    }

    @Override
    public String p() {
        return "2.8.0.20";
    }

    @Override
    public String n() {
        return "com.crashlytics.sdk.android:crashlytics";
    }
}
