/*
 * Exercises MainActivity with Ann registered on a local BackendServer. It covers session
 * validation at start, guest mode, the profile editor's round trip through the server, sign-out,
 * receivers left after restarts, and drawer and toolbar navigation. startSignedIn writes the
 * preferences a sign-in would leave and lets the activity's async work finish. drawer selects a
 * navigation item as a tap would, and page reads whichever fragment fills the home frame.
 */
package com.ralrobex.linkblucon.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.connect.AboutFragment;
import com.ralrobex.linkblucon.connect.BluConConnectFragment;
import com.ralrobex.linkblucon.connect.BuyFragment;
import com.ralrobex.linkblucon.connect.HelpFragment;
import com.ralrobex.linkblucon.connect.HistoryFragment;
import com.ralrobex.linkblucon.connect.HomeFragment;
import com.ralrobex.linkblucon.connect.ReportsFragment;
import com.ralrobex.linkblucon.connect.SettingsFragment;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private BackendServer server;
    private BackendServer.User ann;
    private MainActivity main;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        TestSupport.bindableService(BluConService.class);
        ann = server.register("ann@example.com", AppUtils.md5("secret1"), "Ann");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Ann's session as sign-in leaves it, with the given token; then Main starts and its validate-token reply is in. */
    private void startSignedIn(String token) throws Exception {
        LinkBluConPreferences.setUserId(ctx, ann.id);
        LinkBluConPreferences.setEmail(ctx, "ann@example.com");
        LinkBluConPreferences.setPassword(ctx, "secret1");
        LinkBluConPreferences.setFirstName(ctx, "Ann");
        LinkBluConPreferences.setLoginToken(ctx, token);
        main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.finishAsyncTasks();
    }

    private void drawer(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        TestSupport.idle();
    }

    private Fragment page() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutHomePage);
    }

    @Test
    public void expiredSessionOpensLogin() throws Exception {
        // The server never issued this token, so validation fails and Main hands over to Login.
        startSignedIn("stale-token");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.sessionExpiredMsg)));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void validSessionAndGuestStay() throws Exception {
        startSignedIn(ann.token);
        assertFalse(LinkBluConPreferences.isLoggedOut(ctx));
        assertFalse(main.isFinishing());

        // With the session wiped, a new Main stays open as a guest and its sign-out item offers to
        // sign in instead.
        LinkBluConPreferences.resetUserData(ctx);
        main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.finishAsyncTasks();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.signIn),
                ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_signout).getTitle().toString());
    }

    @Test
    public void profileEditorSavesAndSignInReadsItBack() throws Exception {
        startSignedIn(ann.token);
        // Set before the editor opens so that its submit carries them to the server.
        LinkBluConPreferences.setVoiceAlert(ctx, true);
        LinkBluConPreferences.setHealthKitAccess(ctx, true);
        LinkBluConPreferences.setDob(ctx, "1985-01-01");
        drawer(R.id.nav_profile);
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.firstName)).setText("Annie");
        ((EditText) editor.findViewById(R.id.lastName)).setText("Lee");
        ((EditText) editor.findViewById(R.id.countryOfResidence)).setText("Chad");
        TestSupport.screenshot(editor.getWindow().getDecorView(), "profile-editor");
        editor.findViewById(R.id.doneSignUp).performClick();
        // The success toast appears before the request completes, so the server is checked only
        // after finishAsyncTasks.
        assertEquals(main.getString(R.string.profileUpdateSuccessfully), ShadowToast.getTextOfLatestToast());
        TestSupport.finishAsyncTasks();
        assertEquals("Annie", ann.profile.get("first_name"));
        assertEquals("1985-01-01", ann.profile.get("dob"));
        // Booleans travel as "1", and saving clears the pending settings-change flag.
        assertEquals("1", ann.profile.get("voice_alert"));
        assertFalse(LinkBluConPreferences.isSettingChange(ctx));

        // Round trip: the next sign-in reads the "1"/"0" flags back as they were set.
        LinkBluConPreferences.setVoiceAlert(ctx, false);
        LinkBluConPreferences.setHealthKitAccess(ctx, false);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextSignInUserName)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.editTextSignInPassword)).setText("secret1");
        login.findViewById(R.id.buttonSignIn).performClick();
        TestSupport.finishAsyncTasks();
        assertEquals("Annie", LinkBluConPreferences.getFirstName(ctx));
        assertTrue(LinkBluConPreferences.isVoiceAlert(ctx));
        assertTrue(LinkBluConPreferences.isHealthKitAccess(ctx));
        // repeat_voice was never turned on, so it reads back false.
        assertFalse(LinkBluConPreferences.isRepeatVoice(ctx));
    }

    @Test
    public void signOutMarksLoggedOutStopsTheServiceAndOpensLogin() throws Exception {
        startSignedIn(ann.token);
        drawer(R.id.nav_signout);
        // Sign-out marks the user logged out and stores "Invalid Token." as the validate result.
        assertTrue(LinkBluConPreferences.isLoggedOut(ctx));
        assertEquals("Invalid Token.", LinkBluConPreferences.getValidateToken(ctx));
        Intent stopped;
        // Other services may be stopped first; stops are drained until BluConService's appears.
        do stopped = shadowOf(main.getApplication()).getNextStoppedService();
        while (!stopped.getComponent().getClassName().equals(BluConService.class.getName()));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** Main is finished and started again on each reader connect and disconnect; the watch's reload request reaches the new one only. */
    @Test
    public void aRestartedMainLeavesNoReloadReceiverBehind() throws Exception {
        startSignedIn(ann.token);
        // A second Main is created and fully destroyed while the first stays alive.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // LocalBroadcastManager keeps its action-to-receivers map in the private field mActions,
        // read here by reflection.
        java.util.Map<String, java.util.List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(ctx), "mActions");
        // Exactly one receiver remains for the reload action: the destroyed page's entry is gone
        // and the live page's stays.
        assertEquals(1, actions.get("com.ralrobex.linkblucon.wear.reload.home").size());
    }

    @Test
    public void drawerOpensEachPageAndToolbarIconsWork() throws Exception {
        startSignedIn(ann.token);
        // Gives the home fragment time to be added before it is checked.
        TestSupport.idleFor(500);
        assertTrue(page() instanceof HomeFragment);
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // false turns the animation off, so the drawer opens and closes at once.
        drawerLayout.openDrawer(GravityCompat.START, false);
        TestSupport.idle();
        TestSupport.screenshot(main, "main-drawer");
        drawerLayout.closeDrawer(GravityCompat.START, false);

        // items and pages are paired by index; the last item returns to Home, so the loop ends
        // where it began.
        int[] items = {R.id.nav_connect_blucon, R.id.nav_history, R.id.nav_settings, R.id.nav_help, R.id.nav_about_us,
                R.id.nav_buy_blu_con, R.id.nav_reports, R.id.nav_home};
        Class<?>[] pages = {BluConConnectFragment.class, HistoryFragment.class, SettingsFragment.class, HelpFragment.class,
                AboutFragment.class, BuyFragment.class, ReportsFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            drawer(items[i]);
            assertEquals(pages[i], page().getClass());
        }
        // Invite caregiver opens a dialog instead of a page, found by its caregiver list among all
        // shown dialogs.
        drawer(R.id.nav_invite_caregiver);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.listviewCaregiver) != null));

        Toolbar toolbar = main.findViewById(R.id.tool_bar_main_page);
        boolean voice = LinkBluConPreferences.isVoiceAlert(ctx);
        // The speech icon flips the voice-alert preference, whatever its starting value.
        toolbar.getMenu().performIdentifierAction(R.id.mainPageMenuItemSpeechIcon, 0);
        assertEquals(!voice, LinkBluConPreferences.isVoiceAlert(ctx));
        // The BluCon icon opens the connect page in the home frame.
        toolbar.getMenu().performIdentifierAction(R.id.mainPageMenuItemBluConIcon, 0);
        TestSupport.idle();
        assertTrue(page() instanceof BluConConnectFragment);
    }
}
