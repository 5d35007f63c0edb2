/*
 * Hosts a DetailFragment inside a swipe-enabled screen. It answers the fragment's DetailCallback
 * queries directly from the current Intent's extras, so the fragment always reads what the latest
 * Intent carried.
 */
package com.jalrevex.math.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.util.Utils;
import com.umeng.analytics.MobclickAgent;

public class DetailActivity extends SwipableActivity implements DetailFragment.DetailCallback {
	public static final String ARGS_SRC_URL = "srcUrl";
	public static final String ARGS_SUBJECT_ID = "subjectID";
	public static final String ARGS_CONTENT = "content";
	public static final String ARGS_ORDER = "order";
	public static final String ARGS_KEYWORD = "search_key";
	public static final String ARGS_TITLE = "title";
	public static final String ARGS_TOPIC = "args-topic";

	private DetailFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		super.initGestures();
		
		
		// The fragment is found by tag, not created here; onNewIntent later asks it to reload.
		mFragment = (DetailFragment) getSupportFragmentManager().findFragmentByTag("DetailFragment");

		// Subject 20 is the fallback when no subject id is passed, and getSubject uses the same
		// fallback.
		int subjectId = getIntent().getIntExtra(ARGS_SUBJECT_ID, 20);
		MobclickAgent.onEvent(getActivityContext(), "detail_all", Utils.getSubjectNameByID(subjectId));
		//埋点,详情页数据收集
		DailyReporter.getInstance().getDetailReport().onAccessItem(subjectId);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new Intent must be stored before reloading, because every callback getter reads
		// getIntent().
		setIntent(intent);
		mFragment.reloadContent();
	}

	@Override
	public String getUrl() {
		String url = getIntent().getStringExtra(ARGS_SRC_URL);
		int index = url.indexOf("&keyword");
		if (index != -1) {
			url = url.substring(0, index) + "&n=1";
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		return url;
	}
	
	@Override
	public String getKeyword() {
		return getIntent().getStringExtra(ARGS_KEYWORD);
	}

	@Override
	public int getSubject() {
		return getIntent().getIntExtra(ARGS_SUBJECT_ID, 20);
	}

	@Override
	public String getContent() {
		return getIntent().getStringExtra(ARGS_CONTENT);
	}

	@Override
	public String getDetailTitle() {
		String title = getIntent().getStringExtra(ARGS_TITLE);
		// A missing or empty title falls back to the generic detail title string.
		if (TextUtils.isEmpty(title)) {
			title =  getString(R.string.result_detail);
		}
		return title;
	}
	
	@Override
	public boolean isTopicView() {
		return getIntent().getBooleanExtra(ARGS_TOPIC, false);
	}
	
	@Override
	public boolean newResult() {
		// This flag is read by its literal key, "flag-new-result", which has no ARGS constant; it
		// is false when absent.
		return getIntent().getBooleanExtra("flag-new-result", false);
	}
}
