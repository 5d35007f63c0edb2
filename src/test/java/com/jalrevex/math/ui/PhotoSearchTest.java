/*
 * Robolectric tests of photo search against a local backend started once for the class. A picture
 * comes from the camera or the gallery, CropFragment rotates and crops it, and the crop is
 * uploaded. ResultActivity then shows the answer page in a web view, keeps a history row and opens
 * detail screens from links. cropFromGallery gets as far as a drawn crop box, and
 * cropAndOpenResult presses done and builds the result screen from the intent that was started.
 * Each test starts from a fresh database and puts back ImageCropMaskView's static sizes
 * afterwards.
 */
package com.jalrevex.math.ui;

import static com.jalrevex.math.Helpers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.math.Helpers;
import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.History;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.ImageCropMaskView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import backend.Backend;

/** Photo search: capture or pick, crop, upload, the result page from the stand-in, history. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSearchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once for the class; the failed-upload test stops the backend and starts it again.
        Backend.start();
    }

    /** ImageCropMaskView scales its static sizes once, for the first view drawn: kept for later tests. */
    private final Map<Field, Object> mMaskSizes = new HashMap<Field, Object>();

    @Before
    public void setUp() throws Exception {
        Helpers.freshDatabase();
        // Saves every static non-final field of ImageCropMaskView so that sizes scaled during this
        // test can be restored in restoreMaskSizes.
        for (Field f : ImageCropMaskView.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                mMaskSizes.put(f, f.get(null));
            }
        }
    }

    @After
    public void restoreMaskSizes() throws Exception {
        for (Map.Entry<Field, Object> size : mMaskSizes.entrySet()) {
            size.getKey().set(null, size.getValue());
        }
    }

    /**
     * Advances the main looper's clock by ms, running any message posted with a delay up to then.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Clears the active network of each given context's connectivity manager.
     */
    static void offline(Context... contexts) {
        for (Context context : contexts) {
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
    }

    /** The camera screen with a gallery picture picked, on the crop screen with its crop box drawn. */
    private static CameraActivity cropFromGallery() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        File picture = new File(camera.getCacheDir(), "picture.jpg");
        // A blank 300 by 200 JPEG is the picked picture; the rotation test checks that these sizes
        // swap.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        camera.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the GET_CONTENT request with the file's URI, as the gallery would after a pick.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle(100);
        // The screen draws the picture; the crop box is made on the first draw.
        View mask = crop(camera).getView().findViewById(R.id.mask);
        // Draws the mask onto an off-screen bitmap of its own size, so that the crop box is made.
        mask.draw(new Canvas(Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888)));
        idle(100);
        return camera;
    }

    static List<History> histories(Context context) {
        List<History> rows = new ArrayList<History>();
        // Reads every row of the histories table through the content provider, in the provider's
        // default order, turning each into a History.
        Cursor cursor = context.getContentResolver().query(JYContract.Histories.CONTENT_URI, null, null, null, null);
        while (cursor.moveToNext()) {
            rows.add(new History(cursor));
        }
        cursor.close();
        return rows;
    }

    private static CropFragment crop(CameraActivity camera) {
        return (CropFragment) camera.getSupportFragmentManager().findFragmentByTag("CropFragment");
    }

    /** Done on the crop screen, then the result screen CameraActivity starts. */
    private static ResultActivity cropAndOpenResult(CameraActivity camera) throws Exception {
        crop(camera).getView().findViewById(R.id.done).performClick();
        // Polls until the camera screen is finishing before reading the intent it started.
        await(camera::isFinishing);
        Intent intent = shadowOf(camera).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
    }

    @Test
    public void shutterRetriesFocusThenPictureGoesToCropAndCloseReopensCamera() throws Exception {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        idle(200);
        // mCamera is private, so reflection reads the device that CaptureFragment opened.
        Field field = CaptureFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        CaptureFragment capture = (CaptureFragment) camera.getSupportFragmentManager().findFragmentByTag("CaptureFragment");
        Camera device = (Camera) field.get(capture);
        assertTrue(shadowOf(device).isPreviewing());

        camera.findViewById(R.id.shutter).performClick();
        // Focus fails: the camera focuses again 50 ms later before it shoots.
        shadowOf(device).invokeAutoFocusCallback(false, device);
        assertFalse(shadowOf(device).hasRequestedAutoFocus());
        idle(50);
        assertTrue(shadowOf(device).hasRequestedAutoFocus());
        assertNull(crop(camera));
        shadowOf(device).invokeAutoFocusCallback(true, device);
        // A successful focus takes the picture, which opens the crop screen, keeps the bitmap and
        // releases the camera.
        idle(10);
        assertNotNull(crop(camera));
        assertNotNull(camera.getImageBitmap());
        assertTrue(shadowOf(device).isReleased());

        // Closing the crop goes back to capture, and the fragment opens a camera again and
        // restarts its preview.
        crop(camera).getView().findViewById(R.id.close).performClick();
        idle(200);
        assertNull(crop(camera));
        Camera again = (Camera) field.get(capture);
        assertTrue(shadowOf(again).isPreviewing());
        assertFalse(camera.isFinishing());
    }

    @Test
    public void galleryPictureIsRotatedCroppedUploadedSearchedAndKept() throws Exception {
        CameraActivity camera = cropFromGallery();
        assertEquals(300, camera.getImageBitmap().getWidth());
        crop(camera).getView().findViewById(R.id.rotate).performClick();
        idle(100);
        // Rotating a quarter turn turns 300 by 200 into 200 by 300.
        assertEquals(200, camera.getImageBitmap().getWidth());
        assertEquals(300, camera.getImageBitmap().getHeight());

        // A phone number the device gives is not sent: the device id is the user's mark.
        shadowOf((TelephonyManager) camera.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("13800138000");
        ResultActivity result = cropAndOpenResult(camera);
        // Without the native question check the full crop is kept, named for printed mode.
        String path = result.getImagePath();
        // The name must be "a", then fourteen digits, an underscore, any middle part, and
        // "_1.jpg".
        assertTrue(path, new File(path).getName().matches("a\\d{14}_.+_1\\.jpg"));
        assertTrue(new File(path).length() > 0);
        assertNotNull(((ImageView) result.findViewById(R.id.image)).getDrawable());

        WebView web = (WebView) result.findViewById(R.id.web);
        ShadowWebView shadowWeb = shadowOf(web);
        // The answer page arrives through loadDataWithBaseURL after the upload, so the test polls
        // for it.
        await(() -> shadowWeb.getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowWeb.getLastLoadDataWithBaseURL();
        // The base URL carries the uploaded image's encoded address as picUrl, together with
        // sid=0, force=1 and the device id as u.
        assertTrue(page.baseUrl, page.baseUrl.startsWith("http://www.homework-search.example/union?&picUrl="
                + Uri.encode("http://ocr-cdn.homework-search.example/")));
        assertTrue(page.baseUrl.contains("&sid=0&force=1&"));
        assertEquals(JalrevexApplication.getInstance().getDeviceId_2(), Uri.parse(page.baseUrl).getQueryParameter("u"));
        String picUrl = Uri.parse(page.baseUrl).getQueryParameter("picUrl");
        // The page loads in the web view: its content shows.
        shadowWeb.pushEntryToHistory(page.baseUrl);
        shadowWeb.getWebViewClient().onPageFinished(web, page.baseUrl);
        idle(10);
        assertTrue(((ContentView) result.findViewById(R.id.content_container)).isContentShown());

        // The search is kept with the keyword and language of the page's client_data.
        String data = page.data.split("display:none\">")[1].split("</div>")[0];
        await(() -> histories(result).size() == 1);
        History kept = histories(result).get(0);
        assertEquals(2, kept.mType);
        assertEquals(path, kept.mImgUrl);
        assertEquals(picUrl, kept.mImgRawUrl);
        assertEquals(data.split("&&&")[0], kept.mKeyword);
        assertEquals(Integer.parseInt(data.split("&&&")[1]), kept.mLanguage.ordinal());
        // An answer without the client_data block (an error page) is still kept, with no keyword.
        ((ResultFragment) result.getSupportFragmentManager().findFragmentByTag("ResultFragment")).onResponse("<p>500</p>");
        await(() -> histories(result).get(0).mKeyword.isEmpty());
        assertEquals(1, histories(result).size());

        // A result link opens the detail screen.
        String link = Html.fromHtml(page.data.split("<a href=\"")[1].split("\"")[0]).toString();
        // True means the web view does not load the link itself. Instead the screen has started
        // DetailActivity, with sid as subjectID, n as order and the link as srcUrl.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent detail = shadowOf(result).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        Uri uri = Uri.parse(link);
        assertEquals(Integer.parseInt(uri.getQueryParameter("sid")), detail.getIntExtra("subjectID", -1));
        assertEquals(uri.getQueryParameter("n"), detail.getStringExtra("order"));
        assertEquals("", detail.getStringExtra("search_key"));
        assertEquals(link, detail.getStringExtra("srcUrl"));
    }

    @Test
    public void withoutNetworkTheCropShowsTipForThreeSeconds() throws Exception {
        CameraActivity camera = cropFromGallery();
        // Both the activity and the application lose their network.
        offline(camera, RuntimeEnvironment.getApplication());
        View view = crop(camera).getView();
        view.findViewById(R.id.done).performClick();
        TextView tips = (TextView) view.findViewById(R.id.tips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertEquals(camera.getString(R.string.tips_no_network), tips.getText().toString());
        // Three seconds later the tip is hidden again and the camera screen is still open.
        idle(3000);
        assertEquals(View.INVISIBLE, tips.getVisibility());
        assertFalse(camera.isFinishing());
        // The last screen started is still the gallery.
        assertNull(shadowOf(camera).getNextStartedActivity().getComponent());
    }

    @Test
    public void failedUploadShowsErrorAndTapUploadsAgain() throws Exception {
        CameraActivity camera = cropFromGallery();
        // The stand-in is down while the crop is uploaded.
        Backend.stop();
        ResultActivity result;
        // The finally block starts the backend again even when a wait fails, so later tests in the
        // class can still reach it.
        try {
            result = cropAndOpenResult(camera);
            ContentView content = (ContentView) result.findViewById(R.id.content_container);
            await(content::isErrorViewShown);
        } finally {
            Backend.start();
        }
        ContentView content = (ContentView) result.findViewById(R.id.content_container);
        // Tapping the error view uploads the crop again.
        content.getCurrentView().performClick();
        idle(10);
        assertFalse(content.isErrorViewShown());
        ShadowWebView shadowWeb = shadowOf((WebView) result.findViewById(R.id.web));
        await(() -> shadowWeb.getLastLoadDataWithBaseURL() != null);
        // The client_data block comes only in the backend's answer, so finding it shows the retry
        // reached the server.
        assertTrue(shadowWeb.getLastLoadDataWithBaseURL().data.contains("id=\"client_data\""));
    }
}
