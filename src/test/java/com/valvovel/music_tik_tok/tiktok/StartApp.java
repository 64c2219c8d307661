/*
 * Starts the launcher that the launch intent names and idles AppHost. It can then click a list
 * entry by title and build the activity that click starts. Finally it renders the decor view to a
 * PNG and prints the shown texts depth first.
 */
package com.valvovel.music_tik_tok.tiktok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app's launcher activity as Android would, with
 * Robolectric and AppHost as the host, saves what the screen shows to target/screen.png and prints
 * the texts on screen. With -Dscreen=TITLE it then taps that entry of the launcher's list and shows
 * the screen it opens. Its name matches none of surefire's test patterns, so only -Dtest=StartApp
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass fails with ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        host.idle();
        String title = System.getProperty("screen");
        // An unset or empty -Dscreen skips the tap and keeps the launcher as the screen.
        if (title != null && !title.isEmpty()) {
            // Choosing a screen requires the launcher to be a ListActivity.
            ListView list = ((ListActivity) activity).getListView();
            for (int i = 0; i < list.getCount(); i++) {
                // String.valueOf turns a null item into "null" instead of failing.
                if (title.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    // Every entry with the title gets clicked; getNextStartedActivity then takes
                    // the intent started first.
                    list.performItemClick(null, i, i);
                }
            }
            Intent opened = shadowOf(activity).getNextStartedActivity();
            // No match means no intent was started.
            if (opened == null) {
                throw new IllegalArgumentException("The launcher lists no screen titled " + title);
            }
            Class<? extends Activity> screenClass = Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screenClass, opened).setup().get();
            host.idle();
        }

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode lets draw put
        // real pixels into it; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath() + "; its texts:");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
