/*
 * Entry screen that shows a blank white layout and holds back the first launch until the user
 * agrees in a consent dialog. The int "isFirst" in the "loginUser" preferences decides the path. A
 * value of 0 shows ConsentDialog: accepting stores 1 and continues to SplashActivity, and
 * declining finishes this activity. Any other value goes straight to the splash screen.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class EgkActivity extends Activity {
	//定义SharedPerferences对象
	private SharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout layout=new RelativeLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);
		setContentView(layout);
		prefs = getSharedPreferences("loginUser", MODE_PRIVATE);
		//第一次运行时先弹出对话框，确认后才跳转到启动界面，否则直接跳转到启动界面
		int isFirst = prefs.getInt("isFirst", 0);
		if (isFirst == 0) {
			ConsentDialog dialog = new ConsentDialog(this);
			dialog.setListener(new ConsentDialog.Listener() {
				
				@Override
				public void onAccept() {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("isFirst", 1);
	 				// commit writes the flag synchronously, so it is stored before this activity
	 				// finishes and the next launch skips the dialog.
	 				editor.commit();
					navigateToSplash();
				}
				
				@Override
				public void onDecline() {
					finish();
				}
			});
			dialog.show();
		}else {
			navigateToSplash();
		}
	}
	/**
	 * Starts the splash screen by class name and finishes this activity, so back does not return
	 * to this blank screen.
	 */
	private void navigateToSplash(){
		Intent intent = new Intent();
 		intent.setClassName(getApplicationContext(), "com.jalrevex.math.ui.SplashActivity");
 		startActivity(intent);
 		finish();
	}

}
