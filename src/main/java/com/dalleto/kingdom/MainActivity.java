package com.dalleto.kingdom;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Serves both as the base and history URL of the loaded guest HTML and as the only URL the
     * page may navigate to; blocked() compares it with exact string equality.
     */
    private static final String GUEST =
        "file:///android_asset/game/index.html";

    private FrameLayout frame;
    private WebView game;
    private AccountScreen accounts;
    private ScrollView menu;
    private Button loginButton;
    /**
     * gameReady is reset on every guest load and becomes true only after onPageFinished finds both
     * bridge functions; resumed lets the deferred onPause callback tell whether the activity came
     * back meanwhile.
     */
    private boolean menuVisible, accountsVisible, resumed, gameReady;

    /**
     * Receives null when the game is not ready or the script result does not parse as a JSON
     * array.
     */
    interface DeviceSlots { void done(JSONArray slots); }

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(0xFF061528);

        game = new WebView(this);
        game.setBackgroundColor(0xFF061528);
        game.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings s = game.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSupportZoom(false);
        s.setDisplayZoomControls(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(game, false);
        game.setWebChromeClient(new WebChromeClient());
        game.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return blocked(url);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                return blocked(r.getUrl().toString());
            }
            private boolean blocked(String raw) {
                if (raw == null) return true;
                if ("dalleto://menu".equals(raw)) {
                    // Posting defers the screen switch until the WebView callback has returned.
                    game.post(new Runnable() { @Override public void run() { showMenu(); } });
                    return true;
                }
                if ("dalleto://accounts".equals(raw)) {
                    game.post(() -> showAccounts());
                    return true;
                }
                return !raw.equals(GUEST);
            }
            @Override public void onPageFinished(WebView v, String url) {
                // The script yields the string "true" only when both functions exist. At startup
                // the page loads behind the menu, because onCreate calls openPage and then
                // showMenu, so the page is suspended as soon as it proves ready.
                v.evaluateJavascript(
                    "!!(window.dalletoAndroidReadSlots&&window.dalletoAndroidSuspend)",
                    r -> {
                        gameReady = "true".equals(r);
                        if (gameReady && (menuVisible || accountsVisible)) pauseBundled();
                    });
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r,
                                                  WebResourceError e) {
                // Only main-frame failures raise the dialog, and none do while the menu is
                // showing; the dialog cannot be dismissed without picking Retry, which reloads the
                // same URL, or Main menu.
                if (!r.isForMainFrame() || menuVisible) return;
                String url = r.getUrl().toString();
                boolean https = url.startsWith("https://");
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle(https ? "Could not connect" : "Could not load the guest game")
                    .setMessage(https
                        ? "Online accounts need an internet connection. Guest Play is available from the main menu."
                        : "The bundled game could not be opened. Return to the main menu and try again.")
                    .setPositiveButton("Retry", (d, i) -> openPage(url))
                    .setNegativeButton("Main menu", (d, i) -> showMenu())
                    .setCancelable(false).show();
            }
        });
        frame.addView(game, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(frame);
        // On API 30 and later the window draws edge to edge and the frame is padded by the insets;
        // older versions let the frame fit the system windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Api30.configure(this, frame);
        else frame.setFitsSystemWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Api33.register(this);
        enterImmersive();
        // Order matters here: openPage touches menu, so createMenu must run first; the menu is
        // added after the account view and so sits above it; openPage hides the menu and showMenu
        // then reveals it again over the loaded game.
        accounts = new AccountScreen(this);
        frame.addView(accounts.view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        accounts.view.setVisibility(View.GONE);
        createMenu();
        openPage(GUEST);
        showMenu();
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) gives 44.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void createMenu() {
        menu = new ScrollView(this);
        menu.setFillViewport(true);
        menu.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xFF173A5E, 0xFF061528, 0xFF061528 }));

        FrameLayout pad = new FrameLayout(this);
        pad.setPadding(dp(16), dp(20), dp(16), dp(20));
        menu.addView(pad, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout card = new LinearLayout(this) {
            // Caps the card at 440dp while the parent offers full width; on a wide screen the card
            // stays 440dp and Gravity.CENTER centres it, while on a narrow one it takes the full
            // available width.
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(
                    Math.min(MeasureSpec.getSize(widthMeasureSpec), dp(440)),
                    MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setPadding(dp(22), dp(24), dp(22), dp(20));
        card.setBackground(menuSurface(0xFF0C2138, 0xFF36506A, 20, 1));
        pad.addView(card, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));

        ImageView logoView = new ImageView(this);
        BitmapFactory.Options logoOptions = new BitmapFactory.Options();
        // With inScaled false the bitmap keeps its file dimensions, and setFilterBitmap(false)
        // below draws it scaled without smoothing.
        logoOptions.inScaled = false;
        Bitmap logo = BitmapFactory.decodeResource(getResources(),
            getResources().getIdentifier("menu_logo", "drawable", getPackageName()), logoOptions);
        logoView.setImageBitmap(logo);
        logoView.setAdjustViewBounds(true);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (logoView.getDrawable() instanceof BitmapDrawable)
            ((BitmapDrawable) logoView.getDrawable()).setFilterBitmap(false);
        logoView.setContentDescription("The Kingdom of Dalleto");
        card.addView(logoView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // A text title stands in when no logo bitmap was decoded.
        if (logo == null) {
            TextView title = new TextView(this);
            title.setText("THE KINGDOM OF DALLETO");
            title.setTextColor(0xFFD1B134);
            title.setTextSize(25);
            card.addView(title);
        }

        TextView version = new TextView(this);
        version.setText("v" + gameVersion() + " alpha");
        version.setTextColor(0xFFBDCBD7);
        version.setTextSize(11);
        version.setLetterSpacing(0.12f);
        version.setPadding(0, dp(8), 0, 0);
        card.addView(version);

        MenuSceneView scene = new MenuSceneView(this);
        LinearLayout.LayoutParams sceneParams =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sceneParams.topMargin = dp(18);
        sceneParams.bottomMargin = dp(20);
        card.addView(scene, sceneParams);

        loginButton = new Button(this);
        loginButton.setText("Login / Register");
        styleMenuButton(loginButton, 0xFFD1B134, 0xFF061528, 0xFFE4CA69);
        loginButton.setOnClickListener(v -> showAccounts());
        card.addView(loginButton, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        Button play = new Button(this);
        play.setText("Guest Play");
        play.setMinHeight(dp(58));
        styleMenuButton(play, 0xFF173A5E, 0xFFF1EEE2, 0xFF526D87);
        play.setOnClickListener(v -> openPage(GUEST));
        LinearLayout.LayoutParams guestParams =
            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        guestParams.topMargin = dp(12);
        card.addView(play, guestParams);

        TextView local = new TextView(this);
        local.setText("Guest Play works offline. Sign in for cloud saves.");
        local.setTextSize(12);
        local.setTextColor(0xFFBDCBD7);
        local.setGravity(Gravity.CENTER);
        local.setPadding(0, dp(16), 0, 0);
        card.addView(local);

        TextView credit = new TextView(this);
        credit.setText("A BBR Production · 2026");
        credit.setTextColor(0xFFD1B134);
        credit.setTextSize(10);
        credit.setLetterSpacing(0.08f);
        credit.setPadding(0, dp(18), 0, 0);
        card.addView(credit);

        frame.addView(menu, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * radius and strokeDp are given in dp and converted here; a strokeDp of 0 gives no visible
     * outline.
     */
    private GradientDrawable menuSurface(int fill, int stroke, int radius, int strokeDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(radius));
        shape.setStroke(dp(strokeDp), stroke);
        return shape;
    }

    private void styleMenuButton(
        Button b, int fill, int text, int stroke) {

        b.setAllCaps(false);
        b.setTextSize(17);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setTextColor(text);
        b.setMinHeight(dp(58));
        b.setPadding(dp(16), dp(14), dp(16), dp(14));
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first matching entry, so the focused entry, with its 2dp
        // light outline, must come before the empty catch-all state or it would never be shown.
        states.addState(new int[] { android.R.attr.state_focused },
            menuSurface(fill, 0xFFF1EEE2, 12, 2));
        states.addState(new int[0], menuSurface(fill, stroke, 12, 1));
        // The third argument is the ripple mask, which keeps the ripple inside the rounded shape.
        b.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x44FFFFFF), states, menuSurface(0xFFFFFFFF, 0xFFFFFFFF, 12, 0)));
    }

    /**
     * Focusing the login button gives gamepad A in onKeyDown a button to click.
     */
    private void showMenu() {
        menuVisible = true; accountsVisible = false; pauseBundled();
        game.setVisibility(View.GONE);
        if (accounts != null) accounts.view.setVisibility(View.GONE);
        menu.setVisibility(View.VISIBLE);
        loginButton.requestFocus();
    }

    /**
     * Does nothing until onPageFinished has confirmed the bridge, so no script runs against a page
     * that lacks it.
     */
    private void pauseBundled() {
        if (gameReady) game.evaluateJavascript(
            "window.dalletoAndroidSuspend&&window.dalletoAndroidSuspend();", null);
    }

    private void showAccounts() {
        pauseBundled();
        accountsVisible = true; menuVisible = false;
        game.setVisibility(View.GONE);
        menu.setVisibility(View.GONE);
        accounts.view.setVisibility(View.VISIBLE);
        accounts.open();
    }

    /**
     * Both leave the account screen only when accounts.canLeave() returns true; otherwise the
     * current screen stays.
     */
    void returnToMenu() { if (accounts.canLeave()) showMenu(); }
    void playBundled() {
        if (accounts.canLeave()) openPage(GUEST);
    }

    /**
     * Any exception yields "unknown"; a null versionName is returned as it is.
     */
    String gameVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) { return "unknown"; }
    }

    void readDeviceSlots(DeviceSlots slots) {
        if (!gameReady) { slots.done(null); return; }
        // If the function is missing, the && expression gives undefined, the callback gets "null",
        // and new JSONArray("null") throws, so done(null) is called.
        game.evaluateJavascript("window.dalletoAndroidReadSlots&&window.dalletoAndroidReadSlots()",
            value -> {
                try { slots.done(new JSONArray(value)); }
                catch (Exception e) { slots.done(null); }
            });
    }

    void storeDeviceSlot(int slot, JSONObject data, String fingerprint,
                         AccountScreen.Result result) {
        // The fingerprint reaches the page either as a quoted string literal or as a bare null.
        String expected = fingerprint == null ? "null"
            : JSONObject.quote(fingerprint);
        // For example, slot 2, data {"a":1} and a null fingerprint give
        // window.dalletoAndroidStoreSlot(2,"{\"a\":1}",null).
        String code = "window.dalletoAndroidStoreSlot(" + slot + "," +
            JSONObject.quote(data.toString()) + "," + expected + ")";
        game.evaluateJavascript(code, value -> {
            // A reply that does not parse as a JSON object is reported as an empty object.
            try { result.done(new JSONObject(value)); }
            catch (Exception e) { result.done(new JSONObject()); }
        });
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // B acts as back only over the menu or accounts; during play it falls through to the
        // default handling. A on the menu is always consumed, even when no button has focus.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_B && (menuVisible || accountsVisible)) {
            handleBack(); return true;
        }
        if (menuVisible && keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            View focused = menu.findFocus();
            if (focused instanceof Button) focused.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * For the guest page, gameReady drops to false until the new page passes its bridge check. If
     * reading fails, the method returns before any visibility change, so the current screen stays.
     * Other URLs are loaded directly.
     */
    private void openPage(String url) {
        if (GUEST.equals(url)) {
            gameReady = false;
            try {
                game.loadDataWithBaseURL(GUEST, readBundledGame(), "text/html", "UTF-8", GUEST);
            } catch (IOException e) {
                new AlertDialog.Builder(this)
                    .setTitle("Guest game unavailable")
                    .setMessage("The bundled game could not be read: " + e.getMessage() +
                        "\n\nLogin remains available from the main menu. Your device saves were not cleared.")
                    .setPositiveButton("OK", null).show();
                return;
            }
        } else {
            game.loadUrl(url);
        }
        accountsVisible = false;
        if (accounts != null) accounts.view.setVisibility(View.GONE);
        menuVisible = false;
        menu.setVisibility(View.GONE);
        game.setVisibility(View.VISIBLE);
        game.requestFocus();
    }

    /**
     * At the final throw apkFailure is always set, because the APK attempt either returns or
     * records an IOException; the combined message names both failures.
     */
    private String readBundledGame() throws IOException {
        // Read the page straight from the installed APK, falling back to the asset manager.
        IOException apkFailure = null;
        try (ZipFile apk = new ZipFile(getApplicationInfo().sourceDir)) {
            ZipEntry entry = apk.getEntry("assets/game/index.html");
            if (entry == null)
                throw new IOException("Game entry is missing from the installed APK");
            try (InputStream input = apk.getInputStream(entry)) {
                return readGameStream(input);
            }
        } catch (IOException e) {
            apkFailure = e;
        }
        try (InputStream asset = getAssets().open("game/index.html")) {
            return readGameStream(asset);
        } catch (IOException assetFailure) {
            throw new IOException("APK: " + apkFailure.getMessage() +
                "; assets: " + assetFailure.getMessage());
        }
    }

    private String readGameStream(InputStream input) throws IOException {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = input.read(buffer)) != -1) {
                // The limit is checked before each chunk is written: with 7,990,000 bytes held and
                // a full 16384-byte read, the total of 8,006,384 exceeds 8,000,000 and the read
                // fails.
                if (bytes.size() + n > 8_000_000)
                    throw new IOException("Bundled game exceeds the supported size");
                bytes.write(buffer, 0, n);
            }
            String html = new String(bytes.toByteArray(), "UTF-8");
            // HTML without this marker string is rejected as if unreadable, so openPage shows its
            // error dialog.
            if (!html.contains("window.DALLETO_ANDROID_ACCOUNTS=true;"))
                throw new IOException("Bundled game failed its startup check");
            return html;
        }
    }

    /**
     * Called at creation, on regaining window focus and on resume, so the bars are hidden again
     * after they reappear.
     */
    @SuppressWarnings("deprecation") private void enterImmersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { Api30.hideBars(this); return; }
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) enterImmersive();
    }

    /**
     * game is null after onDestroy. Over accounts back defers to canLeave, on the menu it asks to
     * exit, and in play the page gets the first chance; if it has no dalletoAndroidBack handler,
     * the reply is not "true" and the menu opens.
     */
    private void handleBack() {
        if (game == null) return;
        if (accountsVisible) { returnToMenu(); return; }
        if (menuVisible) {
            new AlertDialog.Builder(this).setTitle("Leave Dalleto?")
                .setPositiveButton("Exit", (d, i) -> finish())
                .setNegativeButton("Stay", null).show();
            return;
        }
        game.evaluateJavascript(
            "(function(){if(window.dalletoAndroidBack){window.dalletoAndroidBack();return true;}return false;})()",
            new ValueCallback<String>() {
                @Override public void onReceiveValue(String value) {
                    if (!"true".equals(value) && game != null) showMenu();
                }
            });
    }

    /**
     * Pre-Android 13 path; on API 33 and later the callback registered in Api33 also routes here.
     */
    @Override public void onBackPressed() {
        handleBack();
    }

    @Override protected void onPause() {
        resumed = false;
        // The suspend call and the beforeunload event give the page a chance to react before the
        // WebView is paused.
        if (game != null) game.evaluateJavascript(
            "window.dalletoAndroidSuspend&&window.dalletoAndroidSuspend();" +
            "window.dispatchEvent(new Event('beforeunload'));",
            new ValueCallback<String>() {
                @Override public void onReceiveValue(String value) {
                    // Pause the view only after the script ran, unless the activity resumed meanwhile.
                    if (game != null && !resumed) { game.onPause(); game.pauseTimers(); }
                }
            });
        super.onPause();
    }

    @Override protected void onResume() {
        // resumed is set before the timers restart, so a pending onPause callback sees it and
        // skips pausing.
        super.onResume(); resumed = true;
        if (game != null) { game.resumeTimers(); game.onResume(); }
        enterImmersive();
    }

    @Override protected void onDestroy() {
        if (accounts != null) accounts.close();
        // Nulling game makes late callbacks, such as the onPause and handleBack script replies,
        // skip their work.
        if (game != null) { game.destroy(); game = null; }
        super.onDestroy();
    }

    /**
     * Holds the API 30 calls apart; they are reached only behind SDK_INT checks.
     */
    private static final class Api30 {
        static void configure(final MainActivity activity, final FrameLayout frame) {
            activity.getWindow().setDecorFitsSystemWindows(false);
            frame.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override public WindowInsets onApplyWindowInsets(
                    View v, WindowInsets insets) {
                    // Including ime in the padding shrinks the visible content above the soft
                    // keyboard once decor fitting is turned off.
                    Insets i = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                    frame.setPadding(i.left, i.top, i.right, i.bottom);
                    // Returning the insets unconsumed lets child views receive them too.
                    return insets;
                }
            });
            frame.requestApplyInsets();
        }
        static void hideBars(MainActivity activity) {
            WindowInsetsController c = activity.getWindow().getInsetsController();
            if (c != null) {
                // Hidden bars come back briefly on a swipe and then hide again.
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        }
    }

    private static final class Api33 {
        static void register(final MainActivity activity) {
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                    // Routes the Android 13 back gesture through the same handleBack logic as the
                    // key path.
                    @Override public void onBackInvoked() { activity.handleBack(); }
                });
        }
    }
}
