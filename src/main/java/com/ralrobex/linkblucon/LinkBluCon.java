/*
 * Application subclass holding a static appActive flag; onCreate only defers to the superclass.
 */
package com.ralrobex.linkblucon;

import android.app.Application;

public class LinkBluCon extends Application {

    public static boolean appActive = false;

    @Override
    public void onCreate() {

        super.onCreate();

    }

}
