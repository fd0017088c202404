/*
 * The launcher entry is found by querying the package manager with a MAIN/LAUNCHER intent limited
 * to the app's own package. That activity is driven through Robolectric's lifecycle, and queued
 * main-looper work is drained. The window's decor view is then drawn into a bitmap the size of the
 * view, so the picture shows what a finished frame would. The same decor view is then walked to
 * print its texts. The steps must run in this order: the view only has a size once it is shown and
 * laid out.
 */
package com.dortafen.snappetize;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way a launcher does, under Robolectric (the host): resolves the manifest's
 * MAIN/LAUNCHER activity, brings it up, writes a PNG of its screen and prints the texts on it.
 * Run by the `start` profile (see README); the ordinary test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws when no activity answers the intent; when several do, the first one the
        // package manager lists is started.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // asSubclass fails with a ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view is laid out and has a non-zero size;
        // Bitmap.createBitmap throws on a width or height of zero.
        Activity activity = Robolectric.buildActivity(type, main).setup().visible().get();
        // Runs the tasks queued on the main thread during startup before the screen is drawn, so
        // their results are in the picture.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // A relative path such as the default screen.png resolves against the JVM's working
        // directory.
        File out = new File(System.getProperty("screenshot.path", "screen.png"));
        try (FileOutputStream o = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Started " + type.getName());
        printTexts(root);
        System.out.println("Screen " + shot.getWidth() + "x" + shot.getHeight() + " written to " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE both prune the whole subtree, so texts under a hidden parent are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth first and pre-order, so texts print in the order the children were
            // added.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
