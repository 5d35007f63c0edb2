package com.jalrevex.math.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalrevex.math.R;
import com.zyt.common.util.Strings;

import java.io.File;

public class ResultActivity extends SwipableActivity
        implements ResultFragment.ResultCallback {

    public static final String ARGS_IMAGE_PATH = "args-image-path";
    public static final String ARGS_RAW_IMAGE_PATH = "args-raw-image-path";
    public static final String ARGS_FROM_HISTORY = "isHistory";
    public static final String ARGS_IMAGE_WIDTH = "ocr_img_width";
    public static final String ARGS_IMAGE_HEIGHT = "ocr_img_height";

    public static final String FLAG_NEW_RESULT="flag-new-result";

    private ResultFragment mResultFragment;
    private final int[] mResultImageInfos = new int[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        initGestures();
        mResultFragment = (ResultFragment) getSupportFragmentManager().findFragmentByTag("ResultFragment");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        mResultFragment.loadContent(true);
    }

    @Override
    public boolean forceUpload() {
        String path = getImagePath();
        if (Strings.isEmpty(path)) {
            return false;
        }
        // Only images whose path contains "_1.jpg" force an upload; an empty or missing path never
        // does.
        return path.contains("_1.jpg");
    }

    @Override
    public int getSubject() {
        Intent intent = getIntent();
        return intent.getIntExtra("subjectID", 0);
    }

    @Override
    public String getKeyword() {
        Intent intent = getIntent();
        return intent.getStringExtra("search_key");
    }

    @Override
    public String getImagePath() {
        Intent intent = getIntent();
        return intent.getStringExtra(ARGS_IMAGE_PATH);
    }

    @Override
    public String getRawImagePath() {
        Intent intent = getIntent();
        return intent.getStringExtra(ARGS_RAW_IMAGE_PATH);
    }

    @Override
    public boolean fromHistory() {
        Intent intent = getIntent();
        return intent.getBooleanExtra(ARGS_FROM_HISTORY, false);
    }

    @Override
    public int getDataType() {
        Intent intent = getIntent();
        return intent.getIntExtra("search_data_type", 0);
    }

    @Override
    public Bitmap getImageBitmap() {
        String filename = getImagePath();
        final int maxWidth = getResources().getDisplayMetrics().widthPixels;
        final int maxHeight = getResources().getDimensionPixelSize(R.dimen.search_image_height);

        // With no file, the display size falls back to screen width by search_image_height so
        // callers still get usable dimensions.
        if (TextUtils.isEmpty(filename)) {
            mResultImageInfos[0] = maxWidth;
            mResultImageInfos[1] = maxHeight;
            return null;
        }

        File file = new File(filename);
        if (!file.exists()) {
            mResultImageInfos[0] = maxWidth;
            mResultImageInfos[1] = maxHeight;
            return null;
        }

        // Decode to get the image size
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        final int actualWidth = options.outWidth;
        final int actualHeight = options.outHeight;

        // Calculate target width
        int desiredWidth = getResizedDimension(maxWidth, maxHeight,
                actualWidth, actualHeight);

        // Calculate target height
        int desiredHeight = getResizedDimension(maxHeight,
                maxWidth, actualHeight, actualWidth);

        // Decode to load bitmap.
        options.inJustDecodeBounds = false;
        // Sampling by a power of two first keeps the decoded bitmap near the target size, and the
        // exact scale below finishes the fit.
        options.inSampleSize =
                findBestSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
        Bitmap bitmap = BitmapFactory.decodeFile(filename, options);

        // If necessary, scale down to the maximal acceptable size.
        if (bitmap != null && (bitmap.getWidth() > desiredWidth ||
                bitmap.getHeight() > desiredHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    desiredWidth, desiredHeight, true);
            bitmap.recycle();
            bitmap = scaled;
        }

        // These sizes are what getImageDisplayWidth and getImageDisplayHeight return, so they are
        // only current after this method has run.
        mResultImageInfos[0] = desiredWidth;
        mResultImageInfos[1] = desiredHeight;

        return bitmap;
    }

    @Override
    public int getImageWidth() {
        return getIntent().getIntExtra(ARGS_IMAGE_WIDTH, 0);
    }

    @Override
    public int getImageHeight() {
        return getIntent().getIntExtra(ARGS_IMAGE_HEIGHT, 0);
    }

    @Override
    public int getImageDisplayWidth() {
        return mResultImageInfos[0];
    }

    @Override
    public int getImageDisplayHeight() {
        return mResultImageInfos[1];
    }

    /**
     * Returns the largest power-of-two divisor for use in downscaling a bitmap
     * that will not result in the scaling past the desired dimensions.
     *
     * @param actualWidth       Actual width of the bitmap
     * @param actualHeight      Actual height of the bitmap
     * @param desiredWidth      Desired width of the bitmap
     * @param desiredHeight     Desired height of the bitmap
     */
    private static int findBestSampleSize(
            int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // The smaller ratio is used so neither side drops below its target; actual 4000x3000 and
        // desired 1080x810 give ratios about 3.7 each and a sample size of 2.
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        // n doubles only while the next power stays within the ratio; a ratio below 2 keeps n at
        // 1, meaning no downsampling.
        while ((n * 2) <= ratio) {
            n *= 2;
        }

        return (int) n;
    }

    /**
     * Scales one side of a rectangle to fit aspect ratio.
     *
     * @param maxPrimary Maximum size of the primary dimension (i.e. width for
     *        max width), or zero to maintain aspect ratio with secondary
     *        dimension
     * @param maxSecondary Maximum size of the secondary dimension, or zero to
     *        maintain aspect ratio with primary dimension
     * @param actualPrimary Actual size of the primary dimension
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
            // With only the secondary limit given, the primary side is scaled by the same factor
            // as the secondary.
            double ratio = (double) maxSecondary / (double) actualSecondary;
            return (int) (actualPrimary * ratio);
        }

        if (maxSecondary == 0) {
            return maxPrimary;
        }

        // Example: maxPrimary 1080, maxSecondary 600, actual 4000x3000 gives ratio 0.75; 1080*0.75
        // = 810 exceeds 600, so the result is 600/0.75 = 800.
        double ratio = (double) actualSecondary / (double) actualPrimary;
        int resized = maxPrimary;
        if (resized * ratio > maxSecondary) {
            resized = (int) (maxSecondary / ratio);
        }
        return resized;
    }
}
