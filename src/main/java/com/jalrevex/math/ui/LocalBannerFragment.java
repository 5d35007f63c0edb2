/*
 * Banner fragment whose image setup and click handling both do nothing.
 */
package com.jalrevex.math.ui;

import android.view.View;

public class LocalBannerFragment extends BaseBannerFragment {
	public final static String TAG = "LocalBannerFragment"; 

	@Override
	protected void initImage() {
	}
	
	@Override
	public void onClick(View v) {
		
	}
}
