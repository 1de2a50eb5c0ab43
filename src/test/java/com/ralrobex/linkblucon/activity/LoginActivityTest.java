/*
 * Exercises LoginActivity's sign-in, registration, forgot-password and skip flows against a local
 * BackendServer. Each test checks what ends up in LinkBluConPreferences and on the server. setUp
 * registers Ann with the MD5 digest of her password, makes BluConService bindable and builds the
 * activity. The type and click helpers act on views by id, and signIn also clicks through the
 * first-time dialog. Flows that complete a sign-in land on the connect page, which skipConnectPage
 * leaves for MainActivity. Messages are read with latestDialogMessage, so every check sees only
 * the dialog shown last.
 */
package com.ralrobex.linkblucon.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.connect.BluConConnectFragment;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;
import com.ralrobex.linkblucon.service.BluConService;
import com.ralrobex.linkblucon.service.StickyService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import backend.BackendServer;

import static com.ralrobex.linkblucon.TestSupport.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginActivityTest {

    private BackendServer server;
    private LoginActivity login;
    /**
     * The application context is shared by every activity built here, so preferences written by
     * one screen are read back through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        // The server holds the digest rather than the password; later assertions show the app
        // sends and stores that same digest.
        server.register("ann@example.com", AppUtils.md5("secret1"), "Ann");
        // Prepared before the activity is built so that any bind made during setup or sign-in can
        // find the service.
        TestSupport.bindableService(BluConService.class);
        login = Robolectric.setupActivity(LoginActivity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
    }

    private void signIn(String email, String password) {
        type(R.id.editTextSignInUserName, email);
        type(R.id.editTextSignInPassword, password);
        click(R.id.buttonSignIn);
        // No one signed in on this phone before: the "another user" dialog comes first.
        ShadowDialog.getLatestDialog().findViewById(R.id.continueDialog).performClick();
    }

    /** Waits for the connect page that follows a sign-in, then leaves it through its Skip link. */
    private void skipConnectPage() throws Exception {
        // The sign-in reply arrives asynchronously, so the connect fragment is polled for rather
        // than looked up once.
        TestSupport.waitFor(() -> login.getSupportFragmentManager().findFragmentById(R.id.frameLayoutConnectPageMain) != null);
        BluConConnectFragment connect = (BluConConnectFragment) login.getSupportFragmentManager().findFragmentById(R.id.frameLayoutConnectPageMain);
        connect.getView().findViewById(R.id.textViewSkip).performClick();
        // Skip must start MainActivity straight from the login activity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInWithWrongThenRightPassword() throws Exception {
        // Profile flags are kept as "1" strings on the server; the sign-in reply turns them into
        // the boolean preferences checked below.
        server.user("ann@example.com").profile.put("voice_alert", "1");
        server.user("ann@example.com").profile.put("notifications", "1");
        type(R.id.editTextSignInUserName, "ann@example.com");
        // The e-mail is typed before the screenshot so the captured form shows a filled field.
        TestSupport.screenshot(login, "login");
        signIn("ann@example.com", "wrong1");
        // Matched exactly, leading space included; the still-empty email preference shows a failed
        // sign-in saves nothing.
        TestSupport.waitFor(() -> latestDialogMessage().equals(" Invalid e-mail or password."));
        assertEquals("", LinkBluConPreferences.getEmail(ctx));

        // Because nothing was saved, signIn meets the first-time dialog again and clicks through
        // it.
        signIn("ann@example.com", "secret1");
        skipConnectPage();
        assertEquals(server.user("ann@example.com").id, LinkBluConPreferences.getUserId(ctx));
        assertEquals(server.user("ann@example.com").token, LinkBluConPreferences.getLoginToken(ctx));
        assertEquals("Ann", LinkBluConPreferences.getFirstName(ctx));
        // The phone keeps the digest the backend takes, not the password.
        assertEquals(AppUtils.md5("secret1"), LinkBluConPreferences.getPassword(ctx));
        assertTrue(LinkBluConPreferences.isVoiceAlert(ctx));
        assertTrue(LinkBluConPreferences.isOutRangeNotification(ctx));
        // The first main page reports the reader as not connected, for a user who counts as signed in.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.finishAsyncTasks();
        // Exactly one disconnect report reaches the server, and no retry message appears, so the
        // report was accepted for this user.
        assertEquals(1, server.user("ann@example.com").disconnects.size());
        assertNotEquals(login.getString(R.string.pleaseTryAgain), latestDialogMessage());
    }

    @Test
    public void aProfileWithRepeatedVoiceSpeaksAtAnInterval() throws Exception {
        server.user("ann@example.com").profile.put("voice_alert", "1");
        server.user("ann@example.com").profile.put("repeat_voice", "1");
        signIn("ann@example.com", "secret1");
        skipConnectPage();
        // A reading of 250 stamped with the current time gives the voice service a fresh value to
        // speak.
        TestSupport.storeReading(ctx, System.currentTimeMillis(), 250);
        // Without an available language the speech engine's init would not report success for the
        // US locale.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<StickyService> voice = Robolectric.buildService(StickyService.class).create().startCommand(0, 1);
        // The worker thread is a private field, so it is read by reflection.
        Thread worker = ReflectionHelpers.getField(voice.get(), "worker");
        // One utterance, then the worker waits out an interval instead of calling itself again at once.
        TestSupport.waitFor(() -> worker.getState() == Thread.State.TIMED_WAITING);
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init is completed by hand through the shadow's listener, which makes the service speak.
        shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The value is spoken as a float with the unit, so 250 becomes "250.0MG/DL".
        assertEquals("Your glucose is 250.0MG/DL", shadowOf(first).getLastSpokenText());
        Thread.sleep(500);
        // After 500 ms there is still no new TextToSpeech instance and the worker is still
        // waiting, so nothing was spoken a second time right away.
        assertSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(Thread.State.TIMED_WAITING, worker.getState());
        voice.destroy();
    }

    @Test
    public void registerRejectsAUsedEmailThenSignsTheNewAccountIn() throws Exception {
        // Switches the same activity to its registration form.
        click(R.id.buttonRegisterNow);
        type(R.id.firstName, "Bob");
        type(R.id.lastName, "Stone");
        type(R.id.password, "secret2");
        // The year of birth and the country come from their pickers.
        login.findViewById(R.id.dateOfBirth).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.dialogDatePicker)).setValue(1985);
        // Only the year is picked; the server later records it as 1985-01-01.
        ShadowDialog.getLatestDialog().findViewById(R.id.doneDialogPicker).performClick();
        // As with the year, an ACTION_UP touch opens the country list dialog.
        login.findViewById(R.id.countryOfResidence).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        ListView countries = ShadowDialog.getLatestDialog().findViewById(R.id.countryList);
        // The item at position 2 is read before it is clicked, so the expected country is not
        // hard-coded.
        String country = countries.getAdapter().getItem(2).toString();
        countries.performItemClick(null, 2, 2);

        // Ann's address from setUp is already taken, so the first submit must be refused.
        type(R.id.email, "ann@example.com");
        click(R.id.doneSignUp);
        TestSupport.waitFor(() -> latestDialogMessage().equals(login.getString(R.string.emailAlreadyUsed)));

        // Only the e-mail changes; every other field keeps what was entered for the first attempt.
        type(R.id.email, "bob@example.com");
        click(R.id.doneSignUp);
        skipConnectPage();
        BackendServer.User bob = server.user("bob@example.com");
        // The new account stores the digest of "secret2", and the profile stores the picked year
        // and country.
        assertEquals(AppUtils.md5("secret2"), bob.password);
        assertEquals("1985-01-01", bob.profile.get("dob"));
        assertEquals(country, bob.profile.get("country"));
        assertEquals(bob.token, LinkBluConPreferences.getLoginToken(ctx));
        assertEquals("Stone", LinkBluConPreferences.getLastName(ctx));
    }

    @Test
    public void forgotPasswordTellsUnknownFromKnownEmails() throws Exception {
        // Opens the forgot-password form.
        click(R.id.textViewForgotPassword);
        type(R.id.forgetEmail, "nobody@example.com");
        click(R.id.reset);
        TestSupport.waitFor(() -> latestDialogMessage().equals(login.getString(R.string.emailNotRegistered)));

        type(R.id.forgetEmail, "ann@example.com");
        click(R.id.reset);
        TestSupport.waitFor(() -> latestDialogMessage().equals(login.getString(R.string.checkEmailForReset)));
        // The unknown address added no mail, since Ann's is the first entry in the list.
        assertEquals("ann@example.com", server.resetMails.get(0));
    }

    @Test
    public void skipUsesTheAppWithoutAnAccount() throws Exception {
        // Skip shows a dialog with skipLoginMsg; continuing leads to an AlertDialog whose positive
        // button confirms going on as a guest.
        click(R.id.textViewSkipSignIn);
        assertEquals(login.getString(R.string.skipLoginMsg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogSkipbtn)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.continueDialog).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        skipConnectPage();
        // A guest has no user id stored.
        assertEquals("", LinkBluConPreferences.getUserId(ctx));
    }

    /** A reply that is not JSON (a proxy's error page, say) still ends the wait dialog of the sign-in. */
    @Test
    public void theWaitEndsWhenTheReplyIsNotJson() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL below.
        com.sun.net.httpserver.HttpServer proxy = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes();
            // The reply is a 502 status with an HTML body, so the sign-in receives text that is
            // not JSON.
            ex.sendResponseHeaders(502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        proxy.start();
        // The sign-in is pointed at the proxy through this system property.
        System.setProperty("linkblucon.api.url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/app-server/ios/");
        signIn("ann@example.com", "secret1");
        // Runs the sign-in task to its end before the dialogs are inspected.
        TestSupport.finishAsyncTasks();
        proxy.stop(0);
        // Every ProgressDialog shown during the attempt must be dismissed by now.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof android.app.ProgressDialog) assertFalse(shown.isShowing());
        }
    }

    /** The rules the forms check before anything is sent: an empty field or a malformed e-mail stops them. */
    @Test
    public void formsStopAtAnEmptyFieldOrABadEmail() {
        // The e-mail is checked first: an empty field and "ann@" both fail, and only with a valid
        // address does an empty password give its own message.
        signInAlert("", "secret1", R.string.enterValidEmailMsg);
        signInAlert("ann@", "secret1", R.string.enterValidEmailMsg);
        signInAlert("ann@example.com", "", R.string.enterPasswordMsg);

        click(R.id.buttonRegisterNow);
        String[][] fields = {{"", "Stone", "a@b.co", "1985", "secret2", "Chad"}, {"Bob", "", "a@b.co", "1985", "secret2", "Chad"},
                {"Bob", "Stone", "a@b", "1985", "secret2", "Chad"}, {"Bob", "Stone", "a@b.co", "", "secret2", "Chad"},
                {"Bob", "Stone", "a@b.co", "1985", "", "Chad"}, {"Bob", "Stone", "a@b.co", "1985", "secret2", ""}};
        int[] alerts = {R.string.enterFirstNameMsg, R.string.enterLastNameMsg, R.string.enterValidEmailMsg, R.string.enterYOBMsg,
                R.string.enterPasswordMsg, R.string.enterCountryMsg};
        int[] ids = {R.id.firstName, R.id.lastName, R.id.email, R.id.dateOfBirth, R.id.password, R.id.countryOfResidence};
        for (int i = 0; i < fields.length; i++) {
            // All six fields are rewritten on every round, so no value from an earlier row
            // remains.
            for (int f = 0; f < ids.length; f++) type(ids[f], fields[i][f]);
            click(R.id.doneSignUp);
            assertEquals(login.getString(alerts[i]), latestDialogMessage());
        }
        // Only Ann from setUp exists, so no rejected form reached the server.
        assertEquals(1, server.users.size());

        // A fresh activity shows the sign-in page again, so the forgot-password link can be
        // clicked.
        login = Robolectric.setupActivity(LoginActivity.class);
        click(R.id.textViewForgotPassword);
        // An empty reset address and one without "@" both give enterValidEmailMsg, and no reset
        // mail is sent.
        click(R.id.reset);
        assertEquals(login.getString(R.string.enterValidEmailMsg), latestDialogMessage());
        type(R.id.forgetEmail, "ann.example.com");
        click(R.id.reset);
        assertEquals(login.getString(R.string.enterValidEmailMsg), latestDialogMessage());
        assertTrue(server.resetMails.isEmpty());
    }

    private void signInAlert(String email, String password, int alert) {
        type(R.id.editTextSignInUserName, email);
        type(R.id.editTextSignInPassword, password);
        click(R.id.buttonSignIn);
        assertEquals(login.getString(alert), latestDialogMessage());
    }
}
