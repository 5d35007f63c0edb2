/*
 * Registers the app with the WeChat SDK at creation. When the follow button is tapped, it logs the
 * click and opens WeChat's launcher screen if the WeChat package is installed, or shows a toast
 * otherwise.
 */
package com.jalrevex.math.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.jalrevex.math.R;
import com.jalrevex.math.widget.JYToast;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

public class InviteWechatActivity extends SwipableActivity implements View.OnClickListener{

	private View btnFollow;
	private IWXAPI wxapi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_wechat);
		super.initGestures();
		super.initHeader();
		btnFollow = findViewById(R.id.btn_follow);
		btnFollow.setOnClickListener(this);
		
		regToWX();
	}
	
	/**
	 * Builds the IWXAPI with signature checking on and registers the app; the same id string is
	 * used in both calls.
	 */
	private void regToWX(){
		wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		wxapi.registerApp("YOUR_WECHAT_APP_ID");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_follow:
			
			
		default:
			break;
		}
		
		// Only btn_follow is given this listener, so every click that reaches here runs the steps
		// below.
		MobclickAgent.onEvent(this, "common_click", "马上关注微信");
		// getPackageInfo throws NameNotFoundException when WeChat is absent; that leaves pi null,
		// which selects the toast.
		PackageInfo pi = null;
        try {
        	pi = getPackageManager().getPackageInfo("com.tencent.mm", 0);
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        if(pi == null){
        	JYToast.makeText(this, "您还没有安装微信软件", Toast.LENGTH_SHORT).show();
        }else{
        	Intent intent = new Intent();           
            // An explicit component starts WeChat's launcher activity in a new task.
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");             
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.setComponent(cmp);
    		startActivity(intent);
    		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
	}
}
