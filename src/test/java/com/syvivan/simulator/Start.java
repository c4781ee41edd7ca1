/*
 * Runs one start rather than asserting anything. It brings the app online, launches it as Device
 * does in a 360 by 640 dp window, prints the cover's status, the login button's label and state
 * and whether the WebView is visible, then draws the decor view and saves it as a PNG. NATIVE
 * graphics mode makes draw() produce real pixels, and the qualifiers fix the window size of the
 * picture.
 */
package com.syvivan.simulator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start (mvn -q test -Dtest=Start): Android starts the app from its launcher intent on
 * Robolectric, and this prints the auth cover's text and writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        Device.online(true);
        MainActivity activity = Device.launch().get();
        // The looper is drained first, so the status text and layout reflect the work posted
        // during start.
        ShadowLooper.idleMainLooper();
        View window = activity.getWindow().getDecorView();
        AuthEntryView cover = Device.cover(activity);
        System.out.println("status: " + cover.status.getText());
        System.out.println("button: " + cover.login.getText() + (cover.login.isEnabled() ? " (enabled)" : " (disabled)"));
        System.out.println("WebView: " + (Device.webView(activity).getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/start.png");
    }
}
