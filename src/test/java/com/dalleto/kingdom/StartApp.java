/*
 * Runs the app once at a fixed phone size with native graphics and asserts nothing: start orders
 * the two captures, and show prints and draws each one.
 */
package com.dalleto.kingdom;

import static com.dalleto.kingdom.MainActivityTest.await;
import static com.dalleto.kingdom.MainActivityTest.click;
import static com.dalleto.kingdom.MainActivityTest.shown;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import accountserver.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the app's host here. This launches MainActivity as a phone would,
 * with the account server's stand-in on this machine, prints the texts of the screen that shows
 * and writes target/start-menu.png; then it presses Login / Register and does the same for the
 * account screen (target/start-accounts.png). Left out of the plain test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Started before the activity so that the account screen opened below can connect.
     */
    @Test public void start() throws Exception {
        AccountServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "menu");
        click(activity, "Login / Register");
        await(activity, "Guest Play always remains available.");
        show(activity, "accounts");
    }

    private static void show(Activity activity, String name) throws Exception {
        System.out.println("== " + name);
        View screen = activity.getWindow().getDecorView();
        for (TextView text : shown(screen, TextView.class, true)) System.out.println(text.getText());
        // Draws the decor view at its laid-out size; native graphics mode gives real pixels, and
        // 360×640 dp at xhdpi (2×) makes about a 720×1280 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must exist or this throws FileNotFoundException; PNG is lossless, so
        // quality 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
