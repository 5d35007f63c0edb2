/*
 * Runs the camera viewfinder for capturing a question photo, and hands the host activity either a
 * JPEG byte array or a gallery image Uri through Callback. On resume it registers an accelerometer
 * listener and, after a short delay, opens the camera, applies sizes and focus mode in
 * surfaceChanged, starts the preview and requests autofocus; on pause it releases the camera and
 * unregisters the sensor. Picture and preview sizes are chosen so the preview matches the
 * picture's shape and isn't stretched. The shutter runs an autofocus pass whose callback takes the
 * picture, and mIsTakingPic blocks repeat shots until then. Tilt readings switch the UI to a
 * vertical-shooting tips panel until the user closes it.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.widget.AutoFocusBox;
import com.jalrevex.math.widget.CheckedImageView;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.log.LogUtils;
import com.zyt.common.util.Lists;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 根据系统竖屏检测,判断是否显示俯角拍题 tips.<br/>
 * <br/>
 */
public class CaptureFragment extends BaseFragment
        implements OnClickListener, SurfaceHolder.Callback, SensorEventListener, Camera.PictureCallback {

    public static final String TAG = "CaptureFragment";

    /**
     * Delay before focusAndTakePicture is retried after a failed focus during a shot.
     */
    public static final int FOCUS_FAILED_TIME_INTERVALS = 50; // ms
    /**
     * Delay used when the vertical tips are shown again after the first time.
     */
    public static final int SHOW_V_TIPS_DELAY_MILLIS = 500;

    /**
     * 图库.
     */
    public static final int OPEN_GALLERY_REQUEST_CODE = 1;

    /**
     * 摄像头.
     */
    private Camera mCamera;
    /**
     * Filled by surfaceChanged from the open camera and reused by toggleFlash; while it is null,
     * toggleFlash does nothing.
     */
    private Camera.Parameters mParameters;

    /**
     * 拍照回调.
     */
    public interface Callback {

        /**
         * 图库图片的 Uri, 或拍摄得到的图片数据.
         */
        void onCaptureImage(Uri uri, byte[] buffer);
    }

    /**
     * Host activity, set in onAttach; it receives every captured image and gallery pick.
     */
    private Callback mCallback;

    /**
     * View.
     */
    private SurfaceView mSurfaceView;
    private View mTipsView;
    private View mVTipsView;
    private View mVTipsCloseView;
    private CheckedImageView mFlashView;
    private View mCloseView;
    private AutoFocusBox mFocusView;
    private View mShutterView;
    private View mGalleryView;
    private View mToolbarView;

    /**
     * 俯拍动画效果.
     */
    private Runnable mShownVTipsRunnable;

    /**
     * True while the last accelerometer reading was past the tilt threshold and the vertical tips
     * are in effect.
     */
    private boolean mIsVertical;
    /**
     * Once set by the tips close button it is never cleared here, so sensor readings are ignored
     * and touch focus is always allowed from then on.
     */
    private boolean mHasTipsClosed;

    /**
     * 为 true 时,对焦后不能再拍摄;否则可以重复聚焦.
     */
    private boolean mIsTakingPic;

    public static CaptureFragment newInstance() {
        return new CaptureFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement Callback; attaching to any other activity fails at once.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The activity that contains this CaptureFragment"
                    + " should implements CaptureFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_capture, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTipsView = findView(R.id.tips);
        mVTipsView = findView(R.id.vtips);
        mVTipsCloseView = findView(R.id.tips_close);
        mFlashView = findView(R.id.flash);
        mCloseView = findView(R.id.close);
        mFocusView = findView(R.id.focus);
        mShutterView = findView(R.id.shutter);
        mGalleryView = findView(R.id.gallery);
        mToolbarView = findView(R.id.toolbar);

        mVTipsView.setOnClickListener(this);
        mVTipsCloseView.setOnClickListener(this);
        mCloseView.setOnClickListener(this);
        mGalleryView.setOnClickListener(this);
        mShutterView.setOnClickListener(this);

        // Hide the flash toggle on devices without a camera flash.
        if (!getActivityContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            mFlashView.setVisibility(View.GONE);
        } else {
            mFlashView.setChecked(false);
            mFlashView.setOnClickListener(this);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // V tips
        final SensorManager sensorManager
                = (SensorManager) getActivityContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);

        // Camera
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    configSurfaceView();
                    if (safeCameraOpen()) {
                        // safeCameraOpen has already applied the parameters, so the preview can
                        // start on the surface right away.
                        mCamera.setPreviewDisplay(mSurfaceView.getHolder());
                        mCamera.startPreview();
                        requestAutoFocus();
                    }
                } catch (Exception e) {
                    LogUtils.wtf(TAG, "Failed to resume Camera.");
                }
            }
        }, 150);
    }

    @Override
    public void onFragmentPause() {
        // Camera
        releaseCameraAndPreview();

        // V tips
        final SensorManager sensorManager
                = (SensorManager) getActivityContext().getSystemService(Context.SENSOR_SERVICE);
        // Pairs with the registration in onFragmentResume, so no sensor events arrive while
        // paused.
        sensorManager.unregisterListener(this);
    }

    /**
     * Returns true only when Camera.open gave a camera and no exception was thrown; any camera
     * held before is released first, so at most one is open.
     */
    private boolean safeCameraOpen() {
        boolean isCameraOpen = false;
        try {
            releaseCameraAndPreview();
            mCamera = Camera.open();
            isCameraOpen = mCamera != null;
            // Called by hand with zero arguments, which surfaceChanged does not use; it just
            // applies sizes and focus mode to the new camera.
            surfaceChanged(mSurfaceView.getHolder(), 0, 0, 0);
        } catch (Exception e) {
            LogUtils.wtf(TAG, "Failed to create Camera.");
            mCamera = null;
            isCameraOpen = false;
        }
        return isCameraOpen;
    }

    private void releaseCameraAndPreview() {
        // Runs while mCamera is still set, so the torch really gets switched off; once mCamera is
        // null, toggleFlash returns early.
        toggleFlash(false);
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
                LogUtils.wtf(TAG, "Failed to release Camera.");
            } finally {
                // Cleared even if stopPreview or release threw, so later calls treat the camera as
                // gone.
                mCamera = null;
            }
        }
    }

    /**
     * Switches between torch and off on the cached parameters and keeps the button's checked state
     * in step; with no camera or no parameters yet, it changes neither.
     */
    private void toggleFlash(boolean on) {
        if (mCamera == null || mParameters == null) {
            return;
        }
        if (on) {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mFlashView.setChecked(true);
        } else {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mFlashView.setChecked(false);
        }
        try {
            // A failure here is ignored, and the button has already been updated to the requested
            // state.
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            // ignored
        }
    }

    @SuppressWarnings("deprecation")
    private void configSurfaceView() {
        // The view and its holder callback are set up only once, even though every resume calls
        // this.
        if (mSurfaceView == null) {
            mSurfaceView = findView(R.id.surface);
            SurfaceHolder holder = mSurfaceView.getHolder();
            holder.addCallback(this);
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mSurfaceView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Focus on touch, unless the vertical tips are showing.
                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            && (!mIsVertical || mHasTipsClosed)) {
                        mFocusView.startFocus((int) event.getX(), (int) event.getY());
                        requestAutoFocus();
                    }
                    // The touch is not consumed, so other handling of it still runs.
                    return false;
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        if (view == mCloseView) {
            DailyReporter.getInstance().getCameraReport().onCaptureCloseClick();
            MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "取景页关闭");
            onFragmentBackPressed();
        } else if (view == mGalleryView) {
            DailyReporter.getInstance().getCameraReport().onCaptureGalleryClick();
            MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "取景页相册");
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, OPEN_GALLERY_REQUEST_CODE);
        } else if (view == mShutterView) {
            // Avoid take camera again when user click shutter button repeatly.
            if (mIsTakingPic) {
                return;
            }
            DailyReporter.getInstance().getCameraReport().onCaptureClick();
            MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "取景页相机按钮");
            MobclickAgent.onEvent(getActivityContext(), "camera_camera");
            MobclickAgent.onEvent(getActivityContext(), "common_click", "拍照按钮");
            focusAndTakePicture();
        } else if (view == mFlashView) {
            // Inverts the current checked state; with no camera toggleFlash does nothing, so the
            // button keeps its old state.
            toggleFlash(!mFlashView.isChecked());
        } else if (view == mVTipsCloseView) {
            // Closing the tips restores the normal viewfinder and, through mHasTipsClosed, stops
            // any later tilt from showing them again.
            mHasTipsClosed = true;
            mTipsView.setVisibility(View.VISIBLE);
            mFocusView.setVisibility(View.VISIBLE);
            mToolbarView.setVisibility(View.VISIBLE);
            mVTipsView.setVisibility(View.GONE);
        } else if (view == mVTipsView) {
            Intent browser = new Intent(getActivityContext(), BrowserActivity.class);
            browser.putExtra("url", "http://www.app-help.example/html/app-capture-help.html?");
            browser.putExtra("back_text", getString(R.string.setting_search_cheats));
            this.startActivity(browser);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful gallery pick is forwarded, as a Uri with a null buffer.
        if (requestCode == OPEN_GALLERY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            mCallback.onCaptureImage(uri, null);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // set in onResume().
        try {
            // Before the camera is opened this does nothing; onFragmentResume sets the preview
            // display after opening.
            if (mCamera == null) {
                return;
            }
            mCamera.setPreviewDisplay(holder);
        } catch (Exception e) {
            // ignored
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Builds JPEG parameters for the open camera: picture size first, then a preview size
        // derived from it, then autofocus if the device has it.
        if (mCamera == null) {
            return;
        }
        mParameters = mCamera.getParameters();
        mParameters.setPictureFormat(ImageFormat.JPEG);

        // When the picture size is also a supported preview size, the preview uses the same
        // dimensions.
        boolean pictureIsPreviewSize = setPictureSize(mParameters);
        Point preview = null;
        if (pictureIsPreviewSize) {
            preview = new Point(mParameters.getPictureSize().width, mParameters.getPictureSize().height);
        } else {
            preview = getPreviewSize(mParameters, mParameters.getPictureSize());
        }

        // 当 pictureSize 没有在 previewSizes 里面匹配得到时,就要适当地降级,
        // 先修正为 getSupportedPreviewSizes() 其中一个,总之不要造成画面拉伸.
        boolean hasChanged = false;
        // The derived preview is used only when it has at least 1024x768 pixels; otherwise the
        // best-fitting supported preview size is used.
        if (preview != null && preview.x * preview.y >= 786432) {
            mParameters.setPreviewSize(preview.x, preview.y);
            hasChanged = true;
        }
        if (!hasChanged) {
            Size preview2 = getBestFitSize(mParameters.getSupportedPreviewSizes());
            if (preview2 != null) {
                mParameters.setPreviewSize(preview2.width, preview2.height);
            }
        }

        // Auto focus mode is set only on devices that report autofocus support.
        if (getActivityContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }

        try {
            mCamera.setParameters(mParameters);
            mCamera.startPreview();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Used for plain focusing; after a failed focus it asks again right away, so it keeps retrying
     * until a focus succeeds.
     */
    private final AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (mFocusView != null) {
                mFocusView.finishFocus(success);
            }
            if (!success) {
                requestAutoFocus();
            }
        }
    };

    void requestAutoFocus() {
        try {
            if (mCamera != null) {
                // Any plain focus request, including a tap on the preview, clears the
                // shot-in-progress flag.
                mIsTakingPic = false;
                mCamera.autoFocus(mAutoFocusCallback);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Used by the shutter path: a successful focus takes the picture, and a failed one retries
     * focus-and-shoot after FOCUS_FAILED_TIME_INTERVALS.
     */
    private final AutoFocusCallback mTakePictureFocusCallback = new AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (mFocusView != null) {
                mFocusView.finishFocus(success);
            }
            if (success) {
                try {
                    // This fragment is passed as the JPEG callback, so the picture data arrives in
                    // onPictureTaken.
                    mCamera.takePicture(null, null, CaptureFragment.this);
                } catch (RuntimeException e) {
                    mIsTakingPic = false;
                }
            } else {
                // 对焦失败, 稍后重新对焦并拍照.
                mUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusAndTakePicture();
                    }
                }, FOCUS_FAILED_TIME_INTERVALS);
            }
        }
    };

    void focusAndTakePicture() {
        try {
            if (mCamera != null) {
                // The flag is set before focusing starts and cleared if autoFocus throws, so a
                // failed start doesn't block the shutter.
                mIsTakingPic = true;
                mCamera.autoFocus(mTakePictureFocusCallback);
            }
        } catch (Exception e) {
            mIsTakingPic = false;
        }
    }

    @Override
    public void onPictureTaken(byte[] buffer, Camera camera) {
        // Re-enables the shutter before handing the JPEG bytes to the host with a null Uri.
        mIsTakingPic = false;
        mCallback.onCaptureImage(null, buffer);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onSensorChanged(SensorEvent event) {
        // After the tips have been closed, tilt readings no longer change the UI.
        if (mHasTipsClosed) {
            return;
        }
        // Tablets read the accelerometer's x axis and other devices the y axis; the check is
        // against 3 m/s² either way.
        float value = JalrevexApplication.getInstance().isTablet() ? event.values[0] : event.values[1];
        if (Math.abs(value) > 3 && !mIsVertical) {
            mIsVertical = true;
            // The first tilt shows the tips at once; later tilts post the same runnable with a 500
            // ms delay, removing any earlier pending post first.
            if (mShownVTipsRunnable == null) {
                mShownVTipsRunnable = new FragmentRunnable("Show-V-Tips ", this) {
                    @Override
                    public void go() {
                        mTipsView.setVisibility(View.INVISIBLE);
                        mFocusView.setVisibility(View.INVISIBLE);
                        mToolbarView.setVisibility(View.INVISIBLE);
                        mVTipsView.setVisibility(View.VISIBLE);
                    }
                };
                mShownVTipsRunnable.run();
            } else {
                mVTipsView.removeCallbacks(mShownVTipsRunnable);
                mVTipsView.postDelayed(mShownVTipsRunnable, SHOW_V_TIPS_DELAY_MILLIS);
            }
        } else if (Math.abs(value) <= 3 && mIsVertical) {
            mIsVertical = false;
            mVTipsView.removeCallbacks(mShownVTipsRunnable);
            mTipsView.setVisibility(View.VISIBLE);
            mFocusView.setVisibility(View.VISIBLE);
            mToolbarView.setVisibility(View.VISIBLE);
            mVTipsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // ignore.
    }

    /**
     * Set best picture size according supported size.
     *
     * @return Whether the chosen picture size is also a supported preview size.
     */
    private boolean setPictureSize(Camera.Parameters parameters) {
        // Prefers sizes that are both picture and preview sizes. For example, common sizes
        // 640x480, 1280x720, 1920x1080 and 2592x1944 give 1920x1080, which is at least 1024x768,
        // so it is set and true is returned.
        List<Size> candidates = getCommonSizes(parameters);
        boolean usingCommonSizes = true;
        if (Lists.isEmpty(candidates)) {
            candidates = parameters.getSupportedPictureSizes();
            usingCommonSizes = false;
        }
        Size picSize = getBestFitSize(candidates);
        int width = 0;
        int height = 0;
        if (picSize != null) {
            width = picSize.width;
            height = picSize.height;
        }
        // Below 1024x768 pixels, fall back to the supported picture sizes.
        if (width * height < 786432) {
            usingCommonSizes = false;
            picSize = getBestFitSize(parameters.getSupportedPictureSizes());
            if (picSize != null) {
                parameters.setPictureSize(picSize.width, picSize.height);
            }
        } else {
            parameters.setPictureSize(width, height);
        }

        // True only when the picture size that was set came from the common list.
        return usingCommonSizes;
    }

    /**
     * Return the supported picture sizes that are also supported preview sizes.
     * <p/>
     * On some camera hareware, the PictureSizes list is different from the
     * PreviewSizes list, and at some value, just a little bigger than
     * PreviewSizes. We should not set the value that is not in PreviewSizes
     * list.
     */
    private static List<Size> getCommonSizes(Camera.Parameters parameters) {
        // Keeps each supported picture size that exactly matches a preview size in width and
        // height, in the order of the preview list; empty when no picture sizes are reported.
        List<Size> pictureSizes = parameters.getSupportedPictureSizes();
        List<Size> commonSizes = Lists.newArrayList();
        if (Lists.isEmpty(pictureSizes)) {
            return commonSizes;
        }

        for (Size previewSize : parameters.getSupportedPreviewSizes()) {
            for (Size pictureSize : pictureSizes) {
                if (pictureSize.width == previewSize.width
                        && pictureSize.height == previewSize.height) {
                    commonSizes.add(pictureSize);
                }
            }
        }
        return commonSizes;
    }

    /**
     * Return the largest size of at most 1920x1080 pixels, or the smallest
     * size if all of them are larger.
     *
     * @return The best fitting size, or null if no available.
     */
    private static Size getBestFitSize(final List<Size> previewSizes) {
        // Sorts the given list in place by ascending area, then walks it keeping the last size
        // within 1920x1080 (2073600 pixels).
        if (Lists.isEmpty(previewSizes)) {
            return null;
        }
        Collections.sort(previewSizes, new Comparator<Size>() {
            @Override
            public int compare(Size previewSize1, Size previewSize2) {
                return (previewSize1.width * previewSize1.height)
                        - (previewSize2.width * previewSize2.height);
            }
        });

        Size bestSize = null;
        for (Size size : previewSizes) {
            if (size.width * size.height <= 2073600) {
                bestSize = size;
            } else {
                // If even the smallest size is larger, that smallest size is returned; e.g. areas
                // 2500000 and 3000000 give the 2500000 one.
                if (bestSize == null) {
                    bestSize = size;
                }
                break;
            }
        }
        return bestSize;
    }

    /**
     * Computes the optimal preview size
     * On some cameara hardware, the PictureSizes list is different from the PreviewSizes list.
     * We should not set the value that is not in PreviewSizes list.
     */
    private static Point getPreviewSize(Camera.Parameters parameters, Size pictureSize) {
        // Returns null when the camera reports no preview sizes, so surfaceChanged falls back to
        // getBestFitSize, which also finds nothing to set.
        List<Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        if (Lists.isEmpty(supportedPreviewSizes)) {
            return null;
        }
        Point preview = findBestPreviewSizeValue(supportedPreviewSizes, pictureSize);
        if (preview == null) {
            // Picture size rounded down to multiples of 8.
            preview = new Point(pictureSize.width >> 3 << 3, pictureSize.height >> 3 << 3);
        }
        return preview;
    }

    /**
     * Return the preview size with the smallest difference from the picture size;
     */
    private static Point findBestPreviewSizeValue(List<Size> previewSizes, Size pictureSize) {
        // Scores each preview size by |dw| + |dh| against the picture; e.g. for 1920x1080,
        // 1280x720 scores 1000 and 1920x1088 scores 8, so 1920x1088 wins. An exact match stops the
        // search, and on equal scores the first size stays.
        int bestX = 0;
        int bestY = 0;
        int difference = Integer.MAX_VALUE;
        for (Size previewSize : previewSizes) {
            int newX = previewSize.width;
            int newY = previewSize.height;
            int newDiff = Math.abs(newX - pictureSize.width) + Math.abs(newY - pictureSize.height);
            if (newDiff == 0) {
                bestX = newX;
                bestY = newY;
                break;
            } else if (newDiff < difference) {
                bestX = newX;
                bestY = newY;
                difference = newDiff;
            }
        }
        // Null only when no candidate had positive width and height.
        if (bestX > 0 && bestY > 0) {
            return new Point(bestX, bestY);
        }
        return null;
    }
}
