/*
 * Error screen shown after a search fails, configured from the intent's "HistoryEntity" and
 * "error_code" extras. "no_network" turns the main button into a link to Wi-Fi settings, and when
 * those settings return, onActivityResult checks the network again and either stays in that state
 * or repeats the search. "network_error" turns the button into a retry that reopens ResultActivity
 * with the saved keyword. The other buttons open the camera or the math input screen, and the
 * header text closes this screen.
 */
package com.jalrevex.math.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.module.History;

public class ErrorActivity extends SwipableActivity {

    /**
     * Request code that lets onActivityResult recognise a return from the Wi-Fi settings screen.
     */
    private static final int FROM_WIFI_SETTING = 1;

    private ImageView mErrorImg;

    private ImageView mRedoBtn;

    /**
     * entity is the search passed in with the intent, used to redo the search
     */
    private History entity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        super.initGestures();
        mErrorImg = findViewById(R.id.error_img);
        mRedoBtn = findViewById(R.id.redo_search_btn);

        findViewById(R.id.takephoto_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivityContext(), CameraActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        findViewById(R.id.search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivityContext(), InputActivity.class);
                intent.putExtra("isShowMathKeypad", true);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        findViewById(R.id.header_text).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        Intent intent = getIntent();
        // The intent must carry extras that include error_code. A code other than the two handled
        // ones leaves the layout's default images and no listener on the main button.
        entity = (History) intent.getExtras().get("HistoryEntity");
        String errorCode = intent.getExtras().get("error_code").toString();
        if ("no_network".equals(errorCode)) {
            onNoNetwork();
        } else if ("network_error".equals(errorCode)) {
            onSlowNetwork();
        }
    }

    private void onSlowNetwork() {
        mErrorImg.setImageResource(R.drawable.error_signal_error);
        mRedoBtn.setImageResource(R.drawable.redo_search);
        findViewById(R.id.error_root).setBackgroundColor(Color.argb(255, 240, 240, 240));
        mRedoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                redoSearch();
            }
        });
    }

    /**
     * Reopens ResultActivity as an OCR-style search for the saved keyword, passing null when no
     * history entity came with the intent. CLEAR_TOP removes any activities above an existing
     * ResultActivity, and this screen then finishes.
     */
    private void redoSearch() {
        Intent intent = new Intent(getActivityContext(), ResultActivity.class);
        intent.putExtra("search_key", entity != null ? entity.mKeyword : null);
        intent.putExtra("ocr_result", true);
        intent.putExtra("search_data_type", 3);
        intent.putExtra("subjectID", 0);
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void onNoNetwork() {
        mErrorImg.setImageResource(R.drawable.error_nosignal);
        mRedoBtn.setImageResource(R.drawable.network_setting);
        mRedoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, FROM_WIFI_SETTING);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    /**
     * Only a return from Wi-Fi settings is handled: if the network is still unavailable, the
     * no-network state is applied again; otherwise the search is repeated right away.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FROM_WIFI_SETTING) {
            if (!JalrevexApplication.getInstance().hasNetwork()) {
                onNoNetwork();
            } else {
                redoSearch();
            }
        }
    }

}
