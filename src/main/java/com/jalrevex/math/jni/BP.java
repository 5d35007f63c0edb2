/*
 * Loads a native library from a path the application object supplies, then exposes one native
 * method that takes a Bitmap and an int array and returns an int array.
 */
package com.jalrevex.math.jni;

import android.graphics.Bitmap;

import com.jalrevex.math.JalrevexApplication;

public class BP {
	static {
		System.load(JalrevexApplication.getInstance()
				.getc345242ae88());
	}

	public native static int[] c345242ae88(Bitmap bitmap, int[] pixelarr);
}
