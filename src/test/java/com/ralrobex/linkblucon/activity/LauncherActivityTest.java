/*
 * Drives LauncherActivity against a local BackendServer and reports which screen it ends on for
 * each kind of stored session. Each test seeds LinkBluConPreferences and then calls launch().
 * launch() builds the activity, feeds in a granted storage permission, waits for a validate-token
 * reply to land in preferences, idles past the splash, and drains the queue of started activities.
 * The server is made fresh and handed to useForApp before each test and stopped after it.
 * Preferences therefore carry over between the several launches inside one test.
 */
package com.ralrobex.linkblucon.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class LauncherActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test sees a new server holding only the users it
        // registers itself.
        server = BackendServer.start();
        server.useForApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String launch() throws Exception {
        // setup() drives the activity through create, start and resume, so the launcher's own work
        // begins here.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The permission answer is passed in by hand because no system dialog runs here; the
        // request code is used as it stands.
        launcher.onRequestPermissionsResult(0x5555, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The splash lasts 3.3 s; the validate-token reply comes back well within it.
        TestSupport.waitFor(() -> !LinkBluConPreferences.getValidateToken(launcher).isEmpty());
        // Idling 4000 ms outlasts the splash, so its delayed start has fired before the queue is
        // read.
        TestSupport.idleFor(4000);
        // The last screen started wins (an expired session starts Login at once, then the splash does).
        String reached = null;
        // getNextStartedActivity removes each intent it returns, so the loop empties the queue and
        // one launch's intents cannot leak into the next launch of the same test; intents without
        // a component are skipped.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) reached = next.getComponent().getShortClassName();
        }
        // Null when no activity was started at all.
        return reached;
    }

    @Test
    public void storedSessionWithValidTokenOpensMain() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestSupport.signIn(server, ctx);
        // Compared by short class name, which keeps the leading dot relative to the app package.
        assertEquals(".activity.MainActivity", launch());
    }

    /** navigateNext opens Main only with email, password, not logged out and "Valid Token."; otherwise Login. */
    @Test
    public void anyMissingPartOfTheSessionOpensLogin() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        server.register("ann@example.com", AppUtils.md5("secret1"), "Ann");
        // First launch: email and a valid token but no password stored, which is enough to send
        // the launcher to Login.
        LinkBluConPreferences.setEmail(ctx, "ann@example.com");
        LinkBluConPreferences.setLoginToken(ctx, server.user("ann@example.com").token);
        LinkBluConPreferences.setLogOut(ctx, false);
        assertEquals(".activity.LoginActivity", launch());

        LinkBluConPreferences.setPassword(ctx, "secret1");
        LinkBluConPreferences.setLogOut(ctx, true);
        // Cleared because launch() waits only until the validate token is non-empty; a value left
        // by the previous launch would end the wait before the new reply arrived.
        LinkBluConPreferences.setValidateToken(ctx, "");
        assertEquals(".activity.LoginActivity", launch());

        LinkBluConPreferences.setLogOut(ctx, false);
        // A token the server never issued, so validation answers "Invalid Token." and the
        // session-expired toast is shown.
        LinkBluConPreferences.setLoginToken(ctx, "expired");
        LinkBluConPreferences.setValidateToken(ctx, "");
        assertEquals(".activity.LoginActivity", launch());
        assertEquals("Invalid Token.", LinkBluConPreferences.getValidateToken(ctx));
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.sessionExpiredMsg)));
    }
}
