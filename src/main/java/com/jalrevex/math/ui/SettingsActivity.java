/*
 * Settings screen for sharing the app, checking for a newer version, opening the about and help
 * pages, clearing the photo cache and switching push messages. Button taps go through onClick. The
 * version check runs one network request at a time behind a progress dialog that cannot be
 * cancelled. The cache size is recomputed on every resume and after each clear, and the resulting
 * mFileSize decides whether a clear is offered. The push switch writes its preference at once and
 * asks the push service to register or unregister. The later onPushChanged callback then confirms
 * or rolls back the checkbox, and isChanged and isError tell user taps apart from that rollback.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.module.VerInfo;
import com.jalrevex.math.push.MessageReceiver;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.request.ResponseCode;
import com.jalrevex.math.ui.listeners.OnPushChangedListener;
import com.jalrevex.math.util.FileUtils;
import com.jalrevex.math.util.UMShareHelper;
import com.jalrevex.math.util.UpdateManager;
import com.jalrevex.math.util.Utils;
import com.jalrevex.math.widget.CloudDialog;
import com.jalrevex.math.widget.JYToast;
import com.jalrevex.math.widget.MessageBox;
import com.tencent.android.tpush.XGPushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.zyt.common.content.TrackAsyncTask;

import org.json.JSONObject;

public class SettingsActivity extends SwipableActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener, OnPushChangedListener {

	/**
	 * Same object as this; used where an anonymous listener needs the activity as a Context, as
	 * when building UpdateManager.
	 */
	private Context mContext;
	/**
	 * Set by onPushChanged after a failed switch. The rollback's setChecked call fires
	 * onCheckedChanged again, and this flag keeps that call from registering or unregistering a
	 * second time.
	 */
	private boolean isError;

			
	/** 在线对话框 */
	private CloudDialog mCloudPushDialog;
	
    /**
     * Pending version-check request. It is cancelled before a new check and in onDestroy, and
     * cleared on the error paths.
     */
    private Request mUpdateVersionRequest;
    
	/** 分享平台板块是否显示 */
	private boolean mShareBoardShow;

	private CheckBox mPushCheckBox;

	/** 消息推送值是否改变 */
	private boolean isChanged;
	
	/** 是否点击了检测按钮 */
	private boolean isUpdateClick;
	

	// 清空图片缓存
	private float mFileSize;

	private TextView mTvClearPicCache;

	// 清空图片缓存固定消息确定框
	private MessageBox mClearPicMsgBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mContext = this;
		super.initGestures();
		super.initHeader();

		findView(R.id.btn_share_app).setOnClickListener(this);
		findView(R.id.btn_check_app).setOnClickListener(this);
		findView(R.id.btn_about_app).setOnClickListener(this);
		findView(R.id.btn_clear_pic_catch).setOnClickListener(this);
		mTvClearPicCache = findViewById(R.id.tv_clear_pic_cache);
		findView(R.id.btn_search_cheats).setOnClickListener(this);

		mPushCheckBox = findView(R.id.checkbox_push);
		// The switch starts from the xg_push_switch preference, which counts as on when it was
		// never written.
		mPushCheckBox.setChecked(getPreferences().getBoolean("xg_push_switch", true));
		mPushCheckBox.setOnCheckedChangeListener(this);

		initUmeng();
		MessageReceiver.addPushListener(this);
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the label also reflects images added while other screens were
		// open.
		computeCacheSize();
		super.onResume();
	}

	/**
	 * Turns the photo directory size into a label with one decimal. For example, 0 bytes shows
	 * "0KB", 1536 bytes gives 1536/1024 = 1.5 and shows "1.5KB", and 3,670,016 bytes gives 3.5 and
	 * shows "3.5MB".
	 */
	private void computeCacheSize() {
		mFileSize = FileUtils.getUnCropImgSize(FileUtils
				.getPhotoDirectory(this));
		String size;
		if (mFileSize == 0) {
			size = "0KB";
		} else if (mFileSize < 1024 * 1024) {
			size = "" + mFileSize / 1024;
			// Keeps the text up to one digit after the last dot, so 2800 bytes, which is 2.734375
			// KB, shows as "2.7KB". Digits are cut, not rounded.
			String a = size.substring(size.lastIndexOf("."));
			int length = a.length();
			if (length >= 2)
				a = size.substring(0, size.lastIndexOf(".") + 2);
			else
				a = size;
			size = a + "KB";
		} else {
			size = "" + mFileSize / 1024 / 1024;
			String a = size.substring(size.lastIndexOf("."));
			int length = a.length();
			if (length >= 2)
				a = size.substring(0, size.lastIndexOf(".") + 2);
			else
				a = size;
			size = a + "MB";
		}
		mTvClearPicCache.setText(getResources().getString(
				R.string.setting_clear_pic_catch)
				+ "(" + size + ")");
	}

	/**
	 * Deletes cached images off the main thread, then refreshes the size label in onSuccess so the
	 * button text matches the emptied directory.
	 */
	class ClearCacheTask extends TrackAsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			FileUtils.clearImgcache();
			return null;
		}

		@Override
		protected void onSuccess(Void result) {
			super.onSuccess(result);
			computeCacheSize();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with addPushListener in onCreate; the pending version check is cancelled along
		// with the screen.
		MessageReceiver.removePushListener(this);
		if (mUpdateVersionRequest != null) {
			mUpdateVersionRequest.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 新版本检测
		case R.id.btn_check_app:
			DailyReporter.getInstance().getDrawerReport().onVersionCheckClick();
			MobclickAgent.onEvent(getActivityContext(),"menu_click", getString(R.string.setting_new_version));
			//分页统计
			MobclickAgent.onEvent(getActivityContext(),"sidebar_button_all", getString(R.string.setting_new_version));
			isUpdateClick = true;
			checkUpdateAction();
			break;
		// 关于我们
		case R.id.btn_about_app:
			//关于应用打点
			DailyReporter.getInstance().getDrawerReport().onAboutAppClick();
			MobclickAgent.onEvent(getActivityContext(),"menu_click", getString(R.string.setting_jalrevex_math));
			//分页统计
			MobclickAgent.onEvent(getActivityContext(),"sidebar_button_all", getString(R.string.setting_jalrevex_math));
			Intent it = new Intent(getActivityContext(), AboutActivity.class);
			startActivity(it);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		// 清空图片缓存
		case R.id.btn_clear_pic_catch:
			// 清除缓存打点
			DailyReporter.getInstance().getDrawerReport().onClearCacheClick();
			MobclickAgent.onEvent(getActivityContext(),"sidebar_button_all", "清空缓存");
			// Uses the size from the last computeCacheSize call, which runs on resume and after
			// each clear.
			if (mFileSize == 0) {
				JYToast.makeText(getActivityContext(), "暂无缓存", Toast.LENGTH_SHORT)
						.show();
				return;
			}
			// The box is built once and then reused. Its negative button, labelled delete, runs
			// the clear, while the positive button, labelled remain, does nothing here.
			if (null == mClearPicMsgBox) {
				mClearPicMsgBox = new MessageBox(
						getActivityContext(), MessageBox.ButtonStyle.CANCEL_OK, "提示",
						"确定要删除所有缓存?", new MessageBox.OnButtonClickListener() {

							@Override
							public void positiveClicked() {

							}

							@Override
							public void negativeClicked() {
								// The clear runs in the background and the toast below is shown
								// right away. The size label updates only when the task succeeds.
								new ClearCacheTask()
										.executeParallel(new Void[0]);
								JYToast.makeText(getApplicationContext(), "已清空",
										Toast.LENGTH_LONG).show();
							}
						});
				mClearPicMsgBox.setPositive(R.string.remain);
				mClearPicMsgBox.setNegative(R.string.delete);
			}
			mClearPicMsgBox.show();
			break;
		// 搜题秘籍
		case R.id.btn_search_cheats:
			//搜索秘籍打点
			DailyReporter.getInstance().getDrawerReport().onSearchGuideClick();
			//分页统计
			MobclickAgent.onEvent(getActivityContext(),"sidebar_button_all", "拍题秘籍");
			Intent intent = new Intent(getActivityContext(),
					BrowserActivity.class);
			intent.putExtra("url",
					"http://www.homework-app.example/html/app-capture-help.html?");
			intent.putExtra("show_title", false);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		// 分享应用
		case R.id.btn_share_app:
			//分享打点
			MobclickAgent.onEvent(getActivityContext(),"menu_click",getString(R.string.setting_share_app));
			// mController comes from initUmeng in onCreate; sharing is skipped when that gave
			// null.
			if (mController != null) {
				mController.openShare((Activity) getActivityContext(),
						mPostListener);
				mShareBoardShow = true;
			}
			break;
		}
	}
	
	/**
	 * 执行版本检测操作
	 */
	private void checkUpdateAction() {
		// Keeps one version check pending; a repeated tap cancels the earlier request.
		if (mUpdateVersionRequest != null) {
			mUpdateVersionRequest.cancel();
		}
		
		// Reuses the dialog while it is still showing, so repeated taps don't stack dialogs.
		if (mCloudPushDialog == null || !mCloudPushDialog.isShowing()) {
			mCloudPushDialog = new CloudDialog(getActivityContext(), CloudDialog.ButtonStyle.PUSH_MESSAGE, null, "正在检测新版本", null, null);
			mCloudPushDialog.setCancelable(false);
			mCloudPushDialog.show();
		}
		
		mUpdateVersionRequest = JYVolley.getInstance().appUpdateVersion(
				new Response.ResponseListener<JSONObject>() {

					@Override
					public void onErrorResponse(VolleyError error) {
						JYToast.makeText(getActivityContext(), "请求新版本异常，请稍后重试", Toast.LENGTH_SHORT).show();
						mUpdateVersionRequest = null;
						if (mCloudPushDialog != null) {
							mCloudPushDialog.cancel();
						}
					}

					@Override
					public void onResponse(JSONObject jsonObject) {
						int errCode = jsonObject.optInt("code");
						if (errCode == ResponseCode.SUCCESS) {

							VerInfo verInfo = new VerInfo();
							verInfo.url = jsonObject.optString("url");
							verInfo.version = jsonObject.optString("version");
							verInfo.info = jsonObject.optString("info");

							// Both version strings are turned into numbers by
							// Utils.loadClientVersion. An update is offered only when the server
							// number is strictly greater; an equal or older one shows the
							// up-to-date dialog.
							Long clientNew = Utils.loadClientVersion(verInfo.version);
							String clientVersion = Utils.getVersionName(getActivityContext());
							Long clientOld = Utils.loadClientVersion(clientVersion);

							boolean hasNew = clientNew > clientOld;
							boolean newVersionNum = !(verInfo.version == null);
							if (hasNew && newVersionNum) {
								UpdateManager update = new UpdateManager(mContext, SettingsActivity.this);
								update.checkUpdateInfo();
							} else {
								showNowNewVersionDialog();
							}

							if (mCloudPushDialog != null) {
								mCloudPushDialog.cancel();
							}
						} else {//返回自定义的错误信息
            			// A non-success code that carries a message shows that text. The dialog is
            			// then closed and the request cleared, the same as on a network error.
            			String msg = jsonObject.optString("msg");
							if(!TextUtils.isEmpty(msg)){
						    	JYToast.makeText(getActivityContext(), msg, Toast.LENGTH_SHORT).show();
								mUpdateVersionRequest = null;
								if (mCloudPushDialog != null) {
									mCloudPushDialog.cancel();
								}
						    } else {
								// Without a server message the error path closes the dialog,
								// clears the request and shows the generic failure.
								onErrorResponse(null);
							}
						}
					}
				});

		JYVolley.getInstance().getRequestQueue().add(mUpdateVersionRequest);
	}

	private void showNowNewVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(R.string.current_new_version);
		builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private UMSocialService mController;

	/** 友盟分享参数初始化 */
	private void initUmeng() {
		// Builds the share controller with the board title, share title, share text and landing
		// page. onClick later opens it with mPostListener.
		mController = UMShareHelper.getUMController(this, getResources()
				.getString(R.string.share_box_title), getResources()
				.getString(R.string.share_app_title), getResources().getString(
				R.string.share_app_text),
				"http://www.homework-app.example/html/share.html?from=android", null);
	}

	/** 分享结果监听 */
	private SocializeListeners.SnsPostListener mPostListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
			mShareBoardShow = false;
		}

		// A code of 200 counts as success. Any other code shows the cancel text, with the
		// no-permission text appended for -101.
		@Override
		public void onComplete(SHARE_MEDIA platform, int stCode,
				SocializeEntity entity) {
			mShareBoardShow = false;

			if (stCode == 200) {
				JYToast.makeText(getActivityContext(), R.string.share_success,
						Toast.LENGTH_SHORT).show();
			} else {
				String message = "";
				if (stCode == -101)
					message = getResources()
							.getString(R.string.share_no_permission);
				JYToast.makeText(
						getActivityContext(),
						getResources().getString(R.string.share_cancel)
								+ message, Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	public void onBackPressed() {
		// While the share board is up, Back closes only the board and keeps the screen.
		if (mShareBoardShow) {
			mController.dismissShareBoard();
			mShareBoardShow = false;
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The preference is written before the push result is known. onPushChanged may write it
		// again, or its rollback may overwrite it.
		getPreferences().edit().putBoolean(
				"xg_push_switch", isChecked).apply();
		isChanged = true;
		// When isError is set, this call comes from the rollback in onPushChanged, so the push
		// service is left alone. The flag is then cleared for the next user tap.
		if (!isError) {
			if (isChecked) {
				XGPushManager.registerPush(this);
			} else {
				XGPushManager.unregisterPush(this);
			}
		}
		isError = false;
	}

	
	@Override
	public void onPushChanged(boolean isPush, boolean isSuccess) {
		//设置基本统计，消息推送按钮点击事件
		MobclickAgent.onEvent(this,"sidebar_button_all", "消息推送");
		DailyReporter.getInstance().getDrawerReport().onPushSwitchClicks();
		// isChanged is set only by onCheckedChanged, so push results that arrive before the user
		// touches the switch show no toast and change nothing. Example: the user turns push on and
		// registration fails. isError becomes true and setChecked(false) fires
		// onCheckedChanged(false), which stores false, skips unregisterPush and clears isError.
		if (isChanged) {
			String msg;
			SharedPreferences.Editor editor = getPreferences().edit();
			isError = !isSuccess;
			if (isPush) {
				if (isSuccess) {
					editor.putBoolean("xg_push_switch", true);
					msg = getResources().getString(R.string.open_success);
				} else {
					msg = getResources().getString(R.string.open_failed);
					mPushCheckBox.setChecked(false);
				}
			} else {
				if (isSuccess) {
					editor.putBoolean("xg_push_switch", false);
					msg = getResources().getString(R.string.close_success);
				} else {
					msg = getResources().getString(R.string.close_failed);
					mPushCheckBox.setChecked(true);
				}
			}
			editor.apply();
			JYToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
}
