package com.jalrevex.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.jalrevex.math.content.DBHelper;
import com.jalrevex.math.content.JYContentProvider;
import com.jalrevex.math.content.JYContract;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting for answers from other threads, fresh singletons, the app's toast. */
public final class Helpers {

    private Helpers() {
    }

    /**
     * Idles the main looper until cond holds (server answers and tasks come from other threads).
     * cond is not asked again once it has held, so it may take what it checks.
     */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        // cond is checked before the first sleep, so a condition that already holds costs no wait.
        for (int i = 0; !cond.getAsBoolean(); i++) {
            // Gives up after 2000 rounds; at 5 ms of sleep each, that is at least ten seconds.
            assertTrue("timed out", i < 2000);
            Thread.sleep(5);
            // Idling runs what other threads posted to the main looper, which cond may depend on.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Sets a static field, as for a singleton that outlives the test's Application. */
    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** DBHelper outlives the test's Application: drop it, then give the provider a new one. */
    public static void freshDatabase() throws Exception {
        setStatic(DBHelper.class, "sInstance", null);
        Robolectric.setupContentProvider(JYContentProvider.class, JYContract.AUTHORITY);
    }

    /** The text of the latest JYToast, or null when none was shown. */
    public static String toast() {
        // Only a toast whose view holds a TextView with id tv_msg can be read this way.
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.tv_msg)).getText().toString();
    }

    /** The next screen the activity started, which must be the given one. */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // With nothing started, intent is null and the test stops here with NullPointerException.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
