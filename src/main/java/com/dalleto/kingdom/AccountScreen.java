/*
 * Builds the optional account screen in code inside a scrolling column and drives it from network
 * replies: login, registration and recovery forms, then a cloud-save list with manual upload and
 * load per slot. Every server call goes through task(), which sets busy, disables the views, runs
 * the request on a single worker thread and posts the outcome back to the UI thread. After
 * sign-in, slots() shows a placeholder and refresh() checks the session, fetches cloud slots,
 * reads device slots from the activity and rebuilds the list. A finished transfer turns the
 * transfer buttons off until the next refresh, because the listed revisions are then stale.
 */
package com.dalleto.kingdom;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountScreen {

    final ScrollView view;
    private final MainActivity activity;
    /**
     * One thread runs the requests in order, so the client's cookie and CSRF state is touched by
     * one call at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LinearLayout content;
    private final AccountClient client = new AccountClient();
    /**
     * Keyed by view identity; holds each view's enabled flag from before a request so
     * setEnabled(true) can restore it.
     */
    private final IdentityHashMap<View,Boolean> enabledBeforeRequest =
            new IdentityHashMap<>();
    private TextView status;
    /**
     * Signed-in user from the last session or sign-in reply, null while signed out; refresh()
     * compares its id with the live session.
     */
    private JSONObject user;
    /**
     * Kept in step with the status line so header() can show the last message again after a
     * rebuild.
     */
    private String message = "Sign in or create an optional account. Device saves stay unchanged.";
    /**
     * True while a request or device read runs; clicks are dropped and canLeave() answers false.
     */
    private boolean busy;

    AccountScreen(MainActivity activity) {
        this.activity = activity;
        view = new ScrollView(activity);
        view.setFillViewport(true);
        view.setBackgroundColor(0xFF061528);
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(32));
        view.addView(content);
        form("login");
    }

    /**
     * Converts dp to whole pixels, e.g. 24 at density 2.75 gives 66.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int spSize) {
        TextView result = new TextView(activity);
        result.setText(value);
        result.setTextSize(spSize);
        result.setTextColor(0xFFF1EEE2);
        result.setPadding(0, dp(10), 0, dp(10));
        content.addView(result);
        return result;
    }

    private Button button(String label, Runnable action) {
        Button result = new Button(activity);
        result.setText(label);
        result.setMinHeight(dp(52));
        result.setTextColor(0xFF061528);
        result.setBackgroundTintList(ColorStateList.valueOf(0xFFD1B134));
        // Clicks that arrive while busy are ignored, on top of the views being disabled.
        result.setOnClickListener(unused -> { if (!busy) action.run(); });
        content.addView(result);
        return result;
    }

    private EditText field(String label, boolean password) {
        text(label, 14);
        EditText result = new EditText(activity);
        result.setSingleLine(true);
        result.setTextColor(0xFFFFFFFF);
        result.setHintTextColor(0xFFBDCBD7);
        result.setMinHeight(dp(52));
        // Both branches are text input; only the password variation hides what is typed.
        result.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        content.addView(result);
        return result;
    }

    private void header(String title) {
        // Removes every view, so each screen is rebuilt from scratch and old buttons disappear.
        content.removeAllViews();
        text(title, 26);
        status = text(message, 15);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    private void status(String value) {
        message = value;
        status.setText(value);
    }

    boolean canLeave() { return !busy; }

    /**
     * Interrupts a running request and stops queued ones from starting.
     */
    void close() { worker.shutdownNow(); }

    /**
     * Runs on the worker thread; any exception it throws becomes the status text.
     */
    interface Task { JSONObject run() throws Exception; }
    /**
     * Runs on the UI thread with the reply, after the views are re-enabled.
     */
    interface Result { void done(JSONObject response); }

    private void task(Task work, Result done) {
        // A second request while one runs is dropped, not queued.
        if (busy) return;
        busy = true;
        setEnabled(content, false);
        status("Connecting securely…");
        worker.execute(() -> {
            try {
                JSONObject response = work.run();
                activity.runOnUiThread(() -> {
                    // If the activity is going away the callback is skipped, leaving busy and the
                    // disabled views as they are.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    busy = false;
                    setEnabled(content, true);
                    done.done(response);
                });
            } catch (Exception error) {
                // Network failures get a fixed message; other exceptions, such as those thrown by
                // AccountClient, show their own message, with a fallback when it is null.
                String feedback = error instanceof IOException
                        ? "Could not reach account services. Check your connection. Your device saves are unchanged."
                        : error.getMessage();
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    busy = false;
                    setEnabled(content, true);
                    status(feedback == null ? "The request failed. Your device saves are unchanged."
                            : feedback);
                });
            }
        });
    }

    // Disabling remembers each view's previous state so re-enabling restores it.
    private void setEnabled(ViewGroup group, boolean enabled) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (enabled) {
                // Only views recorded while disabling are restored; views built after disabling
                // have no entry and keep their own state.
                Boolean previous = enabledBeforeRequest.remove(child);
                if (previous != null) child.setEnabled(previous);
            } else {
                enabledBeforeRequest.put(child, child.isEnabled());
                child.setEnabled(false);
            }
            // Recurses so views nested inside child layouts are handled too.
            if (child instanceof ViewGroup) {
                setEnabled((ViewGroup) child, enabled);
            }
        }
    }

    void open() {
        // Checks the current session with a GET before deciding which screen to show.
        task(() -> client.request("session", null, 0), response -> {
            user = response.optJSONObject("user");
            // Set before form() or slots() so the new header shows it.
            message = user == null ? "Guest Play always remains available."
                    : "Signed in as " + user.optString("username");
            if (user == null) form("login"); else slots();
        });
    }

    /**
     * mode is login, register or recover; the same string is sent as the action of the sign-in
     * POST.
     */
    private void form(String mode) {
        header(mode.equals("register") ? "Create account" :
                mode.equals("recover") ? "Recover account" : "Login");
        EditText username = field("Username · 3–24 letters, numbers or underscores", false);
        // Only the recover form has a recovery code field and only login skips the confirm field;
        // null marks a field that is not shown.
        EditText recovery = mode.equals("recover") ? field("Saved recovery code", false) : null;
        EditText password = field(mode.equals("recover") ?
                "New password · at least 10 characters" : "Password · at least 10 characters", true);
        EditText confirm = mode.equals("login") ? null : field("Confirm password", true);
        button(mode.equals("register") ? "Register" :
                mode.equals("recover") ? "Reset password" : "Login", () -> {
            String accountName = username.getText().toString();
            String secret = password.getText().toString();
            if (!accountName.matches("[A-Za-z0-9_]{3,24}")) {
                status("Use a username of 3–24 letters, numbers or underscores.");
                return;
            }
            // Counts code points rather than chars and limits UTF-8 bytes: ten 4-byte emoji are 40
            // bytes and pass, while twenty are 80 bytes and fail.
            if (secret.codePointCount(0, secret.length()) < 10 ||
                    StandardCharsets.UTF_8.encode(secret).remaining() > 72) {
                status("Use at least 10 password characters, with a maximum of 72 bytes.");
                return;
            }
            if (confirm != null && !secret.equals(confirm.getText().toString())) {
                status("The passwords do not match.");
                return;
            }
            JSONObject credentials = new JSONObject();
            try {
                credentials.put("username", accountName).put("password", secret);
                if (recovery != null) credentials.put("recoveryCode", recovery.getText().toString());
            } catch(Exception ignored) { return; }
            // Password fields are cleared before the request starts; the values travel only in
            // credentials.
            password.setText("");
            if (confirm != null) confirm.setText("");
            // A fresh session GET first refreshes cookies and the CSRF token so the POST that
            // follows carries a current token.
            task(() -> { client.request("session", null, 0); return client.request(mode, credentials, 0); }, response -> {
                user = response.optJSONObject("user");
                if (user == null) { status("The server did not confirm a signed-in account. Try again."); return; }
                message = "Signed in as " + user.optString("username") + ". Nothing was uploaded or replaced.";
                // Empty when the reply has no recoveryCode; a code is shown once in a dialog that
                // back and outside taps cannot dismiss.
                String displayedRecoveryCode = response.optString("recoveryCode");
                // The slot screen is built first so the dialog opens over it.
                slots();
                if (!displayedRecoveryCode.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Keep your recovery code")
                            .setMessage("Account: " + user.optString("username") + "\n\n" +
                                    displayedRecoveryCode + "\n\nKeep this privately. It is shown only now and can reset your password.")
                            .setCancelable(false)
                            .setPositiveButton("I saved it", null)
                            .setNeutralButton("Copy code", (dialog, which) -> {
                                ClipboardManager clipboard = (ClipboardManager)
                                        activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboard.setPrimaryClip(ClipData.newPlainText(
                                        "Dalleto recovery code", displayedRecoveryCode));
                            })
                            .show();
                }
            });
        });
        // Each form links to the other two modes, then to Guest Play and the main menu.
        if (!mode.equals("login")) button("Back to Login", () -> form("login"));
        if (!mode.equals("register")) button("Create an account", () -> form("register"));
        if (!mode.equals("recover")) button("Forgot password?", () -> form("recover"));
        button("Guest Play", activity::playBundled);
        button("Main menu", activity::returnToMenu);
    }

    private void slots() {
        // Placeholder screen until refresh() rebuilds it with slot details.
        header("Cloud saves · " + user.optString("username"));
        text("Transfers are manual. Upload copies a device slot to the cloud. Load replaces the matching device slot and keeps a recovery copy.", 15);
        button("Play on this device", activity::playBundled);
        button("Refresh slots", this::refresh);
        // Logout is a POST with an empty body, so it carries the CSRF token.
        button("Sign out", () -> task(() -> client.request("logout", new JSONObject(), 0), response -> {
            user = null; message = "Signed out. Device saves are unchanged."; form("login");
        }));
        button("Main menu", activity::returnToMenu);
        refresh();
    }

    private void refresh() {
        task(() -> {
            JSONObject session = client.request("session", null, 0).optJSONObject("user");
            // Fails when there is no session or it belongs to a different user id than the one
            // shown; optLong gives 0 when an id is missing.
            if (session == null || session.optLong("id") != user.optLong("id")) {
                throw new Exception("Your session changed. Return to the main menu and sign in again.");
            }
            return client.request("slots", null, 0);
        }, response -> {
            JSONArray cloudSlots = response.optJSONArray("slots");
            if (cloudSlots == null) {
                status("The server did not return a slot list. Refresh before transferring.");
                return;
            }
            // Locks input again while the activity reads device saves, because task() has already
            // re-enabled the views.
            busy = true;
            setEnabled(content, false);
            activity.readDeviceSlots(deviceSlots -> {
                busy = false;
                setEnabled(content, true);
                if (deviceSlots == null) {
                    status("Device saves are not ready. Return to the main menu and try again. Nothing was replaced.");
                    return;
                }
                header("Cloud saves · " + user.optString("username"));
                // task() left its Connecting text in message; that text is swapped for a prompt,
                // while any other message is kept.
                status(message.startsWith("Connecting") ? "Choose a transfer, or keep playing on this device." : message);
                text("Transfers are manual. Loading keeps a local recovery copy before replacing a device slot.", 15);

                // Cloud slot 3 is only listed when it still holds a save.
                boolean showRetiredCloudSlot = false;
                for (int index = 0; index < cloudSlots.length(); index++) {
                    if (cloudSlots.optJSONObject(index) != null
                            && cloudSlots.optJSONObject(index).optInt("slot") == 3) {
                        showRetiredCloudSlot = true;
                    }
                }
                // Slots 1 and 2 always show; slot 3 appears only when a cloud record has slot 3,
                // e.g. stored slots 1 and 3 give three rows.
                int visibleSlotCount = showRetiredCloudSlot ? 3 : 2;
                for (int slot = 1; slot <= visibleSlotCount; slot++) {
                    JSONObject cloud = null;
                    for (int index = 0; index < cloudSlots.length(); index++) {
                        JSONObject record = cloudSlots.optJSONObject(index);
                        // If the list repeats a slot number, the later record wins.
                        if (record != null && record.optInt("slot") == slot) cloud = record;
                    }
                    // Device slots are indexed from zero, so slot 1 reads index 0.
                    JSONObject deviceSlot = deviceSlots.optJSONObject(slot - 1);
                    JSONObject device = deviceSlot == null ? null : deviceSlot.optJSONObject("data");
                    text(slot == 3 ? "Retired cloud slot 3 · recovery only" : "Slot " + slot, 21);
                    // A slot flagged invalid with no readable data shows as unreadable rather than
                    // empty.
                    text("Device: " + (device == null
                            ? (deviceSlot != null && deviceSlot.optBoolean("invalid")
                                ? "Unreadable — recover it in the game" : "Empty")
                            : hero(device)), 15);
                    text("Cloud: " + (cloud == null ? "Empty" :
                            cloud.optString("hero_name") + " · Combat " + cloud.optInt("combat_level") +
                            "\nSaved " + cloud.optString("updated_at") + " UTC"), 15);
                    // Uploads go only to slots 1 and 2; retired slot 3 can only be loaded.
                    if (slot <= 2) {
                        // The loop variable is copied into finals so each button captures its own
                        // slot and record.
                        final int deviceSlotNumber = slot;
                        final JSONObject cloudRecord = cloud;
                        // Enabled only when the device slot holds data.
                        button("Upload device slot " + slot, () ->
                                confirmUpload(deviceSlotNumber, deviceSlot, cloudRecord))
                                .setEnabled(device != null);
                    }
                    final int cloudSlotNumber = slot;
                    final JSONObject cloudRecord = cloud;
                    // Needs a cloud record and a device slot that exists and is not marked
                    // invalid, so slot 3 stays disabled when the device list has no third entry.
                    button("Load cloud slot " + slot, () ->
                            confirmLoad(cloudSlotNumber, deviceSlot, cloudRecord))
                            .setEnabled(cloud != null && deviceSlot != null
                                    && !deviceSlot.optBoolean("invalid"));
                }
                button("Play on this device", activity::playBundled);
                button("Refresh slots", this::refresh);
                button("Sign out", () -> task(() -> client.request("logout", new JSONObject(), 0),
                        ignored -> { user = null; message = "Signed out. Device saves are unchanged."; form("login"); }));
                button("Main menu", activity::returnToMenu);
            });
        });
    }

    private String hero(JSONObject data) {
        // Falls back to Adventurer when no name is present; a missing level prints 0.
        return data.optString("name", "Adventurer") + " · Combat " + data.optInt("level");
    }

    private void confirmUpload(int slot, JSONObject deviceSlot, JSONObject cloud) {
        new AlertDialog.Builder(activity)
                .setTitle("Upload slot " + slot + "?")
                .setMessage("Copy " + hero(deviceSlot.optJSONObject("data")) + " to " + user.optString("username") +
                        "’s cloud slot " + slot + ". " + (cloud == null ? "The cloud slot is empty." :
                        "This replaces " + cloud.optString("hero_name") + " saved " + cloud.optString("updated_at") + " UTC."))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Upload", (ignored, choice) -> task(() -> {
                    JSONObject body = new JSONObject()
                            .put("slot", slot)
                            .put("expectedRevision", cloud == null ? 0 : cloud.optInt("revision"))
                            .put("save", deviceSlot.getJSONObject("data"))
                            .put("gameVersion", activity.gameVersion());
                    return client.request("save", body, 0);
                }, response -> {
                    status("Upload completed. Your device save is unchanged. Refresh slots before another transfer.");
                    // Listed revisions are stale after a write, so transfers wait for a refresh.
                    disableTransfers();
                })).show();
    }

    private void confirmLoad(int slot, JSONObject deviceSlot, JSONObject cloud) {
        new AlertDialog.Builder(activity)
                .setTitle("Load cloud slot " + slot + "?")
                .setMessage("Load " + cloud.optString("hero_name") + " saved " +
                        cloud.optString("updated_at") + " UTC into device slot " + slot + ". " +
                        (deviceSlot.optJSONObject("data") == null ? "This device slot is empty." :
                        "This replaces " + hero(deviceSlot.optJSONObject("data")) + " and keeps a local recovery copy."))
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Load", (ignored, choice) -> task(() ->
                        client.request("load", null, slot), response -> {
                    JSONObject loadedSave = response.optJSONObject("save");
                    // Rejects the reply when it has no save or its revision differs from the one
                    // the user confirmed, e.g. listed 4 but loaded 5.
                    if (loadedSave == null || response.optInt("revision") != cloud.optInt("revision")) {
                        status("The cloud slot changed. Refresh slots and review it before loading.");
                        disableTransfers();
                        return;
                    }
                    busy = true;
                    setEnabled(content, false);
                    // Passes the slot's previous raw text, or null when raw is absent or JSON
                    // null, together with the loaded save.
                    activity.storeDeviceSlot(slot, loadedSave,
                            deviceSlot.isNull("raw") ? null : deviceSlot.optString("raw"), stored -> {
                        busy = false;
                        setEnabled(content, true);
                        status(stored.optBoolean("ok")
                                ? "Cloud adventure loaded. Choose Play on this device to continue. Refresh slots before another transfer."
                                : stored.optString("error", "The device save could not be replaced."));
                        // Runs on success and failure alike, so any further transfer needs a
                        // refresh.
                        disableTransfers();
                    });
                })).show();
    }

    /**
     * Finds transfer buttons by label prefix among content's direct children, so renaming those
     * labels stops them being disabled here.
     */
    private void disableTransfers() {
        for (int index = 0; index < content.getChildCount(); index++) {
            if (content.getChildAt(index) instanceof Button) {
                Button button = (Button) content.getChildAt(index);
                String label = button.getText().toString();
                if (label.startsWith("Upload device") || label.startsWith("Load cloud")) {
                    button.setEnabled(false);
                }
            }
        }
    }
}
