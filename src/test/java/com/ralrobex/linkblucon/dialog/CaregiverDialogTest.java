/*
 * Drives the caregiver screen opened from MainActivity's drawer against a local BackendServer,
 * comparing what the list shows with the invitations the server holds. setUp registers a patient
 * and stores her credentials before the activity is built. open reopens the screen and waits for
 * the list request, and invite fills and submits the form and returns the alert that follows. rows
 * and serverRows put both sides into the same sorted line form, so one assertEquals checks a whole
 * list. onServer seeds invitations directly into the server's map, keyed by email.
 */
package com.ralrobex.linkblucon.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ralrobex.linkblucon.R;
import com.ralrobex.linkblucon.TestSupport;
import com.ralrobex.linkblucon.activity.MainActivity;
import com.ralrobex.linkblucon.data.Account;
import com.ralrobex.linkblucon.database.GlucoseDatabase;
import com.ralrobex.linkblucon.helper.AppUtils;
import com.ralrobex.linkblucon.helper.LinkBluConPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.ralrobex.linkblucon.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The caregiver screen, opened from MainActivity's drawer, against the backend stand-in. */
@RunWith(AppTestRunner.class)
public class CaregiverDialogTest {

    private BackendServer server;
    private BackendServer.User patient;
    private MainActivity main;
    /**
     * The caregiver screen last found by open, or null before the first open.
     */
    private Dialog screen;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start();
        server.useForApp();
        patient = server.register("pat@example.com", AppUtils.md5("secret1"), "Pat");
        Context ctx = RuntimeEnvironment.getApplication();
        LinkBluConPreferences.setEmail(ctx, "pat@example.com");
        LinkBluConPreferences.setPassword(ctx, "secret1");
        LinkBluConPreferences.setLoginToken(ctx, patient.token);
        LinkBluConPreferences.setUserId(ctx, patient.id);
        // Built last, after the credentials are stored, so the activity starts with the patient's
        // credentials.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Drawer "Invite caregiver"; waits for the list request to come back. */
    private void open() throws Exception {
        // Closes the screen already open, so that after reopening only the new one is showing and
        // gets picked up.
        if (screen != null) screen.findViewById(R.id.backToHome).performClick();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_invite_caregiver, 0);
        awaitReply();
        // Scans every dialog shown so far and keeps the last one that is still showing and holds
        // the caregiver list.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.listviewCaregiver) != null) screen = d;
    }

    private void awaitReply() throws Exception {
        // Assumes the latest dialog is the progress dialog of a request just made; any other
        // dialog type fails the cast.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> !progress.isShowing());
    }

    /** Fills the invite form and presses Done; returns the alert shown afterwards. */
    private String invite(String first, String last, String email) throws Exception {
        screen.findViewById(R.id.addCaregiver).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.firstName)).setText(first);
        ((EditText) form.findViewById(R.id.lastName)).setText(last);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        form.findViewById(R.id.doneDialogCaregiver).performClick();
        // When the submit shows no progress dialog, there is no reply to wait for and the wait is
        // skipped.
        if (ShadowDialog.getLatestDialog() instanceof ProgressDialog) awaitReply();
        return alert();
    }

    private String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Yields null when no alert exists or the latest one is already closed; dismissing it
        // keeps the same alert from being read twice.
        String text = alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
        if (alert != null) alert.dismiss();
        return text;
    }

    private ListView list() {
        return screen.findViewById(R.id.listviewCaregiver);
    }

    /** The rows shown, as sorted lines "first last email status action". */
    private String rows() {
        // The Account getters hold, in this order, first name, last name, email, status and
        // patient action, as the match with serverRows shows; sorting makes list order irrelevant.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            Account a = (Account) list().getAdapter().getItem(i);
            lines.add(a.getName() + " " + a.getEndpoint() + " " + a.getUrl() + " " + a.getToken() + " " + a.getRegion() + "\n");
        }
        Collections.sort(lines);
        return String.join("", lines);
    }

    /** The stand-in's invitations that are not deleted, in the same form. */
    private String serverRows() throws Exception {
        List<String> lines = new ArrayList<>();
        for (JSONObject invitation : patient.invitations.values()) {
            // Deleted invitations are skipped, matching what the list hides.
            if (invitation.getString("caregiver_status").equals("Deleted")) continue;
            lines.add(invitation.getString("caregiver_first_name") + " " + invitation.getString("caregiver_last_name") + " "
                    + invitation.getString("receiver_user_email") + " " + invitation.getString("caregiver_status") + " "
                    + invitation.getString("patient_action") + "\n");
        }
        Collections.sort(lines);
        return String.join("", lines);
    }

    /** The row the list shows at this position. */
    private View row(int position) {
        // Idles first so the list has laid out its children; the position counts visible children.
        TestSupport.idle();
        return list().getChildAt(position);
    }

    /** An invitation the stand-in holds from before this run (the caregiver's side sets the status). */
    private void onServer(String first, String email, String status, String action) throws Exception {
        // All seeded invitations share the last name Roe, id 7 and the same datetime string.
        patient.invitations.put(email, new JSONObject().put("receiver_user_email", email).put("caregiver_first_name", first)
                .put("caregiver_last_name", "Roe").put("caregiver_status", status).put("patient_action", action)
                .put("invitation_id", 7).put("datetime", "1700000000000"));
    }

    @Test
    public void listIsTakenFromTheBackend() throws Exception {
        Account stale = new Account();
        stale.setName("Old");
        stale.setEndpoint("Roe");
        stale.setUrl("old@example.com");
        // A local row with no invitation on the server, which the reload must remove.
        new GlucoseDatabase(main).insertCaregiver(stale);
        onServer("Ann", "ann@example.com", "Accepted", "Follow");
        onServer("Ben", "ben@example.com", "Deleted", "Follow");
        onServer("Cal", "cal@example.com", "Invited", "Follow");
        open();
        // The stale local row is pruned, the deleted invitation hidden.
        assertEquals(serverRows(), rows());
        Switch follow = row(0).findViewById(R.id.followSwitch);
        assertTrue(follow.getVisibility() == View.VISIBLE && follow.isChecked());
    }

    @Test
    public void anErrorReplyToTheListKeepsTheStoredCaregivers() throws Exception {
        onServer("Ann", "ann@example.com", "Accepted", "Follow");
        CaregiverDialog dialog = new CaregiverDialog(main);
        // Waits for the dialog's own list request first, so the error reply injected next is the
        // last one handled.
        awaitReply();
        dialog.onJsonMessage(main, new JSONObject().put("success", "false").put("msg", "Something went wrong."), "getInvitation");
        assertEquals(1, new GlucoseDatabase(main).getCaregivers().size());
    }

    @Test
    public void aRefusedInvitationIsNotReportedAsSent() throws Exception {
        open();
        // Sent meanwhile from another phone: the stand-in refuses it as a duplicate.
        onServer("Bob", "bob@example.com", "Invited", "Follow");
        // Seeded after the screen loaded, so the local list still looks empty and the refusal
        // comes from the server's reply; the alert text keeps its leading space.
        assertEquals(" Invitation already sent.", invite("Bob", "Day", "bob@example.com"));
        assertEquals("", rows());
    }

    @Test
    public void inviteTwoCaregivers() throws Exception {
        server.register("cy@example.com", AppUtils.md5("secret2"), "Cy");
        open();
        assertEquals(0, list().getAdapter().getCount());
        assertEquals(main.getString(R.string.invitationSentToNonExisting), invite("Bob", "Day", "bob@example.com"));
        assertEquals(main.getString(R.string.invitationSentToExisting), invite("Cy", "Eve", "cy@example.com"));
        // Before the list is reloaded, the action field of a fresh invite is empty, hence the
        // trailing space in each line.
        assertEquals("Bob Day bob@example.com Invited \nCy Eve cy@example.com Invited \n", rows());
        open();
        assertEquals(serverRows(), rows());
        assertEquals("Invited", ((TextView) row(1).findViewById(R.id.invited)).getText().toString());
    }

    @Test
    public void followAndUnfollow() throws Exception {
        open();
        invite("Ann", "Roe", "ann@example.com");
        // Marks the invitation accepted on the server, so the reopened row carries the accepted
        // status.
        patient.invitations.get("ann@example.com").put("caregiver_status", "Accepted");
        open();
        row(0).findViewById(R.id.followSwitch).performClick();
        awaitReply();
        assertEquals("Unfollow", patient.invitations.get("ann@example.com").getString("patient_action"));
        // The row is updated from the reply without reopening the screen.
        assertEquals("Ann Roe ann@example.com Accepted Unfollow\n", rows());
        assertFalse(((Switch) row(0).findViewById(R.id.followSwitch)).isChecked());
        row(0).findViewById(R.id.followSwitch).performClick();
        awaitReply();
        assertEquals("Follow", patient.invitations.get("ann@example.com").getString("patient_action"));
        open();
        assertEquals(serverRows(), rows());
    }

    @Test
    public void deleteInvitation() throws Exception {
        onServer("Ann", "ann@example.com", "Accepted", "Follow");
        onServer("Cal", "cal@example.com", "Invited", "Follow");
        open();
        row(0).findViewById(R.id.deleteImg).performClick();
        // Deletion asks for confirmation first; continueDialog accepts it.
        ShadowDialog.getLatestDialog().findViewById(R.id.continueDialog).performClick();
        awaitReply();
        assertEquals(main.getString(R.string.invitationHasBeenDeleted), alert());
        // The server keeps the invitation and marks it Deleted rather than removing it.
        assertEquals("Deleted", patient.invitations.get("ann@example.com").getString("caregiver_status"));
        assertEquals("Cal Roe cal@example.com Invited Follow\n", rows());
        open();
        assertEquals(serverRows(), rows());
        // A deleted caregiver is no duplicate: invited again, the list still syncs to one row for her.
        assertEquals(main.getString(R.string.invitationSentToNonExisting), invite("Ann", "Roe", "ann@example.com"));
        // Re-inviting her was allowed because a Deleted entry does not count as an existing
        // invite; serverRows skips Deleted entries, so a match here means one visible row for her.
        open();
        assertEquals(serverRows(), rows());
    }

    @Test
    public void sixthAndDuplicateAreRefused() throws Exception {
        open();
        invite("Bob", "Day", "bob@example.com");
        // The same email with a different first name is refused with the duplicate alert, and the
        // server keeps the first name from the first invite.
        assertEquals(main.getString(R.string.alreadyInvite), invite("Robert", "Day", "bob@example.com"));
        assertEquals("Bob", patient.invitations.get("bob@example.com").getString("caregiver_first_name"));
        for (int i = 2; i <= 5; i++) invite("C" + i, "Day", "c" + i + "@example.com");
        assertEquals(5, list().getAdapter().getCount());
        // With five rows, the add button shows the limit alert at once instead of the form, and no
        // sixth invitation reaches the server.
        screen.findViewById(R.id.addCaregiver).performClick();
        assertEquals(main.getString(R.string.reachMaxLimit), alert());
        assertEquals(5, patient.invitations.size());
    }
}
