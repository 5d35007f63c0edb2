/*
 * main runs the nested Tour class through JUnitCore so the Robolectric runner sets up the Android
 * environment, prints each failure's trace, and exits with 0 on success or 1 otherwise. Tour walks
 * the screens by reading the next started Intent from the current activity and building that
 * activity from it, stopping when none is started, when its class cannot be loaded, or after ten
 * steps. Each reached screen is given a second of real time to settle before its texts and picture
 * are taken.
 */
package com.jalrevex.math;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrevex.math.ui.BfActivity;
import com.jalrevex.math.ui.ConsentDialog;
import com.jalrevex.math.ui.MainActivity;
import com.jalrevex.math.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, under Robolectric (its host here), with the stand-in
 * server: BfActivity, the consent dialog (accepted), then each started activity in turn (the
 * splash screen's time passes) up to the main screen. Prints the texts on each screen and writes
 * a PNG of it to target/start/, and one of the main screen with its drawer open. Not a test: run
 * by the README's start command.
 */
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Tour.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode renders views with real drawing code, which the PNG pictures need.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Tour {
        private final File mOut = new File("target/start");

        @Test
        public void run() throws Exception {
            mOut.mkdirs();
            // Started before the first activity is built, so requests made while screens set up
            // reach it.
            Backend.start();
            Activity activity = Robolectric.buildActivity(BfActivity.class).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Any other dialog, or none, is left alone and the walk goes on.
            if (dialog instanceof ConsentDialog) {
                show("consent dialog", dialog.getWindow().getDecorView());
                dialog.findViewById(R.id.hh_accept).performClick();
            }
            // Ten steps bound the walk in case screens keep starting each other.
            for (int step = 0; step < 10; step++) {
                ShadowLooper.idleMainLooper();
                if (activity instanceof SplashActivity) {
                    // Moves the main looper's clock forward by SPLASH_TIME_MS, so work posted with
                    // that delay runs without real waiting.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_TIME_MS));
                }
                Intent next = shadowOf(activity).getNextStartedActivity();
                // An Intent without a component, as an implicit one would be, also ends the walk.
                if (next == null || next.getComponent() == null) {
                    break;
                }
                Class<? extends Activity> type = load(next.getComponent().getClassName());
                // A class missing from the classpath ends the walk with a message instead of a
                // failure.
                if (type == null) {
                    System.out.println("next screen " + next.getComponent().getClassName() + " is not in the build yet");
                    break;
                }
                // Built with the Intent so the new screen sees the extras its predecessor passed.
                activity = Robolectric.buildActivity(type, next).setup().get();
                settle();
                show(type.getSimpleName(), activity.getWindow().getDecorView());
            }
            if (activity instanceof MainActivity) {
                // The title's click opens the drawer for the last picture.
                activity.findViewById(R.id.ab_title).performClick();
                settle();
                show("MainActivity drawer", activity.getWindow().getDecorView());
            }
        }

        /** Lets the server's answers (banners, user row, splash check) arrive for a second. */
        private static void settle() {
            // Real time has to pass because the answers come from other threads; idling the looper
            // every 50 ms runs whatever they have posted to it.
            long end = System.currentTimeMillis() + 1000;
            do {
                ShadowLooper.idleMainLooper();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early rather than failing the run.
                    return;
                }
            } while (System.currentTimeMillis() < end);
        }

        @SuppressWarnings("unchecked")
        private static Class<? extends Activity> load(String name) {
            try {
                // Returns null for a class name that cannot be found.
                return (Class<? extends Activity>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }

        private void show(String name, View root) throws Exception {
            System.out.println("== " + name + " ==");
            printTexts(root);
            // A view not yet laid out reports zero size; 480 by 800 is used then so createBitmap
            // gets positive dimensions.
            int width = root.getWidth() > 0 ? root.getWidth() : 480;
            int height = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Spaces become underscores in the file name, e.g. "consent dialog" gives
            // consent_dialog.png.
            File file = new File(mOut, name.replace(' ', '_') + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 does not change the image.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(picture: " + file.getPath() + ")");
        }

        private static void printTexts(View view) {
            // Views off screen (a closed drawer) are left out.
            if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
                return;
            }
            // Empty texts are skipped; children of a hidden or off-screen group are never reached,
            // because the check above returns first.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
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
}
