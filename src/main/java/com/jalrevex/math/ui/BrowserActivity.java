/*
 * In-app web screen driven by Intent extras: url, back_text, show_title, not_show_share and
 * from_notification. onCreate configures the WebView and appends the app version to the user
 * agent. It exposes this activity to page JavaScript as "JYTouch" and loads the URL, adding a
 * scheme if needed. The header shows either the page title or the back text. Sharing goes through
 * a native ShareBox built from initUmeng's model, or through page-triggered openShare calls. Back
 * walks the web history before leaving.
 */
package com.jalrevex.math.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.module.ShareModel;
import com.jalrevex.math.util.UMShareHelper;
import com.jalrevex.math.widget.JYToast;
import com.jalrevex.math.widget.JYWebChromeClient;
import com.jalrevex.math.widget.ShareBox;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class BrowserActivity extends SwipableActivity implements
		View.OnClickListener {

	private WebView mBrowser;
	private TextView mTitleView;
	private TextView mBackView;
	private View mShareView;
	private ProgressBar mLoadingBar;

	/**
	 * Last non-javascript URL requested, updated by loadUrl and by in-page navigation.
	 */
	private String mCurrentUrl;
	private String mUrl;
	private String mBackText;
	private String mLastShareUrl;

	/**
	 * 友盟的控制器
	 */
	private UMSocialService mController;
	private ShareModel mShareModel;
	private ShareBox mShareBox;
	/**
	 * Share result toast: code 200 shows success; any other code shows the cancel text, with the
	 * no-permission text appended for code -101.
	 */
	private final SocializeListeners.SnsPostListener mPostListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
		}

		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {

			if (eCode == 200) {
				JYToast.makeText(BrowserActivity.this, R.string.share_success,
						Toast.LENGTH_SHORT).show();
			} else {
				String eMsg = "";
				if (eCode == -101) {
					eMsg = getResources().getString(
							R.string.share_no_permission);
				}
				JYToast.makeText(BrowserActivity.this,
						getResources().getString(R.string.share_cancel) + eMsg,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cheats);
		super.initHeader();
		mBrowser = findView(R.id.wv_browser);
		mTitleView = findView(R.id.header_title);
		mBackView = findView(R.id.header_text);
		mBackView.setOnClickListener(this);

		mShareView = findView(R.id.btn_share);
		mShareView.setOnClickListener(this);

		mLoadingBar = findView(R.id.pb_loading);

		mBrowser.getSettings().setDefaultTextEncodingName("UTF-8"); // Set the
																	// encoding.

		mBrowser.getSettings().setLoadsImagesAutomatically(true);
		// 设置能够解析Javascript
		mBrowser.getSettings().setJavaScriptEnabled(true);
		mBrowser.getSettings().setDomStorageEnabled(true);
		mBrowser.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mBrowser.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		// Example result: the default agent followed by " JYBrowser/<versionCode>/<versionName>",
		// letting pages detect the app and its version.
		String userAgent = mBrowser.getSettings().getUserAgentString();
		userAgent += " JYBrowser"
				+ "/"
				+ JalrevexApplication.getInstance().getVersionCode()
				+ "/"
				+ JalrevexApplication.getInstance().getVersionName();
		mBrowser.getSettings().setUserAgentString(userAgent);
		// Every @JavascriptInterface method below becomes callable from the page, for example
		// JYTouch.close().
		mBrowser.addJavascriptInterface(this, "JYTouch");

		mBrowser.setWebChromeClient(new JYWebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mLoadingBar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				// show_title defaults to true; when false, the page title goes to the back view
				// only if no back_text extra was given.
				if (getIntent().getBooleanExtra("show_title", true)) {
					mTitleView.setText(title);
				} else {
					if (!TextUtils.isEmpty(mBackText)) {
						mBackView.setText(mBackText);
					} else {
						mBackView.setText(title);
					}
				}
				super.onReceivedTitle(view, title);
			}
		});

		mBrowser.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		mBrowser.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// javascript: URLs are loaded but not recorded. Returning true keeps every link
				// inside this WebView instead of handing it to another app.
				if (!url.toLowerCase().startsWith("javascript:")) {
					mCurrentUrl = url;
				}
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mLoadingBar.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mLoadingBar.setVisibility(View.GONE);
				// Share visibility is decided after each page load; onResume reapplies the hide as
				// well.
				if (getIntent().getBooleanExtra("not_show_share", false)) {
					mShareView.setVisibility(View.GONE);
				} else {
					mShareView.setVisibility(View.VISIBLE);
				}

				// Restores the Intent's back text after each page, overriding any text a page set
				// earlier through setBackText.
				if (!TextUtils.isEmpty(mBackText)) {
					mBackView.setText(mBackText);
				}
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				mLoadingBar.setVisibility(View.GONE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		Intent intent = getIntent();

		// Hidden before the first load, so no title flashes in.
		if (!intent.getBooleanExtra("show_title", true)) {
			mTitleView.setVisibility(View.GONE);
		}

		mBackText = intent.getStringExtra("back_text");
		mBackView.setText(mBackText);

		mUrl = intent.getStringExtra("url"); // get the url.

		// Must run after back_text and url are read, because the share model copies both.
		initUmeng();

		// With no url extra the browser stays blank.
		if (!TextUtils.isEmpty(mUrl)) {
			loadUrl(mUrl);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getIntent().getBooleanExtra("not_show_share", false)) {
			mShareView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		// Web history is walked back first; the activity is only left when no page remains.
		if (mBrowser.canGoBack()) {
			mBrowser.goBack();
		} else {
			boolean fromNotification = this.getIntent().getBooleanExtra(
					"from_notification", false);
			// Opened from a notification, the app's main screen is started before finishing, so
			// Back does not just exit; otherwise default behavior applies.
			if (fromNotification) {
				startHomeActivity();
			} else {
				super.onBackPressed();
			}

		}
	}

	private void startHomeActivity() {
		boolean fromNotification = this.getIntent().getBooleanExtra(
				"from_notification", false);
		// The flag is checked again, so a call without it only finishes this screen.
		if (fromNotification) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		}

		this.finish();
	}

	private void loadUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		if (!url.startsWith("http://") && !url.startsWith("https://")
				&& !url.startsWith("file://")) {
			url = "http://" + url;
		}

		mCurrentUrl = url;
		mBrowser.loadUrl(url);
	}

	@JavascriptInterface
	public void close() {
		goBack();
	}

	@JavascriptInterface
	public void showTitle(final boolean show) {
		// Bridge calls arrive on a WebView background thread, so view changes are posted through
		// mUiHandler instead of made directly.
		mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				// INVISIBLE keeps the title's space in the header, unlike the GONE used in
				// onCreate.
				mTitleView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		});
	}

	@JavascriptInterface
	public void setBackText(final String text) {
		mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				mBackView.setText(text);
			}
		});
	}

	@JavascriptInterface
	public void openShare() {
		mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				// The no-argument form only opens sharing after a four-argument call has built a
				// controller; before that it does nothing.
				if (null != mController) {
					mController.openShare(BrowserActivity.this, false);
				}
			}
		});
	}

	@JavascriptInterface
	public void openShare(
			final String imageUrl,
			final String title,
			final String content,
			final String targetUrl) {
		mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				// Builds a fresh controller on every call and replaces the previous one, so a
				// later no-argument openShare reuses the latest content.
				mController = UMShareHelper.getUMController(BrowserActivity.this, "活动分享", title, content, targetUrl, imageUrl);
				mController.openShare(BrowserActivity.this, false);
			}
		});
	}

	@JavascriptInterface
	public void openShare(
			final String imageUrl,
			final String title,
			final String content) {
		// Passes a null target URL to the four-argument form.
		openShare(imageUrl, title, content, null);
	}

	// 弹出分享页面
	private void openInternalShare() {
		MobclickAgent.onEvent(this, "common_click", "详情页-题目分享");
		// Created once and reused, so it keeps the model built in initUmeng from the Intent's back
		// text and url.
		if (null == mShareBox) {
			mShareBox = new ShareBox(this);
			mShareBox.setShareModel(mShareModel);
			mShareBox.setSnsPostListener(mPostListener);
		}
		mShareBox.show();
	}

	private void initUmeng() {
		mShareModel = new ShareModel();
		mShareModel.setTitle(mBackText);
		mShareModel.setText(getString(R.string.share_app_default_content));
		mShareModel.setImageUrl(getString(R.string.share_app_default_img_url));
		mShareModel.setUrl(mUrl);
		mShareModel.setShareName(getString(R.string.share_app_name));
	}

	@JavascriptInterface
	public String getDeviceId_2() {
		// Lets page script read the same device id that banner lottery links send as deviceId.
		return JalrevexApplication.getInstance().getDeviceId_2();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		// The header text acts as a back button and follows the same history-first path.
		case R.id.header_text:
			onBackPressed();
			break;
		case R.id.btn_share:
			openInternalShare();
			break;
		}
	}
}
