/*
 * Shows a blank white screen, asks for consent on first launch, and then starts the main activity
 * by class name. Accepting stores a flag in the "loginUser" preferences so later launches skip the
 * dialog; declining just closes this activity.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * 用于跳转的中间页面.
 */
public class CelActivity extends Activity {

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.WHITE);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        sharedPreferences = getSharedPreferences("loginUser", MODE_PRIVATE);
        // 0, the default when the key is missing, means consent has not yet been given.
        int isFirst = sharedPreferences.getInt("isFirst", 0);
        if(isFirst == 0){
            ConsentDialog consentDialog = new ConsentDialog(this);
            consentDialog.setListener(new ConsentDialog.Listener() {
                @Override
                public void onAccept() {
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putInt("isFirst", 1);
                    // The flag is committed before navigating, so it is stored even though this
                    // activity finishes right after.
                    edit.commit();
                    goToMha();
                }
                @Override
                public void onDecline() {
                    finish();
                }
            });
            consentDialog.show();
        }else{
            goToMha();
        }
    }

    private void goToMha(){
        Intent myIntent = new Intent();
        // The target is named by a string, so renaming that activity must be matched here.
        myIntent.setClassName(getApplicationContext(),
                "com.jalrevex.math.ui.MhaActivity");
        startActivity(myIntent);
        // Finishing takes this screen out of the back stack, so Back from the main activity does
        // not return to it.
        finish();
    }
}
