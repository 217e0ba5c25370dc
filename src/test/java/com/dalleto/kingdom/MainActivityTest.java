/*
 * Holds the Robolectric helpers that AccountScreenTest also imports, plus tests of the menu, the
 * guest page, back and gamepad keys, pause handling and load errors. Views are found by walking
 * the decor view tree and matching whole texts. await and script poll the main looper up to 1000
 * times with 10 ms sleeps, about ten seconds, so answers from the account worker can land. The
 * page inside the WebView never runs: each script the app evaluates is caught through
 * ShadowWebView and answered with the value the page would return. answered is static, shared by
 * every test in the JVM, so one callback is never handed out twice.
 */
package com.dalleto.kingdom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import accountserver.AccountServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base URL of the bundled guest page, and the one URL the WebView client lets the WebView load
     * itself.
     */
    static final String GUEST = "file:///android_asset/game/index.html";
    /**
     * ShadowWebView keeps reporting the last callback, so this remembers the one already returned
     * and script waits for a newer one.
     */
    private static ValueCallback<String> answered;

    /** AccountClient reads the server's origin once a run, so the server starts before any. */
    @Before public void startAccountServer() throws Exception { AccountServer.start(); }

    /** Out of touch mode, as on a device driven by a gamepad, buttons take focus. */
    @Before public void useGamepad() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    }

    static WebView web(Activity activity) {
        // The first WebView in the tree, taken even when hidden, since the page stays GONE behind
        // the menu.
        return shown(activity.getWindow().getDecorView(), WebView.class, false).get(0);
    }

    /**
     * Depth-first, parent before children, so results follow layout order; with visibleOnly a
     * hidden view prunes its whole subtree.
     */
    static <T extends View> List<T> shown(View view, Class<T> type, boolean visibleOnly) {
        List<T> found = new ArrayList<>();
        if (visibleOnly && !view.isShown()) return found;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            found.addAll(shown(((ViewGroup) view).getChildAt(i), type, visibleOnly));
        return found;
    }

    static TextView find(Activity activity, String text) { return find(activity, text, TextView.class); }

    /**
     * First visible view whose whole text equals text; null means none, which tests use to assert
     * that a text is absent.
     */
    static <T extends TextView> T find(Activity activity, String text, Class<T> type) {
        for (T view : shown(activity.getWindow().getDecorView(), type, true))
            if (view.getText().toString().equals(text)) return view;
        return null;
    }

    /** Runs the main looper until the text shows, as the account worker answers. */
    static TextView await(Activity activity, String text) throws InterruptedException {
        // After 1000 rounds of idle and a 10 ms sleep, about ten seconds, the failure lists every
        // visible text to show what the screen held instead.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView view = find(activity, text);
            if (view != null) return view;
            Thread.sleep(10);
        }
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(activity.getWindow().getDecorView(), TextView.class, true))
            texts.add(view.getText().toString());
        throw new AssertionError("Not shown: " + text + " in " + texts);
    }

    static void click(Activity activity, String label) throws InterruptedException {
        // Waiting first lets a label the worker has yet to show become clickable; if the text is
        // on a view that isn't a Button, find gives null and performClick throws
        // NullPointerException.
        await(activity, label);
        find(activity, label, Button.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next script the app sends the page and returns the callback to answer. */
    static ValueCallback<String> script(Activity activity, String start) throws InterruptedException {
        ShadowWebView web = shadowOf(web(activity));
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
            // Needs both a callback other than the one last returned and a matching prefix, so two
            // scripts with the same prefix in a row are each waited for.
            if (callback != null && callback != answered
                    && web.getLastEvaluatedJavascript().startsWith(start)) {
                return answered = callback;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No script " + start + "; last: " + web.getLastEvaluatedJavascript());
    }

    /** Finishes loading the guest page as the WebView would, and the page shows its hooks. */
    static void pageReady(Activity activity) throws InterruptedException {
        WebView web = web(activity);
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand; the app then
        // checks for the page's hooks, and "true" answers that check.
        shadowOf(web).getWebViewClient().onPageFinished(web, GUEST);
        script(activity, "!!(window.dalletoAndroidReadSlots").onReceiveValue("true");
    }

    static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test public void startShowsTheMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertNotNull(find(activity, "v1.0 alpha"));
        assertNull("the logo decodes", find(activity, "THE KINGDOM OF DALLETO"));
        assertNotNull(find(activity, "Guest Play"));
        assertNotNull(find(activity, "Guest Play works offline. Sign in for cloud saves."));
        assertNotNull(find(activity, "A BBR Production · 2026"));
        // The WebView exists from launch but stays GONE while the menu shows.
        assertEquals(View.GONE, web(activity).getVisibility());
    }

    @Test public void guestPlayLoadsTheBundledPage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        click(activity, "Guest Play");
        // Guest Play loads the page as data under the guest base URL, and the data holds the
        // accounts flag assignment.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web(activity)).getLastLoadDataWithBaseURL();
        assertEquals(GUEST, page.baseUrl);
        assertTrue(page.data.contains("window.DALLETO_ANDROID_ACCOUNTS=true;"));
        assertEquals(View.VISIBLE, web(activity).getVisibility());
        assertNull(find(activity, "Login / Register"));
    }

    @Test public void readyPageSuspendsBehindOverlaysAndItsLinksSwitchScreens() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        pageReady(activity);
        // The menu was open before the page finished, so it is suspended now.
        assertEquals("window.dalletoAndroidSuspend&&window.dalletoAndroidSuspend();",
            shadowOf(web).getLastEvaluatedJavascript());
        // Only the guest URL stays in the WebView; other links and the app's own scheme are taken
        // over, and the accounts and menu addresses switch screens.
        assertFalse(client.shouldOverrideUrlLoading(web, GUEST));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.org/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "dalleto://accounts"));
        await(activity, "Login");
        assertTrue(client.shouldOverrideUrlLoading(web, "dalleto://menu"));
        await(activity, "Login / Register");
    }

    @Test public void backAndGamepadMoveBetweenScreens() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // On the menu, back asks before leaving.
        activity.onBackPressed();
        assertEquals("Leave Dalleto?", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // In the game, back goes to the page's hook; an answer other than true shows the menu.
        click(activity, "Guest Play");
        activity.onBackPressed();
        script(activity, "(function(){if(window.dalletoAndroidBack)").onReceiveValue("false");
        assertTrue(await(activity, "Login / Register").isFocused());
        // A clicks the focused Login / Register; B does nothing while the session request runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(0, KeyEvent.KEYCODE_BUTTON_A));
        activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(0, KeyEvent.KEYCODE_BUTTON_B));
        assertNotNull(find(activity, "Connecting securely…"));
        await(activity, "Guest Play always remains available.");
        // Once the form shows, B goes back to the menu.
        activity.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(0, KeyEvent.KEYCODE_BUTTON_B));
        assertNotNull(find(activity, "Login / Register"));
    }

    @Test public void pauseWaitsForTheSuspendScriptAndLoadErrorsOfferRetry() throws Exception {
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView web = web(activity);
        controller.pause();
        // Pausing sends the suspend script; WebView.onPause waits for its answer.
        ValueCallback<String> suspended = script(activity, "window.dalletoAndroidSuspend&&");
        controller.resume();
        // The answer arrives after resume, so it must not pause the WebView.
        suspended.onReceiveValue("null");
        assertFalse(shadowOf(web).wasOnPauseCalled());
        controller.pause();
        script(activity, "window.dalletoAndroidSuspend&&").onReceiveValue("null");
        // Answered while still paused, the suspend does pause the WebView.
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();

        click(activity, "Guest Play");
        // A main-frame load error on the guest URL shows a dialog whose negative button returns to
        // the menu.
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame(GUEST), null);
        assertEquals("Could not load the guest game", dialogTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find(activity, "Login / Register"));
    }

    /**
     * A GET request for url that marks itself as the main frame, with no headers, not a redirect
     * and no gesture.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
