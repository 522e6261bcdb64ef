/*
 * Runs under Robolectric with native graphics and a fixed small screen, so the picture always has
 * the same size. The single test answers the splash's two prompts in order, and after each one
 * idles the main looper long enough for the posted work to run. It then builds MainActivity from
 * the intent the splash started. Two helpers walk the view tree for visible texts and draw the
 * decor view into a PNG.
 */
package com.garrivel.wirelessair;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import standin.DeviceStandIn;

/**
 * Starts the app: the splash with a manifold stand-in switched on and remembered as the last one,
 * the system prompts answered as a user would, then the main screen. Prints the texts on the screen
 * reached and writes its picture to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        DeviceStandIn manifold = DeviceStandIn.manifold("00:11:22:33:44:55");
        // commit rather than apply stores the address before the splash is built and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_last_connected_manifold_address", manifold.address).commit();

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity screen = shadowOf(splash);

        // Bluetooth is off: the user accepts turning it on.
        Intent enable = screen.getNextStartedActivityForResult().intent;
        System.out.println("Prompt: " + enable.getAction() + " -> allowed");
        // The adapter is switched on before the result is delivered, so whatever the splash does
        // on RESULT_OK finds Bluetooth enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        screen.receiveResult(enable, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // The location prompt: the user allows it.
        ShadowActivity.PermissionsRequest request = screen.getLastRequestedPermission();
        System.out.println("Prompt: " + String.join(", ", request.requestedPermissions) + " -> allowed");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED; the permission is also granted
        // on the application, so later permission checks agree with it.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = screen.getNextStartedActivity();
        System.out.println("Splash started: " + next.getComponent().getClassName());
        // The splash's own intent is reused, so any extras it set reach MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View root = main.get().getWindow().getDecorView();
        System.out.println("Screen: " + main.get().getClass().getSimpleName());
        printTexts(root);
        save(root, new File("target/screens/start.png"));
    }

    private static void printTexts(View view) {
        // A hidden view and all its children are skipped, so texts that are not on display do not
        // print.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // The view must already be laid out, which setup and idling do; otherwise its width and
        // height are zero and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/screens if it is missing; PNG is lossless, so the quality of 100 has no
        // effect.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
