/*
 * Builds a b0 from the stored Context and file store, and refuses to do so on the main thread.
 */
package com.crashlytics.android.c;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;

class g {
    final Context a;
    final c.a.a.a.n.f.a_2 b;

    public g(Context context, c.a.a.a.n.f.a_2 fileStore) {
        this.a = context;
        this.b = fileStore;
    }

    public b0 a() throws IOException {
        b0 answersFilesManager;
        // Comparing Loopers identifies the main thread, where the call throws
        // IllegalStateException before anything is created.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("AnswersFilesManagerProvider cannot be called on the main thread");
        }
        // Each call returns a new b0, whose c.a.a.a.n.d.g gets the context, b.a(), and the two
        // fixed names.
        answersFilesManager = new b0(this.a, new h0(), new c.a.a.a.n.b.t(), new c.a.a.a.n.d.g(this.a, this.b.a(), "session_analytics.tap", "session_analytics_to_send"));
        return answersFilesManager;
    }
}
