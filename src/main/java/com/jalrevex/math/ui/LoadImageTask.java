/*
 * Downloads the splash image, re-encodes it as JPEG at quality 80 into the splash file, and stores
 * its version in shared preferences only after that write. The task always yields null. Failures
 * are swallowed and leave the previous image and version in place.
 */
package com.jalrevex.math.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.util.FileUtils;
import com.zyt.common.content.TrackAsyncTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 启动页图片下载
 * */
class LoadImageTask extends TrackAsyncTask<String, Integer, byte[]> {
	@Override
	protected byte[] doInBackground(String... params) {
		// Needs the URL followed by the version; with fewer parameters no request is made.
		if(params.length < 2){
			return null;
		}
		String imageUrl = params[0];
		String imageVersion = params[1];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = null;
		BufferedOutputStream out = null;
		try {
			URL url = new URL(imageUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Uses a 5 s connect timeout; any status other than 200 skips saving.
			conn.setConnectTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
				byte[] buffer = new byte[1024];
				int len;
				// Reads the whole body into memory in 1 KB chunks before decoding.
				while ((len = in.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				byte[] result = baos.toByteArray();
				//保存图片
				Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);
				// A body that is no image leaves the saved file and version untouched.
				if (bitmap == null) return null;
				File file = FileUtils.getSplashImageFile();
				out = new BufferedOutputStream(new FileOutputStream(file));
				// Re-encoding means the stored file is JPEG whatever format was downloaded.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush();
				
				//保存图片版本号
				SharedPreferences sharedPreferences = JalrevexApplication.getInstance().getSharedPreferences("com.jalrevex.math", Context.MODE_PRIVATE);
				sharedPreferences.edit().putString("splash_version", imageVersion).apply();
			}
		} catch (Exception e) {
		} finally {
			// Streams are closed in separate try blocks, so a failure while closing the input
			// still lets the file stream close.
			try {
				if (in != null) {
					in.close();
				}
				baos.close();
			} catch (Exception e) {
			}
			try {
				if(out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
		return null;
	}
}
