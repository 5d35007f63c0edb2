/*
 * Checks the splash image download. Starting SplashActivity against Backend stores the server's
 * image and its version in preferences, and a later start shows the stored image as the first
 * child of the content view. A LoadImageTask whose download fails leaves the earlier version in
 * place and writes no image file.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrevex.math.util.FileUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/** The splash image: SplashActivity asks the stand-in server (splash version 2) and LoadImageTask stores it. */
@RunWith(RobolectricTestRunner.class)
public class SplashImageTest {

    @BeforeClass
    public static void startServer() throws Exception {
        Backend.start();
    }

    private static SharedPreferences prefs() {
        // Reads the same preferences file that the app writes splash_version into.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalrevex.math", Context.MODE_PRIVATE);
    }

    @Test
    public void splashDownloadsNewImageAndStoresItWithVersion() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The stored version key is the sign that the download task has finished.
        await(() -> prefs().contains("splash_version"));
        assertEquals("2", prefs().getString("splash_version", null));
        // Stored re-encoded as JPEG.
        byte[] head = Arrays.copyOf(Files.readAllBytes(FileUtils.getSplashImageFile().toPath()), 3);
        // The bytes FF D8 FF open every JPEG file, so the stored file is JPEG whatever format was
        // downloaded.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff}, head);
        // The next start shows the stored image.
        SplashActivity next = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(((ViewGroup) next.findViewById(android.R.id.content)).getChildAt(0) instanceof ImageView);
    }

    @Test
    public void failedDownloadKeepsOldImageAndVersion() throws Exception {
        // Seeds version 1, so the test can check that a failed download does not replace it with
        // "3".
        prefs().edit().putString("splash_version", "1").commit();
        // Runs the task directly with an address and version "3", and blocks for up to 10 seconds
        // for it to finish.
        new LoadImageTask().executeParallel("https://www.homework-api.example/app/splash-missing.png", "3")
                .get(10, TimeUnit.SECONDS);
        assertEquals("1", prefs().getString("splash_version", null));
        assertFalse(FileUtils.getSplashImageFile().exists());
    }
}
