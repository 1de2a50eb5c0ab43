// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric SDK is not served): accepts the kits and sends nothing anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static final Fabric singleton = new Fabric();

    public static Fabric with(Context context, Kit... kits) {
        // The kits are ignored, and none of them is started.
        return singleton;
    }
}
