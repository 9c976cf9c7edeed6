/*
 * Runs as a plain Java program. main starts StandInServer and runs the launch test through
 * JUnitCore, so Robolectric's runner sets up the device. It then prints every request the server
 * recorded, stops the server, prints failure traces and exits with 0 on success or 1 otherwise.
 * launch finds the launcher activity through the package manager instead of naming a class.
 */
package no.drameno.android.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.StandInServer;

/**
 * The start: Robolectric plays the device. It creates the application and the launcher activity
 * that the manifest names, as Android would, prints what the main screen shows and saves a
 * picture of it to target/start.png. The stand-in server in stubs/ plays the menu host.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) throws Exception {
        StandInServer standIn = StandInServer.start();
        // runClasses blocks until launch has finished, so the records printed next are complete.
        Result result = JUnitCore.runClasses(Start.class);
        standIn.records().forEach(line -> System.out.println("Stand-in: " + line));
        standIn.stop();
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // System.exit ends the JVM even if background scheduler threads are still running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the class named by the launch intent is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast to AppCompatActivity is needed for getSupportActionBar below.
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        // The menu comes in on the io scheduler; the main looper then builds the tabs.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Action bar title: " + activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            // The settings tab has no text, so its tag is printed instead.
            System.out.println("Tab " + i + ": " + (tab.getText() != null ? tab.getText() : tab.getTag()));
        }
        System.out.println("Web view loads: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A width or height of 0 would make
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist under the working directory, or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }
}
