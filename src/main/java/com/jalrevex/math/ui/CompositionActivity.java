/*
 * Runs the essay search and its paging on behalf of CompositionFragment. showSearch reads a search
 * from an intent, either shows a first page delivered with it or has the fragment start one. The
 * fragment calls back into startRequest for first and further pages. Volley answers arrive in
 * onResponse or onErrorResponse, and showPage updates mPageIndex, mShownCount and mCount, which
 * hasMoreData reads to decide whether another page may be asked for. At most one request is
 * tracked in mRequest, and mAppend records whether it was for a further page.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.R;
import com.jalrevex.math.module.Composition;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.widget.HeaderSearchView;
import com.zyt.common.util.Lists;
import com.zyt.common.util.Strings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The essay search results (layout activity_composition holds CompositionFragment): the keyword
 * of "search_key" filtered by the keys "args-grade-key", "args-subject-key" and
 * "args-words-key". The first page comes in "args-result" when the caller already searched
 * (SearchActivity), else it is asked for; further pages as the list scrolls, and a new first page
 * for each new filter. With "args-enable-keyword" false the keyword is searched for but not shown.
 * The search box opens SearchActivity, whose result becomes the new search.
 */
public class CompositionActivity extends SwipableActivity implements CompositionFragment.CompositionCallback,
        HeaderSearchView.HeadViewListener, Response.ResponseListener<JSONObject> {

    public static final String TAG = "CompositionActivity";
    /**
     * Rows asked for per request; showPage also treats any page shorter than this as the last one.
     */
    public static final int PAGE_SIZE = 10;
    /**
     * Request code matched in onActivityResult to pick out SearchActivity's answer.
     */
    private static final int REQUEST_SEARCH = 1;

    private HeaderSearchView mHeaderView;
    private CompositionFragment mFragment;

    private String mKeyword;
    private boolean mKeywordEnabled;

    /**
     * The one tracked request, null when none is pending; startRequest sets it, and a response, an
     * error or a cancel clears it.
     */
    private Request mRequest;
    /**
     * Remembers what the tracked request was for, because the Volley callbacks are not told
     * whether it fetches a first or a further page.
     */
    private boolean mAppend;
    /** Zero-based index of the last page shown. */
    private int mPageIndex;
    /**
     * The total the server reported in "Count", or the number already shown once a short page has
     * ended the list.
     */
    private int mCount;
    /**
     * Rows shown so far across all appended pages; compared with mCount in hasMoreData.
     */
    private int mShownCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_composition);
        initGestures();
        mHeaderView = findView(R.id.header_search_view);
        mHeaderView.setListener(this);
        // The fragment comes from the layout set just above, so it must be looked up after
        // setContentView and before showSearch, which uses it at once.
        mFragment = (CompositionFragment) getSupportFragmentManager().findFragmentByTag(CompositionFragment.TAG);
        showSearch(getIntent());
    }

    private void showSearch(Intent intent) {
        mKeyword = Strings.isNull(intent.getStringExtra("search_key"), "");
        mKeywordEnabled = intent.getBooleanExtra("args-enable-keyword", true);
        mHeaderView.setSearchKeyword(getShownKeyword());
        // startRequest receives its filter keys as arguments rather than reading the intent, so
        // the fragment is given them before any request starts.
        mFragment.onNewFilterKeys(intent.getStringExtra("args-grade-key"), intent.getStringExtra("args-subject-key"),
                intent.getStringExtra("args-words-key"));

        String result = intent.getStringExtra(HeaderSearchView.ARGS_RESULT);
        // No result came with the intent, so a first page is asked for.
        if (result == null) {
            mFragment.startRequest(false);
            return;
        }
        try {
            // A result passed in is shown as a first page, which resets the paging state just as a
            // fresh response would.
            showPage(new JSONObject(result), false);
        } catch (JSONException e) {
            // Unparsable JSON shows the error view rather than an empty list.
            mFragment.showErrorView();
        }
    }

    @Override
    public boolean startRequest(String gradeKey, String subjectKey, String wordsKey, boolean append) {
        // Returns false so the caller knows no request was started; for example with 20 rows shown
        // and a count of 20, no further page is requested.
        if (append) {
            // One further page at a time, and none after the last.
            if (mRequest != null || !hasMoreData()) {
                return false;
            }
        } else {
            // A new first page replaces whatever is pending, whether first or further, so an older
            // answer cannot be applied over the new search.
            if (mRequest != null) {
                mRequest.cancel();
            }
            mFragment.showLoadingView();
        }
        mAppend = append;
        mRequest = JYVolley.getInstance().searchCompositionRequest(mKeyword, subjectKey, gradeKey, wordsKey,
                append ? mPageIndex + 1 : 0, PAGE_SIZE, this);
        JYVolley.getInstance().getRequestQueue().add(mRequest);
        return true;
    }

    @Override
    public void onResponse(JSONObject json) {
        // Cleared first, so a later startRequest is not blocked by a request that has already
        // answered.
        mRequest = null;
        JSONObject error = json.optJSONObject("Error");
        // Success requires an "Error" object whose "msg" is 0; a missing object or any other value
        // is a failure. A failed further page leaves the list as it was, and since mRequest is
        // cleared and the counts are unchanged, the next append asks for the same page again.
        if (error == null || error.optInt("msg") != 0) {
            if (!mAppend) {
                mFragment.showErrorView();
            }
            return;
        }
        showPage(json, mAppend);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Same handling as a failed response: only a failed first page replaces the list with the
        // error view.
        mRequest = null;
        if (!mAppend) {
            mFragment.showErrorView();
        }
    }

    private void showPage(JSONObject json, boolean append) {
        List<Composition> compositions = Lists.newArrayList();
        JSONArray data = json.optJSONArray("Data");
        // A missing "Data" array reads as an empty page.
        for (int i = 0; data != null && i < data.length(); i++) {
            compositions.add(new Composition(data.optJSONObject(i)));
        }
        mPageIndex = append ? mPageIndex + 1 : 0;
        // Worked example with "Count" 35: pages of 10, 10 and 10 give a shown count of 30 with 35
        // expected, then a page of 5 sets both to 35. If "Count" had claimed 40, that short page
        // would still end the list at 35.
        mShownCount = (append ? mShownCount : 0) + compositions.size();
        // A short page ends the list even when the count promised more.
        mCount = compositions.size() < PAGE_SIZE ? mShownCount : json.optInt("Count");
        // An empty first page shows the empty view; an empty further page only updates the counts,
        // and that ends paging because mCount becomes mShownCount.
        if (!append && compositions.isEmpty()) {
            mFragment.showEmptyView();
            return;
        }
        mFragment.setCompositions(compositions, append);
        if (!append) {
            // Only a replaced list jumps back to the top; appended rows keep the scroll position.
            mFragment.scrollToTop();
        }
    }

    @Override
    public boolean hasMoreData() {
        return mShownCount < mCount;
    }

    @Override
    public String getKeyword() {
        return mKeyword;
    }

    @Override
    public String getShownKeyword() {
        // With the keyword hidden, an empty string is returned, so the header and SearchActivity
        // never show it while the search still uses mKeyword.
        return mKeywordEnabled ? mKeyword : "";
    }

    @Override
    public void onSearchViewClick(EditText searchView, boolean isEdit) {
        // The keys come back ordered grade, subject, words, matching indexes 0, 1 and 2 below.
        String[] keys = mFragment.getFilterKeys();
        Intent intent = new Intent(this, SearchActivity.class)
                .putExtra("search_key", getShownKeyword())
                .putExtra("args-grade-key", keys[0])
                .putExtra("args-subject-key", keys[1])
                .putExtra("args-words-key", keys[2]);
        startActivityForResult(intent, REQUEST_SEARCH);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result that carries data starts a new search; the pending request is
        // cancelled first so its answer cannot be shown for the new one, then showSearch reads
        // everything again from the returned intent.
        if (requestCode == REQUEST_SEARCH && resultCode == Activity.RESULT_OK && data != null) {
            if (mRequest != null) {
                mRequest.cancel();
                mRequest = null;
            }
            showSearch(data);
        }
    }

    @Override
    public void onLeftViewClick(TextView leftView, boolean isEdit) {
        goBack();
    }

    @Override
    public void onRightViewClick(TextView rightView, boolean isEdit) {
    }

    @Override
    public void onKeyboardSearchClick(boolean isEdit) {
    }

    @Override
    public void doSearch(HeaderSearchView view, String keyword) {
    }

    @Override
    public void onBackPressed() {
        // The fragment handles Back first; the activity leaves only when the fragment reports it
        // did not consume it.
        if (!mFragment.onFragmentBackPressed()) {
            goBack();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Volley request stops its answer from being delivered to this destroyed
        // activity.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }
}
