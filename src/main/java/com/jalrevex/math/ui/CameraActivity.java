/*
 * Runs a capture-then-crop flow. A capture fragment delivers a photo either as a content Uri or as
 * raw bytes, and the activity decodes it to a screen-sized bitmap held in shared state. A crop
 * fragment then reads that bitmap, and may replace it, through the callback getters and setters.
 * When cropping finishes, the cropped image path goes to the upload helper and a result screen is
 * started; then this activity finishes and saves the daily report. Fragments share one container
 * and are found by tag, so each swap either adds a fragment to the back stack or pops back to one
 * that already exists.
 */
package com.jalrevex.math.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.util.FileUtils;
import com.jalrevex.math.util.ImageUploadHelper;
import com.zyt.common.BaseActivity;
import com.zyt.common.BaseFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CameraActivity extends BaseActivity implements CaptureFragment.Callback, CropFragment.Callback {

    public static final String IMAGE_EXT = ".jpg";
    public static final String TAG = "CameraActivity";
    /**
     * Decoded image shared with both fragments; null until a capture has been decoded, and
     * replaced whenever setImageBitmap is called.
     */
    private Bitmap mImageBitmap;
    /**
     * inSampleSize used by the last decode, zero before any decode; fragments read it through
     * getSampleSize.
     */
    private int mSampleSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // The capture fragment is the root and is committed without a back stack entry, so later
        // fragments pushed with addToBackStack can pop back to it.
        Fragment switcherFragment = CaptureFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, switcherFragment,
                "CaptureFragment").commit();
    }

    @Override
    public void onCaptureImage(Uri uri, byte[] data) {
        // A Uri is resolved to a file path; if that file is missing the method returns early,
        // leaving the previous bitmap in place and showing no crop screen.
        if (uri != null) {
            String filePath = FileUtils.getFilePathFromUri(uri, this);
            File file = new File(filePath);
            if (!file.exists())
                return;
            mImageBitmap = decodeBitmapFromFile(filePath);
        } else {
            mImageBitmap = decodeBitmapFromByte(data);
        }

        // The crop fragment reads mImageBitmap through getImageBitmap, so decoding must finish
        // before it is shown.
        showCropFragment();
    }

    @Override
    public void onCropImage(boolean isPrintedMode, String imagePath) {
        // The mode is passed to the upload as 1 for printed mode and 0 otherwise.
        ImageUploadHelper.getInstance().startUpload(imagePath, isPrintedMode ? 1 : 0);
        Intent intent = new Intent(getActivityContext(), ResultActivity.class);
        // With the flag-new-result extra the result screen opens in a separate task; otherwise
        // CLEAR_TOP removes any activities stacked above an existing result screen.
        if (getIntent().getBooleanExtra("flag-new-result", false))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        else {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra("ocr_result", true);
        intent.putExtra("search_key", "");
        intent.putExtra("subjectID", 0);
        intent.putExtra("args-image-path", imagePath);
        intent.putExtra("search_data_type", 3);
        intent.setAction(Intent.ACTION_SEND);
        startActivity(intent);
        // The finish override below also saves the daily report.
        finish();
    }

    @Override
    public void onRecaptureImage() {
        FragmentManager fm = CameraActivity.this.getSupportFragmentManager();
        // The capture fragment normally still exists under the crop fragment, so popping the crop
        // entry returns to it; a new one is added only if it is gone.
        Fragment fragment = fm.findFragmentByTag("CaptureFragment");
        if (fragment == null) {
            Fragment switcherFragment = CaptureFragment.newInstance();
            fm.beginTransaction().add(R.id.container, switcherFragment, "CaptureFragment")
                    .addToBackStack(TAG)
                    .commit();
        } else {
            fm.popBackStack();
            ((BaseFragment) fragment).onFragmentResume();
        }
    }

    @Override
    public Bitmap getImageBitmap() {
        return mImageBitmap;
    }

    @Override
    public String getImageName(boolean isPrintedMode) {
        // Builds "a", a 14-digit timestamp, the device id, the version name and 1 or 0 for printed
        // mode, separated by underscores and ending in ".jpg"; the fixed locale keeps the digits
        // in the same form on every device.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        return "a" + format.format(System.currentTimeMillis()) + "_" +
                JalrevexApplication.getInstance().getDeviceId_2() + "_"
                + JalrevexApplication.getInstance().getVersionName() + "_"
                + (isPrintedMode ? "1" : "0") + IMAGE_EXT;
    }

    @Override
    public int getSampleSize() {
        return mSampleSize;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mImageBitmap = bitmap;
    }

    private void showCropFragment() {
        FragmentManager fm = CameraActivity.this.getSupportFragmentManager();
        Fragment cropFragment = fm.findFragmentByTag("CropFragment");
        if (cropFragment == null) {
            Fragment switcherFragment = CropFragment.newInstance();
            fm.beginTransaction().add(R.id.container, switcherFragment, "CropFragment")
                    .addToBackStack(TAG)
                    .commit();
            // Crop is added over capture rather than replacing it, so capture stays in the
            // container and is paused explicitly; the cast relies on the tag that onCreate gives
            // it.
            Fragment captureFragment = fm.findFragmentByTag("CaptureFragment");
            ((CaptureFragment) captureFragment).onFragmentPause();
        } else {
            // An existing crop fragment is on the back stack above another entry, so popping
            // reveals it and it is resumed by hand.
            fm.popBackStack();
            ((BaseFragment) cropFragment).onFragmentResume();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The fragment currently shown in the container handles back first; the cast requires
        // every fragment placed there to be a BaseFragment.
        boolean consumed = ((BaseFragment) fragment).onFragmentBackPressed();
        if (!consumed) {
            onActivityBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void finish() {
        super.finish();
        DailyReporter.getInstance().saveReport();
    }

    @Override
    public boolean onActivityBackPressed() {
        // Calls the superclass handler directly, skipping this class's onBackPressed, so the
        // default handling pops the back stack or closes the activity.
        super.onBackPressed();
        return true;
    }

    Bitmap decodeBitmapFromByte(byte[] data) {
        int maxWidth = getResources().getDisplayMetrics().widthPixels;
        int maxHeight = getResources().getDisplayMetrics().heightPixels;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;
        // Example: for a 1080x1920 screen and a 3000x4000 photo, the width comes out as 1080 and
        // the height as 1440, keeping the photo's 3:4 shape inside the screen.
        int desiredWidth = getResizedDimension(maxWidth, maxHeight, actualWidth, actualHeight);
        int desiredHeight = getResizedDimension(maxHeight, maxWidth, actualHeight, actualWidth);
        options.inJustDecodeBounds = false;

        // For that example the ratios are both about 2.78, so the sample size is 2 and the decode
        // is about 1500x2000.
        options.inSampleSize = findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // A power-of-two sample can leave the bitmap larger than desired, so it is scaled to the
        // exact size and the larger copy is recycled.
        if (bitmap != null && (bitmap.getWidth() > desiredWidth || bitmap.getHeight() > desiredHeight)) {
            Bitmap rescaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
            bitmap.recycle();
            bitmap = rescaledBitmap;
        }
        mSampleSize = options.inSampleSize;
        return bitmap;
    }

    /**
     * Same steps as decodeBitmapFromByte, but every read comes from the file path; both record the
     * sample size they used.
     */
    Bitmap decodeBitmapFromFile(String filePath) {
        int maxWidth = getResources().getDisplayMetrics().widthPixels;
        int maxHeight = getResources().getDisplayMetrics().heightPixels;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int actualWidth = options.outWidth;
        int actualHeight = options.outHeight;
        int desiredWidth = getResizedDimension(maxWidth, maxHeight, actualWidth, actualHeight);
        int desiredHeight = getResizedDimension(maxHeight, maxWidth, actualHeight, actualWidth);
        options.inJustDecodeBounds = false;

        options.inSampleSize = findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

        if (bitmap != null && (bitmap.getWidth() > desiredWidth || bitmap.getHeight() > desiredHeight)) {
            Bitmap rescaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
            bitmap.recycle();
            bitmap = rescaledBitmap;
        }
        mSampleSize = options.inSampleSize;
        return bitmap;
    }

    /**
     * Scales one side of a rectangle to fit aspect ratio.
     *
     * @param maxPrimary      Maximum size of the primary dimension (i.e. width for
     *                        max width), or zero to maintain aspect ratio with secondary
     *                        dimension
     * @param maxSecondary    Maximum size of the secondary dimension, or zero to
     *                        maintain aspect ratio with primary dimension
     * @param actualPrimary   Actual size of the primary dimension
     * @param actualSecondary Actual size of the secondary dimension
     */
    private static int getResizedDimension(int maxPrimary, int maxSecondary, int actualPrimary,
                                           int actualSecondary) {
        // If no dominant value at all, just return the actual.
        if ((maxPrimary == 0) && (maxSecondary == 0)) {
            return actualPrimary;
        }

        // If primary is unspecified, scale primary to match secondary's scaling ratio.
        if (maxPrimary == 0) {
            // Scales the primary side by the factor that brings the secondary side to its maximum.
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (maxSecondary == 0) {
            // With no secondary limit the primary side is set to its maximum, even when the actual
            // size is smaller.
            return maxPrimary;
        }

        // The ratio is the secondary side per unit of primary side; in the example 4000/3000 gives
        // about 1.33, and 1080 times 1.33 is 1440, which fits under 1920.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;

        // If the resized view fits within the secondary maximum, return it.
        if (resized * ratio <= maxSecondary) {
            return resized;
        }

        // Otherwise, return the resized view scaled to the maximum secondary dimension.
        resized = (int) (maxSecondary / ratio);
        return resized;
    }

    private static int findBestSampleSize(
            int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // The smaller of the two ratios is used so that neither side drops below its desired size.
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        // Doubles n while it stays within the ratio, giving the largest power of two not above it:
        // a ratio of 5.0 gives 4, and any ratio below 2 gives 1.
        while ((n * 2) <= ratio) {
            n *= 2;
        }
        return (int) n;
    }
}
