/*
 * Drives MainActivity's account screen under Robolectric against the in-process AccountServer,
 * using MainActivityTest's helpers to wait for texts, click buttons and answer the scripts the app
 * sends the WebView. The page itself never runs, so each evaluated script is answered by hand:
 * deviceSlots replies with DEVICE whenever the screen reads device slots, and the store-slot
 * script gets either ok or an error. Each test opens the screen signed out and registers a fresh
 * username, because the server keeps accounts for the whole JVM. The tests then walk form checks,
 * login, recovery, sign-out and slot transfers, answering each script in the order the screen
 * sends them.
 */
package com.dalleto.kingdom;

import static com.dalleto.kingdom.MainActivityTest.await;
import static com.dalleto.kingdom.MainActivityTest.click;
import static com.dalleto.kingdom.MainActivityTest.dialogTitle;
import static com.dalleto.kingdom.MainActivityTest.find;
import static com.dalleto.kingdom.MainActivityTest.pageReady;
import static com.dalleto.kingdom.MainActivityTest.script;
import static com.dalleto.kingdom.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import accountserver.AccountServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
    /**
     * Save body for device slot 1 and for the other client's upload; its name and level 3 give the
     * device label checked after register, and the final load expects it as the quoted last
     * argument of the store script.
     */
    private static final String AYLA = "{\"name\":\"Ayla\",\"level\":3}";
    /** Device slots as the page's dalletoAndroidReadSlots answers them. */
    private static final String DEVICE = "[{\"raw\":" + JSONObject.quote(AYLA) + ",\"data\":" + AYLA +
        ",\"invalid\":false},{\"raw\":null,\"data\":null,\"invalid\":false}," +
        "{\"raw\":\"{broken\",\"data\":null,\"invalid\":true}]";

    /**
     * start returns at once when the server already runs, so this costs nothing after the first
     * test.
     */
    @Before public void startAccountServer() throws Exception { AccountServer.start(); }

    /**
     * Base-36 nanoTime gives a new name on every call, at most 13 digits after the "u", inside the
     * 3–24 limit the register form checks; a reused name would be refused by the server as taken.
     */
    private static String newName() { return "u" + Long.toString(System.nanoTime(), 36); }

    /** Launches the app with the guest page ready and opens the account screen, signed out. */
    private static MainActivity openAccounts() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        pageReady(activity);
        click(activity, "Login / Register");
        // This hint shows only once the session request has answered and the signed-out form is
        // up, so the returned activity is ready for clicks.
        await(activity, "Guest Play always remains available.");
        return activity;
    }

    private static void fill(Activity activity, String... values) {
        // Only visible fields, in tree order, so values fill the open form top to bottom:
        // username, password and confirmation to register, username and password to log in, or
        // username, code, new password and confirmation to recover; extra values throw
        // IndexOutOfBoundsException.
        List<EditText> fields = shown(activity.getWindow().getDecorView(), EditText.class, true);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    /**
     * Gives null when no visible Button has exactly this label, so a caller's isEnabled then
     * throws NullPointerException rather than failing an assertion.
     */
    private static Button button(Activity activity, String label) {
        return find(activity, label, Button.class);
    }

    /** Answers the page's device slots, as the refresh that follows sign-in asks for them. */
    private static void deviceSlots(Activity activity) throws Exception {
        // DEVICE lists three device slots: a readable one, an empty one and an unreadable one;
        // "Slot 1" appears only once the screen has rebuilt its list from that answer.
        script(activity, "window.dalletoAndroidReadSlots&&").onReceiveValue(DEVICE);
        await(activity, "Slot 1");
    }

    private static void refresh(Activity activity) throws Exception {
        // A finished transfer leaves its buttons disabled until a refresh, and each refresh reads
        // device slots again, so that read must be answered too.
        click(activity, "Refresh slots");
        deviceSlots(activity);
    }

    /** Fills the open form, sends it and returns the recovery code that its dialog shows. */
    private static String recoveryCode(Activity activity, String name, String button,
                                       String... fields) throws Exception {
        fill(activity, fields);
        click(activity, button);
        await(activity, "Cloud saves · " + name);
        // The code is read while its dialog is still the latest; confirm then dismisses it, and
        // the refresh that sign-in starts waits on the page's slot read.
        String code = shownCode();
        confirm();
        deviceSlots(activity);
        return code;
    }

    /** The recovery code in the dialog that register and recover show. */
    private static String shownCode() {
        assertEquals("Keep your recovery code", dialogTitle());
        // The second blank-line-separated paragraph of the message is the code, e.g. "Keep
        // it\n\nCODE\n\nSave it" gives CODE; a message without a blank line throws
        // ArrayIndexOutOfBoundsException.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n\n")[1];
    }

    private static void press(int which) {
        // Idling the main looper runs the work the click posted before the caller looks at the
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() { press(AlertDialog.BUTTON_POSITIVE); }

    @Test public void registerChecksTheFormThenSignsInWithARecoveryCode() throws Exception {
        MainActivity activity = openAccounts();
        click(activity, "Create an account");
        String name = newName();
        // The first three submissions each break one rule in turn: a two-letter username, the
        // nine-character "too short", then a confirmation that differs only in one letter's case.
        fill(activity, "no", "long enough", "long enough");
        click(activity, "Register");
        assertNotNull(find(activity, "Use a username of 3–24 letters, numbers or underscores."));
        fill(activity, name, "too short", "too short");
        click(activity, "Register");
        assertNotNull(find(activity, "Use at least 10 password characters, with a maximum of 72 bytes."));
        fill(activity, name, "long enough", "long enougH");
        click(activity, "Register");
        assertNotNull(find(activity, "The passwords do not match."));

        fill(activity, name, "long enough", "long enough");
        click(activity, "Register");
        await(activity, "Cloud saves · " + name);
        String code = shownCode();
        // The neutral button copies the code, which is read back from the clipboard; the slot read
        // that sign-in started still has to be answered afterwards.
        press(AlertDialog.BUTTON_NEUTRAL);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        deviceSlots(activity);
        assertNotNull(find(activity, "Choose a transfer, or keep playing on this device."));
    }

    @Test public void loginRecoverAndSignOut() throws Exception {
        MainActivity activity = openAccounts();
        String name = newName();
        click(activity, "Create an account");
        String code = recoveryCode(activity, name, "Register", name, "first password", "first password");
        click(activity, "Sign out");
        await(activity, "Signed out. Device saves are unchanged.");

        fill(activity, name, "wrong password");
        click(activity, "Login");
        await(activity, "Wrong username or password.");
        fill(activity, name, "first password");
        click(activity, "Login");
        await(activity, "Cloud saves · " + name);
        deviceSlots(activity);
        click(activity, "Sign out");

        // Recovery uses the code from registration; the server issues a new code on every recover,
        // hence assertNotEquals, and the later login proves the password was replaced.
        click(activity, "Forgot password?");
        String newCode = recoveryCode(activity, name, "Reset password",
            name, code, "second password", "second password");
        assertNotEquals(code, newCode);
        click(activity, "Sign out");
        await(activity, "Signed out. Device saves are unchanged.");
        fill(activity, name, "second password");
        click(activity, "Login");
        await(activity, "Cloud saves · " + name);
    }

    @Test public void refreshListsSlotsAndTransfersSaves() throws Exception {
        MainActivity activity = openAccounts();
        String name = newName();
        click(activity, "Create an account");
        recoveryCode(activity, name, "Register", name, "a password", "a password");
        // Right after register the cloud has no slots: readable device slot 1 can be uploaded,
        // empty device slot 2 can't, and nothing can be loaded.
        assertNotNull(find(activity, "Device: Ayla · Combat 3"));
        assertNotNull(find(activity, "Slot 2"));
        assertNull(find(activity, "Retired cloud slot 3 · recovery only"));
        assertTrue(button(activity, "Upload device slot 1").isEnabled());
        assertFalse(button(activity, "Upload device slot 2").isEnabled());
        assertFalse(button(activity, "Load cloud slot 1").isEnabled());

        click(activity, "Upload device slot 1");
        assertEquals("Upload slot 1?", dialogTitle());
        confirm();
        await(activity, "Upload completed. Your device save is unchanged. Refresh slots before another transfer.");
        // Uploading leaves slot 1 at revision 1 on the server and disables the button until the
        // next refresh.
        assertFalse(button(activity, "Upload device slot 1").isEnabled());

        // Another device of the same account keeps the retired slot 3.
        AccountClient other = new AccountClient();
        // A second AccountClient holds its own session; its write to slot 3 at revision 0 reaches
        // the app's screen only through the refresh below.
        other.request("login", new JSONObject().put("username", name).put("password", "a password"), 0);
        other.request("save", new JSONObject().put("slot", 3).put("expectedRevision", 0)
            .put("save", new JSONObject().put("name", "Old").put("level", 9)).put("gameVersion", "1.0"), 0);
        refresh(activity);
        assertNotNull(find(activity, "Retired cloud slot 3 · recovery only"));
        assertNotNull(find(activity, "Device: Unreadable — recover it in the game"));
        // Cloud slot 1 now holds the upload, so it can be loaded; the retired slot 3 can't.
        assertTrue(button(activity, "Load cloud slot 1").isEnabled());
        assertFalse(button(activity, "Load cloud slot 3").isEnabled());

        // The page refuses the load: its error is shown.
        click(activity, "Load cloud slot 1");
        confirm();
        // The store script starts with the slot number; answering ok:false makes the screen show
        // the page's error text as is.
        String store = "window.dalletoAndroidStoreSlot(1,";
        script(activity, store).onReceiveValue("{\"ok\":false,\"error\":\"Device slot 1 changed.\"}");
        await(activity, "Device slot 1 changed.");

        // A stale revision: the server refuses the upload, and a load checks it before writing.
        refresh(activity);
        // Expected revision 1 matches the earlier upload, so this write succeeds and moves slot 1
        // to revision 2 while the screen still holds revision 1; both the upload and the load then
        // refuse.
        other.request("save", new JSONObject().put("slot", 1).put("expectedRevision", 1)
            .put("save", new JSONObject(AYLA)).put("gameVersion", "1.0"), 0);
        click(activity, "Upload device slot 1");
        confirm();
        await(activity, "Cloud slot 1 was changed elsewhere. Refresh slots first.");
        click(activity, "Load cloud slot 1");
        confirm();
        await(activity, "The cloud slot changed. Refresh slots and review it before loading.");

        refresh(activity);
        click(activity, "Load cloud slot 1");
        assertEquals("Load cloud slot 1?", dialogTitle());
        confirm();
        script(activity, store).onReceiveValue("{\"ok\":true}");
        // The load hands the page the cloud save as one quoted JSON string, the last argument of
        // the store script.
        assertTrue(shadowOf(MainActivityTest.web(activity)).getLastEvaluatedJavascript()
            .endsWith("," + JSONObject.quote(AYLA) + ")"));
        await(activity, "Cloud adventure loaded. Choose Play on this device to continue. Refresh slots before another transfer.");
    }

    @Test public void unreachableServerShowsTheConnectivityMessage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Stopping after launch but before the click makes the session request fail; finally
        // restarts the server, on the same port, for later tests.
        AccountServer.stop();
        try {
            click(activity, "Login / Register");
            await(activity, "Could not reach account services. Check your connection. Your device saves are unchanged.");
        } finally {
            AccountServer.start();
        }
    }
}
