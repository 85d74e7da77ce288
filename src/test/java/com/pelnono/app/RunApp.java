/*
 * Runs the app under Robolectric the way a device starts it, and prints and renders what appears
 * along the way. main runs the one test through JUnitCore, so it can be started from a build
 * plugin without a JUnit runner. launch starts the launcher activity and snapshots its windows. If
 * a dialog is showing, it clicks the dialog's tv_sure button, starts whatever activity that
 * requested, lets it settle for about three seconds and snapshots again. Each snapshot measures
 * the window's root view, lists its visible texts and writes a PNG whose file name starts with the
 * step number.
 */
package com.pelnono.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would: the manifest's Application, then its launcher activity. Prints
 * the texts of every window showing and saves a PNG of each under target/run-app/; then agrees to
 * the privacy dialog and shows the screen that follows. Run by: mvn -q test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    /**
     * The exit code is 0 only when every test passed, so a calling script can tell success from
     * failure. Each failure's stack trace goes to stderr first.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(RunApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The package manager resolves the launcher activity declared in the manifest, so no
        // activity class is named here.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity splash = start(launch);
        showWindows("1", splash);
        // This is the most recent dialog Robolectric saw shown, or null if none was shown. The
        // isShowing check below skips a dialog that has already been dismissed.
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy != null && privacy.isShowing()) {
            System.out.println("> 点击「同意」");
            privacy.findViewById(R.id.tv_sure).performClick();
            // This takes the intent that the splash activity asked to start. Robolectric only
            // records it, so it still has to be built by start.
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                Activity main = start(next);
                // This gives about three seconds of wall-clock time, 30 × 100 ms, to background
                // work, idling the main looper after each sleep so results posted back to it are
                // handled before the snapshot.
                for (int i = 0; i < 30; i++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                }
                showWindows("2", main);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        // The class named in the intent is loaded by reflection, so any activity can be started.
        // The cast is unchecked because the name could point at a class that is not an Activity.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs the tasks the activity posted during setup, so the first snapshot shows their
        // effect.
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * The step prefix keeps the files in order. For example, step "1" with an activity class X
     * writes 1-X.png and then 1-X-dialog1.png for the first showing dialog.
     */
    private static void showWindows(String step, Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name);
        save(step + "-" + name, activity.getWindow().getDecorView(), true);
        // n counts only dialogs still showing, so dismissed ones leave no gaps in the numbering.
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("== dialog over " + name);
                save(step + "-" + name + "-dialog" + (++n), d.getWindow().getDecorView(), false);
            }
        }
    }

    private static void save(String file, View root, boolean full) throws Exception {
        // The width is always 480. The height is exactly 800 for the activity window but at most
        // 800 for a dialog, so the dialog's image is only as tall as its content.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, full ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST));
        // Layout uses the measured size, so the bitmap below matches what was laid out.
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        print(root);
        Bitmap bmp = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/run-app/" + file + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        System.out.println("   saved " + out.getPath());
    }

    private static void print(View v) {
        // Both INVISIBLE and GONE views return here, so no text from a hidden subtree is printed.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons are included. Empty texts are skipped to keep the
        // output short.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i));
            }
        }
    }
}
