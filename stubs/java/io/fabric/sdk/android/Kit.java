// Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric SDK is not served): the base type of the kits passed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
