/*
 * Shows the captured photo under a crop mask and turns the chosen region into saved JPEG files
 * whose paths go back to the host activity through Callback. Tapping done starts ImageCropTask. On
 * the UI thread it maps the mask rectangle into bitmap coordinates. In the background it cuts out
 * that region, checks it through BP, may shrink it, and saves a small copy. Its integer result
 * then decides, back on the UI thread, whether to deliver the path, ask the user via a dialog, or
 * hand the bitmap to ImageSaveTask for a large-size save. Both tasks write the shared mImagePath
 * through cropImageCallback.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.jni.BP;
import com.jalrevex.math.util.FileUtils;
import com.jalrevex.math.widget.ImageCropMaskView;
import com.jalrevex.math.widget.JYToast;
import com.jalrevex.math.widget.MessageBox;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = "CropFragment";
	private static final int BEST_CHAR_HEIGHT = 30;
	private static final int TIPS_DELAY_MILLIS = 3000;
	private Callback mCallback;
	private String mImagePath;
	private TextView mTipsView;
	private ImageCropMaskView mMaskView;
	private View mCloseView;
	private View mDoneView;
	private View mRotationView;
	
	private ImageCropTask mCropTask;
	private ImageSaveTask mSaveTask;

	public static CropFragment newInstance() {
		return new CropFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callback; every later step reads or replaces the image
		// through it, so attaching elsewhere fails at once.
		if (!(activity instanceof Callback)) {
			throw new IllegalArgumentException("The activity that contains this CropFragment should implements CropFragment#Callback.");
		}
		mCallback = (Callback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_crop, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTipsView = findView(R.id.tips);
		mMaskView = findView(R.id.mask);
		mCloseView = findView(R.id.close);
		mDoneView = findView(R.id.done);
		mRotationView = findView(R.id.rotate);
		mCloseView.setOnClickListener(this);
		mDoneView.setOnClickListener(this);
		mRotationView.setOnClickListener(this);
		// The mask starts on whatever bitmap the activity currently holds; rotation and cropping
		// both go back to the activity for it.
		mMaskView.setSrcImage(mCallback.getImageBitmap());
	}

	@Override
	public void onClick(View v) {
		if (v == mCloseView) {
			DailyReporter.getInstance().getCameraReport().onCropCloseClick();
			MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "截取页关闭");
			onFragmentBackPressed();
		} else if (v == mDoneView) {
			DailyReporter.getInstance().getCameraReport().onCropClick();
			MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "截取页对勾");
			MobclickAgent.onEvent(getActivityContext(), "camera_enter");
			if (!isNetworkConnected()) {
				mTipsView.setText(getResources().getString(R.string.tips_no_network));
				mTipsView.setVisibility(View.VISIBLE);
			} else {
				mTipsView.setVisibility(View.GONE);
				// Ignores repeat taps while a crop is still pending or running, so only one crop
				// task writes mImagePath at a time.
				if (mCropTask != null && !mCropTask.isCancelled() && mCropTask.getStatus() != AsyncTask.Status.FINISHED) {
					return;
				}
				mCropTask = new ImageCropTask();
				mCropTask.execute();
			}
			// Runs on both branches, so the tips view is hidden three seconds after any tap on
			// done.
			dismissTips();
		} else if (v == mRotationView) {
			DailyReporter.getInstance().getCameraReport().onCropRotationClick();
			MobclickAgent.onEvent(getActivityContext(), "camera_page_all", "截取页旋转");
			Bitmap originBmp = mCallback.getImageBitmap();
			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			// A 90 degree rotation swaps width and height, e.g. 800x600 becomes 600x800. Storing
			// it in the activity means later crops and rotations start from the rotated image.
			Bitmap rotated = Bitmap.createBitmap(originBmp, 0, 0, originBmp.getWidth(), originBmp.getHeight(), matrix, true);
			mCallback.setImageBitmap(rotated);
			mMaskView.setSrcImage(rotated);
		}
	}
	
	private void dismissTips() {
		mTipsView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mTipsView.setVisibility(View.INVISIBLE);
			}
		}, TIPS_DELAY_MILLIS);
	}
	
	@Override
	public boolean onFragmentBackPressed() {
		// Leaving the crop screen by close or back always asks the activity to capture a new
		// image.
		mCallback.onRecaptureImage();
		return true;
	}

	public boolean isNetworkConnected() {
        ConnectivityManager conn = (ConnectivityManager)getActivityContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, which counts as disconnected.
        NetworkInfo network = conn.getActiveNetworkInfo();
        return (network != null && network.isAvailable());
	}
	
	synchronized boolean cropImageCallback(Bitmap image, boolean isLargerSize) {
		File photoDir = FileUtils.getPhotoDirectory(getActivityContext());
		// Runs on a background thread, one save at a time; the stored path is read later by the
		// UI-thread result handlers.
		mImagePath = saveImageFile(image, new File(photoDir, mCallback.getImageName(isLargerSize)));
		// An empty path from saveImageFile means the write failed, so this reports false.
		return !TextUtils.isEmpty(mImagePath);
	}
	

	/**
	 * Returns the saved file's path, or "" when compression fails or the file cannot be opened.
	 * Because it runs off the UI thread, failure toasts are posted to mUiHandler.
	 */
	private String saveImageFile(Bitmap bmp, File dest) {
		String imagePath = "";
    	FileOutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			// JPEG at quality 60; a false return means nothing usable was written.
			if (bmp.compress(Bitmap.CompressFormat.JPEG, 60, out)) {
				Uri fileUri = Uri.fromFile(dest);
				imagePath = FileUtils.getFilePathFromUri(fileUri, getActivityContext());
			} else {
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						JYToast.makeText(getActivityContext(),
								getString(R.string.compressed_failed_and_try_again), Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (FileNotFoundException e) {
			mUiHandler.post(new Runnable() {
				@Override
				public void run() {
					JYToast.makeText(getActivityContext(),
							getString(R.string.compressed_failed_file_not_found), Toast.LENGTH_LONG).show();
				}
			});
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignore) {
				}
			}
		}
		return imagePath;
	}
	
	void asyncCropImageCallback(final Bitmap image) {
		// Cancels any earlier save so only the newest bitmap's large-size result is reported.
		if (mSaveTask != null) {
			mSaveTask.cancel(true);
		}
		mSaveTask = new ImageSaveTask();
		mSaveTask.executeParallel(image);
	}
	
	/**
	 * Saves the large-size copy and reports it as such; nothing is delivered when the save fails.
	 */
	class ImageSaveTask extends TrackAsyncTask<Bitmap, Void, Boolean> {
		
		@Override
		protected void onSuccess(Boolean result) {
			super.onSuccess(result);
			if (result) {
				mCallback.onCropImage(true, mImagePath);
			}
		}
		
		@Override
		protected Boolean doInBackground(Bitmap... params) {
			return cropImageCallback(params[0], true);
		}
	}
	
	
	/**
	 * Returns 0 on success, -1 when a class or native library cannot be loaded, or a string
	 * resource id naming the error to show.
	 */
	class ImageCropTask extends TrackAsyncTask<Void, Void, Integer> {
		RectF cropRect;
		Bitmap mBitmap;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Matrix matrix = new Matrix();
			// The inverse of the mask's view matrix maps the on-screen crop box into source-bitmap
			// pixels. For example, a view drawn at half scale turns a 100x100 box into 200x200
			// pixels.
			mMaskView.getMatrix().invert(matrix);
			cropRect = new RectF(mMaskView.getCropLeft(), mMaskView.getCropTop(),
					mMaskView.getCropLeft() + mMaskView.getCropWidth(),
					mMaskView.getCropTop() + mMaskView.getCropHeight());
			matrix.mapRect(cropRect);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				Paint paint = new Paint();
				paint.setFilterBitmap(true);
				// Fractional edges are truncated. Drawing the source shifted by minus left and top
				// puts the crop corner at the origin, e.g. pixel (50, 80) lands at (0, 0).
				mBitmap = Bitmap.createBitmap((int) cropRect.width(), (int) cropRect.height(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(mBitmap);
				canvas.drawBitmap(mCallback.getImageBitmap(), -cropRect.left, -cropRect.top, null);
				if (!isCancelled() && mBitmap != null) {
					// The first element of the returned array selects the outcome below; the third
					// feeds the scaling step.
					int[] results = BP.c345242ae88(mBitmap, new int[]{0, 0, 0, 0, 0});
					switch (results[0]) {
					case 0:
					case 1:
						return R.string.error_not_question;
					case 6:
						return R.string.error_fuzy_question;
					case 2:
					case 3:
					case 4:
					case 5:
						int heightOpti = results[2];
						int sampleSize = mCallback.getSampleSize();
						if (heightOpti > 0) {
							// shrink the image so the detected character height gets down to BEST_CHAR_HEIGHT
							float fSize = (float) BEST_CHAR_HEIGHT / (float)(heightOpti * sampleSize);
							Matrix matrix = new Matrix();
							// Only shrinks, never enlarges. With results[2] = 20 and sample size
							// 2, fSize = 30 / 40 = 0.75, giving a 75% copy; with 10 and 1 it is
							// 3.0 and the bitmap stays as is.
							if (fSize < 1.0f) {
								matrix.postScale(fSize, fSize);
								Bitmap scaled = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, false);
								// The unscaled bitmap is released once the scaled copy replaces
								// it.
								mBitmap.recycle();
								mBitmap = scaled;
							}
						}
						if (!cropImageCallback(mBitmap, false)) {
							return R.string.error_failed_crop;
						}
						break;
					default:
						return R.string.error_failed_crop;
					}
				} else {
					// A cancelled task frees its bitmap, so onSuccess will see it recycled.
					if (mBitmap != null && !mBitmap.isRecycled()) {
						mBitmap.recycle();
					}
					return R.string.error_failed_crop;
				}
			} catch (Throwable e) {
				// Load failures become -1, so the crop is uploaded at large size without the check
				// instead of showing an error.
				if (e instanceof NoClassDefFoundError || e instanceof UnsatisfiedLinkError) {
					return -1;
				} else {
					return R.string.error_failed_crop;
				}
			}
			return 0;
		}
		
		@Override
		protected void onSuccess(Integer result) {
			super.onSuccess(result);
			// Without the check, the whole crop goes straight to the large-size save, or back to
			// recapture if no usable bitmap is left.
			if (result == -1) {
				if (mBitmap != null && !mBitmap.isRecycled()) {
					asyncCropImageCallback(mBitmap);
				} else {
					mCallback.onRecaptureImage();
				}
			} else if (result > 0) {
				MessageBox msg = new MessageBox(getActivityContext(), MessageBox.ButtonStyle.OK_CANCEL, getString(R.string.tips),
						getString(result), new MessageBox.OnButtonClickListener() {
							
							@Override
							public void positiveClicked() {
								if (mBitmap != null && !mBitmap.isRecycled()) {
									asyncCropImageCallback(mBitmap);
								} else {
									mCallback.onRecaptureImage();
								}
							}
							
							@Override
							public void negativeClicked() {
								mCallback.onRecaptureImage();
							}
						});
				msg.setPositive(R.string.keep_upload);
				msg.setNegative(R.string.redo_capture);
				msg.show();
			} else if (!TextUtils.isEmpty(mImagePath)) {
				mCallback.onCropImage(false, mImagePath);
			}
		}
	}
	
	/**
	 * The host activity provides the image, its sample size and file names, and receives crop
	 * results or recapture requests.
	 */
	public interface Callback {
		String getImageName(boolean isLargeSize);
		void onCropImage(boolean largeSize, String imagePath);
		void onRecaptureImage();
		int getSampleSize();
		Bitmap getImageBitmap();
		void setImageBitmap(Bitmap bmp);
	}
}
