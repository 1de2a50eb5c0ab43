/*
 * A Robolectric runner that puts in its own test lifecycle, which clears LocalBroadcastManager's
 * static instance before each test. Tests run under it then get a new manager, tied to that test's
 * application and main looper, the first time the app asks for one.
 */
package com.ralrobex.linkblucon;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Robolectric's runner, with each test starting as a fresh app process: Robolectric resets the
 * framework's state between tests but not the support library's process singletons, and a
 * LocalBroadcastManager left from an earlier test posts to that test's main looper.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return Lifecycle.class;
    }

    public static class Lifecycle extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            // Cleared before super.beforeTest, so nothing set up for the new test can reach the
            // old instance; the name has to match the support library's private field.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            super.beforeTest(method);
        }
    }
}
