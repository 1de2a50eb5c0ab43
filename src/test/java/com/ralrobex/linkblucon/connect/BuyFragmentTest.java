/*
 * Opens the buy entry from the main activity's navigation drawer and checks the URL the web view
 * loaded. It then sends a back key press and expects the activity to stay open, with the home
 * fragment tagged "0" shown again.
 */
package com.ralrobex.linkblucon.connect;

import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class BuyFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void shopPageLoadsAndBackReturnsHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_buy_blu_con, 0);
        TestSupport.idle();
        assertEquals("https://www.shop.example/order", shadowOf((WebView) main.findViewById(R.id.webviewRalrobexSys)).getLastLoadedUrl());
        // Both the down and the up event are dispatched, so a handler acting on either one sees a
        // complete back press.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        // Back should leave the web page without finishing the activity.
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("0") instanceof HomeFragment);
    }
}
