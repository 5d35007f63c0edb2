/*
 * Launch gate that shows a blank white screen. On first run it shows a consent dialog; on accept
 * it records consent and moves on to EgkActivity. The "isFirst" int in the "loginUser" preferences
 * records consent: 0 means not yet accepted, 1 means accepted. Declining closes the app screen
 * without writing anything.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class BfActivity extends Activity {
	private SharedPreferences mPreferences;

	private void startEgkActivity() {
		Intent intent = new Intent();

		// The target is named by string, so renaming that class breaks this only at runtime.
		intent.setClassName(this.getApplicationContext(),
				"com.jalrevex.math.ui.EgkActivity");

		startActivity(intent);

		// Finishing removes this gate from the back stack, so Back from the next screen does not
		// return here.
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(Color.WHITE);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		this.setContentView(layout);

		mPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);

		// A missing key reads as 0, so a fresh install always shows the dialog.
		int isFirst = mPreferences.getInt("isFirst", 0);

		if (isFirst == 0) {
			ConsentDialog dialog = new ConsentDialog(this);

			dialog.setListener(new ConsentDialog.Listener() {
				// Nothing is stored on decline, so the dialog appears again on the next launch.
				public final void onDecline() {
					BfActivity.this.finish();
				}

				public final void onAccept() {
					SharedPreferences.Editor editor = mPreferences.edit();

					editor.putInt("isFirst", 1);

					// commit writes synchronously, so the flag is saved before navigation starts.
					editor.commit();

					startEgkActivity();
				}
			});

			dialog.show();
		} else {
			startEgkActivity();
		}
	}
}
