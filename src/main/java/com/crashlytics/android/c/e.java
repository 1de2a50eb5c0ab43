/*
 * Constructed from two int values and a boolean; it declares no fields or other methods.
 */
package com.crashlytics.android.c;

class e {
    public e(int limit, int decay, boolean shouldTrimOnTimeBoundaries) {
    }
}
