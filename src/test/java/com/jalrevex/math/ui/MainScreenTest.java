/*
 * Tests of the main screen. One test walks from BfActivity through consent, EgkActivity and
 * SplashActivity to MainActivity and checks that all six home tiles are shown. The other checks
 * that a click on the title opens the navigation drawer. It then checks that the first Back only
 * closes the drawer and the second finishes the activity.
 */
package com.jalrevex.math.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.jalrevex.math.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void startGoesThroughSplashToMainScreenWithTiles() throws Exception {
        Activity activity = Robolectric.buildActivity(BfActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.hh_accept).performClick();
        // BfActivity -> EgkActivity -> SplashActivity, which moves on once its time has passed.
        for (int step = 0; step < 3; step++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Advancing the main looper by the splash time runs SplashActivity's delayed start of
            // the next screen; on the other passes it only lets pending work run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_TIME_MS));
        }
        assertTrue(activity instanceof MainActivity);
        int[] tiles = {R.id.action_search_photo, R.id.action_search_papers, R.id.action_mingshi_ketang,
                R.id.action_learn_circle, R.id.action_search_composition, R.id.action_favorite};
        for (int id : tiles) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The first tile's label must come from the home_search_photo string.
        assertEquals(activity.getString(R.string.home_search_photo),
                ((TextView) activity.findViewById(R.id.action_search_photo)).getText().toString());
    }

    @Test
    public void titleOpensDrawerAndBackClosesItBeforeLeaving() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View drawer = main.findViewById(R.id.navigation_drawer);
        assertFalse(drawerLayout.isDrawerOpen(drawer));

        main.findViewById(R.id.ab_title).performClick();
        assertTrue(drawerLayout.isDrawerOpen(drawer));

        // With the drawer open, Back is spent on closing it, so the activity must not be finishing
        // yet.
        main.onBackPressed();
        assertFalse(drawerLayout.isDrawerOpen(drawer));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
