/*
 * Tests of the start-up consent flow. BfActivity shows a ConsentDialog while the isFirst flag in
 * the loginUser preferences is not 1. Accepting stores 1 and starts EgkActivity, which then starts
 * the splash screen without asking again. Declining finishes the screen, starts nothing and leaves
 * the flag unset. CelActivity asks in the same way and opens MhaActivity; the helpers read the
 * flag and click inside the latest dialog.
 */
package com.jalrevex.math.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.jalrevex.math.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Gives 0 when the key was never written, which is the state of a first start.
     */
    private static int isFirst() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("loginUser", Context.MODE_PRIVATE)
                .getInt("isFirst", 0);
    }

    /**
     * Clicks inside whichever dialog was shown last, so it must come after a screen start that
     * shows one.
     */
    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void firstStartAcceptStoresFlagAndMovesOnThroughEgk() {
        BfActivity bf = Robolectric.buildActivity(BfActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConsentDialog);
        assertTrue(dialog.isShowing());
        click(R.id.hh_accept);

        assertEquals(1, isFirst());
        assertTrue(bf.isFinishing());
        Intent next = shadowOf(bf).getNextStartedActivity();
        assertEquals(EgkActivity.class.getName(), next.getComponent().getClassName());

        // Egk no longer asks, it goes straight on to the splash screen.
        EgkActivity egk = Robolectric.buildActivity(EgkActivity.class, next).setup().get();
        // The latest dialog is still BfActivity's, which proves EgkActivity showed none of its
        // own.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals("com.jalrevex.math.ui.SplashActivity",
                shadowOf(egk).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declineClosesAndSecondStartSkipsDialog() {
        BfActivity bf = Robolectric.buildActivity(BfActivity.class).setup().get();
        click(R.id.hh_decline);
        assertTrue(bf.isFinishing());
        assertEquals(0, isFirst());
        assertNull(shadowOf(bf).getNextStartedActivity());

        // commit writes synchronously, so the next start already reads isFirst as 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("loginUser", Context.MODE_PRIVATE)
                .edit().putInt("isFirst", 1).commit();
        // Forgetting earlier dialogs lets the null check below prove the second start showed none.
        ShadowDialog.reset();
        Activity again = Robolectric.buildActivity(BfActivity.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(EgkActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void celAsksThenOpensMha() {
        CelActivity cel = Robolectric.buildActivity(CelActivity.class).setup().get();
        click(R.id.hh_accept);
        assertEquals(1, isFirst());
        assertEquals("com.jalrevex.math.ui.MhaActivity",
                shadowOf(cel).getNextStartedActivity().getComponent().getClassName());
    }
}
