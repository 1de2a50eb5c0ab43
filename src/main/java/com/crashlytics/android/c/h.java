/*
 * Each override that takes only an Activity, apart from a(Activity), hands it to field a along
 * with an f0.c_2 value: START, RESUME, PAUSE or STOP. The RESUME override then calls b.b(), and
 * the PAUSE override calls b.a(). The two Bundle overloads and a(Activity) do nothing.
 */
package com.crashlytics.android.c;

import android.app.Activity;
import android.os.Bundle;

class h extends c.a.a.a.a_2.b_2 {
    private final d0 a;
    private final l b;

    public h(d0 eventLogger, l sessionManager) {
        this.a = eventLogger;
        this.b = sessionManager;
    }

    @Override
    public void d(Activity activity) {
        this.a.a(activity, f0.c_2.START);
    }

    @Override
    public void a(Activity activity, Bundle bundle) {
    }

    @Override
    public void c(Activity activity) {
        this.a.a(activity, f0.c_2.RESUME);
        // The event goes to a before b is called, in both this method and b(Activity).
        this.b.b();
    }

    @Override
    public void a(Activity activity) {
    }

    @Override
    public void b(Activity activity) {
        this.a.a(activity, f0.c_2.PAUSE);
        this.b.a();
    }

    @Override
    public void e(Activity activity) {
        this.a.a(activity, f0.c_2.STOP);
    }

    @Override
    public void b(Activity activity, Bundle bundle) {
    }
}
