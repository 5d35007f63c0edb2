/*
 * Runs a keyword search for compositions and hands the first page of results back to whoever
 * opened this screen. The header search view calls doSearch, which keeps one request pending at a
 * time and filters it by the grade, subject and words extras of the launching Intent. onResponse
 * then shows the error or empty state in the content view. On success it packs the keyword, count,
 * filters and raw JSON into a result Intent, saves the keyword to history in the background and
 * finishes. Both steps read the same extras from getIntent(), so the launching Intent is the state
 * they share.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.History;
import com.jalrevex.math.module.Language;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.JYToast;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.content.AsyncHandler;

import org.json.JSONObject;

public class SearchActivity extends SwipableActivity implements
		HeaderSearchView.HeadViewListener,Response.ResponseListener<JSONObject>{
	public static final String TAG = SearchActivity.class.getSimpleName();
	/** 搜索时传递参数，若是第一次启动未定义，若要打开刷题界面并获得结果需要增加此参数进行定义。*/
	public static final String ARGS_START_COMPOSITION_ONCE = "args-start-composition-once";
	private HeaderSearchView mSearchView;
	private ContentView mContentView;

	/**
	 * Holds at most one pending search. doSearch and onDestroy cancel it before it is replaced or
	 * the screen goes away.
	 */
	private Request mRequest;// 搜索接口请求

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGestures();
		setContentView(R.layout.activity_search);
		mSearchView = findView(R.id.header_search_view);
		mSearchView.setListener(this);
		mContentView = findView(R.id.content_container);
		// Tapping the error view retries the search with whatever keyword is in the box now.
		mContentView.setContentListener(new ContentView.ContentListener() {

			@Override
			public void onErrorClick(View view) {
				MobclickAgent.onEvent(SearchActivity.this,
						"search_button");
				String key = mSearchView.getSearchKeyword();
				doSearch(mSearchView, key);
			}
		});
		resetSearchTips();// 更新提示文字
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Must run before resetSearchTips, which reads the keyword through getIntent(); otherwise
		// the box would keep the keyword from the first launch.
		setIntent(intent);// 使 getIntent() 返回最新的 Intent
		super.onNewIntent(intent);
		resetSearchTips();// 更新提示文字
	}

	/** 根据最新的<b>Intent</b>重新设置搜索框的提示文字*/
	private void resetSearchTips() {
		// getStringExtra returns null when the caller passed no keyword, so the box may be given
		// null here.
		String key = getIntent().getStringExtra("search_key");
		mSearchView.setSearchKeyword(key);
	}

	@Override
	public void onSearchViewClick(EditText searchView, boolean isEdit) {

	}

	@Override
	public void doSearch(HeaderSearchView searchView, String keywords) {
		// Cancel the earlier search first so only the newest keyword's request stays pending.
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
		// A null or empty keyword sends nothing; the toast and empty view replace any loading
		// state.
		if (TextUtils.isEmpty(keywords)) {
			JYToast.makeText(getActivityContext(), R.string.input_keyword_not_null,
					Toast.LENGTH_SHORT).show();
			mContentView.showEmptyView();
			return;
		}
		String grade = getIntent().getStringExtra("args-grade-key");
		String subject = getIntent().getStringExtra("args-subject-key");
		String language = getIntent().getStringExtra("args-words-key");

		// Always asks for the first page, offset 0, of CompositionActivity.PAGE_SIZE results.
		mRequest = JYVolley.getInstance().searchCompositionRequest(keywords,
				subject, grade, language, 0, CompositionActivity.PAGE_SIZE, this);
		JYVolley.getInstance().getRequestQueue().add(mRequest);
		// The loading view stays until onResponse or onErrorResponse replaces it.
		mContentView.showLoadingView();
	}

	@Override
	public void onRightViewClick(TextView rightView, boolean isEdit) {
		// 记录搜索按钮点击事件
		DailyReporter.getInstance().getCompositionReport()
				.onSearchInputBoxSearchClick();
	}

	@Override
	public void onLeftViewClick(TextView leftView, boolean isEdit) {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onKeyboardSearchClick(boolean isEdit) {
		// 记录键盘搜索按钮点击事件
		DailyReporter.getInstance().getCompositionReport()
				.onSysIMSSearchClick();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mContentView.showErrorView();
	}

	@Override
	public void onResponse(JSONObject jsonObject) {
		// A reply without an Error object counts as a failure. Inside it, an integer msg of 0
		// means success: {"Error":{"msg":0},"Count":12} takes the result path, while
		// {"Error":{"msg":3}} shows the error view.
		JSONObject error = jsonObject.optJSONObject("Error");
		if (error != null) {
			int errLev = error.optInt("msg");
			if (errLev != 0) {
				mContentView.showErrorView();
			} else {
				int count = jsonObject.optInt("Count");
				// optInt gives 0 when Count is missing or not numeric, so such replies also land
				// on the empty view.
				if (count <= 0) {// 搜索结果为空
					mContentView.showEmptyView();
					return;
				}
				String grade = getIntent().getStringExtra("args-grade-key");
				String subject = getIntent()
						.getStringExtra("args-subject-key");
				String language = getIntent().getStringExtra("args-words-key");
				Intent intent = new Intent();
				intent.putExtra("search_key", mSearchView.getSearchKeyword());
				intent.putExtra("args-count", count);
				intent.putExtra("args-grade-key", grade);
				intent.putExtra("args-subject-key", subject);
				intent.putExtra("args-words-key", language);
				// 记录Json请求到的数据
				intent.putExtra("args-result", jsonObject.toString());
				setResult(Activity.RESULT_OK, intent);
				// History is written off the main thread; the runnable is given only the keyword
				// string.
				AsyncHandler.post(new SaveHistoryRunnable(mSearchView.getSearchKeyword()));
				//根据启动参数值，在搜索完后，是否要直接跳转至刷题界面
				intent.setClass(getActivityContext(), CompositionActivity.class);
				if (getIntent().getBooleanExtra(ARGS_START_COMPOSITION_ONCE, false)) {
					startActivity(intent);
				}
				finish();
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			}
		} else {
			mContentView.showErrorView();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any search still in flight when the screen is destroyed.
		if (mRequest != null) {
			mRequest.cancel();
			mRequest = null;
		}
	}

	/**
	 * A static nested class holds no reference to the enclosing activity, so a queued runnable
	 * does not keep the screen alive.
	 */
	static class SaveHistoryRunnable implements Runnable {
		private String keyword;

		public SaveHistoryRunnable(String keyword) {
			this.keyword = keyword;
		}

		@Override
		public void run() {
			History history = new History(History.HISTORY_TEXT_TYPE, keyword, "", "", 0,System.currentTimeMillis(), 99,
					Language.NONE);
			// Uses the application's content resolver, since the activity may have finished by the
			// time this runs.
			JalrevexApplication.getInstance().getContentResolver()
					.insert(JYContract.Histories.CONTENT_URI, history.contentValues());
		}
	}
}
