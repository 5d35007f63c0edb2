/*
 * Hosts a composition result list with three filter tabs (grade, subject, word count), and each
 * tab view's tag holds the key chosen for it. Tapping a tab builds a shared drop-down list the
 * first time, fills it with that tab's options and slides it in. Picking an option stores its key
 * in the tab's tag, relabels the tab and closes the drop-down. When the slide-out animation ends,
 * a first-page request goes to the host activity's callback with the three tag keys. The activity
 * sends results back through setCompositions and the show*View methods, and scrolling near the
 * list end asks for the next page while the callback reports more data.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.module.Composition;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.IndicatorView;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Maps;
import com.zyt.common.util.SimpleAnimationListener;

import java.util.List;
import java.util.Map;

/**
 * Serves its own tab clicks, item clicks from both the filter list and the content list (told
 * apart by parent), and content list scrolling.
 */
public class CompositionFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    public static final String TAG = "CompositionFragment";

    /**
     * These indices are passed to the filter adapter's showFilter and compared with its
     * getTabIndex, so they decide which option set the drop-down shows and which tab a picked item
     * updates.
     */
    public static final int FILTER_GRADE_TAB_INDEX = 0;

    public static final int FILTER_SUBJECT_TAB_INDEX = 1;

    public static final int FILTER_WORDS_TAB_INDEX = 2;

    /**
     * Each tab's tag holds its chosen key and is null until a filter item or onNewFilterKeys sets
     * it; startRequest sends the tag as it is.
     */
    private IndicatorView mFilterGradeView;

    private IndicatorView mFilterSubjectView;

    private IndicatorView mFilterWordsView;

    /**
     * Built from the ViewStub on the first tab click and null until then, which dismissFilterView
     * checks before touching it.
     */
    private View mFilterContentView;

    private ListView mFilterListView;

    private ListView mContentListView;

    private ContentView mContentView;

    private CompositionFilterAdapter mFilterAdapter;

    private CompositionAdapter mContentAdapter;

    /**
     * Host activity, set in onAttach; every request, paging check and keyword read goes through
     * it.
     */
    private CompositionCallback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws at attach time, so later calls on mCallback can rely on the host implementing the
        // interface.
        if (activity instanceof CompositionCallback) {
            mCallback = (CompositionCallback) activity;
        } else {
            throw new IllegalArgumentException("Activity use CompositionFragment should implements CompositionCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composition, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFilterGradeView = findView(R.id.filter_grade);
        mFilterSubjectView = findView(R.id.filter_subject);
        mFilterWordsView = findView(R.id.filter_words);
        mFilterGradeView.setOnClickListener(this);
        mFilterSubjectView.setOnClickListener(this);
        mFilterWordsView.setOnClickListener(this);
        mContentView = findView(R.id.content_container);
        mContentListView = findView(R.id.content);
        mContentListView.setOnScrollListener(this);
        mContentListView.setOnItemClickListener(this);

        // Tapping the error view retries from the first page with the current filter keys.
        mContentView.setContentListener(new ContentView.ContentListener() {

            @Override
            public void onErrorClick(View view) {
                startRequest(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Any view other than the grade or subject tab, null included, maps to the words tab.
     */
    private int getFilterViewIndex(IndicatorView filterView) {
        if (filterView == mFilterGradeView)
            return FILTER_GRADE_TAB_INDEX;
        else if (filterView == mFilterSubjectView)
            return FILTER_SUBJECT_TAB_INDEX;
        else
            return FILTER_WORDS_TAB_INDEX;
    }

    @Override
    public void onClick(View view) {
        // Clicks on other views are ignored, so the cast is only reached for the three tabs.
        if (view == mFilterGradeView || view == mFilterSubjectView || view == mFilterWordsView) {
            toggleFilterView((IndicatorView) view, false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists share this listener, so the parent picks the route; mFilterListView is null
        // before the drop-down exists, so content clicks never match it.
        if (parent == mFilterListView) {
            onFilterItemClick(mFilterListView, view, position, id);
        } else if (parent == mContentListView) {
            // The 1-based position is the analytics value: a tap on the third row reports "3".
            MobclickAgent.onEvent(getActivityContext(), "result_number_all", String.valueOf(position + 1));
            onContentItemClick(mContentListView, view, position, id);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Asks for an appended page once the last visible row is within one of the end: starting
        // at row 14 with 5 rows visible and 20 in total, 14 + 5 + 1 = 20 fires it, provided the
        // callback still reports more data.
        if (firstVisibleItem + visibleItemCount + 1 >= totalItemCount && mCallback.hasMoreData())
            startRequest(true);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void onContentItemClick(ListView listView, View view, int position, long id) {

        // Returns early when the fragment has no activity context, because the intent needs one.
        if (getActivityContext() == null)
            return;

        Intent intent = new Intent(getActivityContext(), DetailActivity.class);
        // The click position indexes the content adapter directly; no header rows are added to
        // this list here.
        Composition composition = (Composition) mContentAdapter.getItem(position);
        // The subjectID value 99 is also sent to the daily report below as the string "99".
        intent.putExtra("subjectID", 99).putExtra("title", composition.mTitle).putExtra("srcUrl",
                composition.mUrl).putExtra("search_key", mCallback.getKeyword()).putExtra("content", composition.mExtract);
        startActivity(intent);

        // Only filters the user changed are reported: a tab still showing its default filter_*
        // label is left out, so a search with no filters sends an empty map.
        Map<String, String> map = Maps.newHashMap();
        if (!getString(R.string.filter_grade).equals(mFilterGradeView.getText()))
            map.put("search_all_grade", mFilterGradeView.getText());
        if (!getString(R.string.filter_subject).equals(mFilterSubjectView.getText()))
            map.put("search_all_subject", mFilterSubjectView.getText());
        if (!getString(R.string.filter_words).equals(mFilterWordsView.getText()))
            map.put("search_all_words", mFilterWordsView.getText());
        MobclickAgent.onEvent(getActivityContext(), "search_all", map);

        DailyReporter.getInstance().getCompositionReport()
                .onItemClick(position, "99", composition.mTitle, composition.mWords, composition.mGrade, composition.mSubject);
    }

    private void onFilterItemClick(ListView listView, View view, int position, long id) {
        // The adapter's current tab index, set by showFilter when the drop-down opened, tells
        // which tab this item belongs to.
        CompositionFilterAdapter.FilterItem item = (CompositionFilterAdapter.FilterItem) mFilterAdapter.getItem(position);

        final IndicatorView v;
        switch (mFilterAdapter.getTabIndex()) {
            case FILTER_GRADE_TAB_INDEX:
                v = mFilterGradeView;
                // The no-limit option brings back the tab's default label instead of showing its
                // own text, but its key is still stored in the tag below.
                v.setText(item.text.equals(getString(R.string.no_limites)) ? getString(R.string.filter_grade) : item.text);

                DailyReporter.getInstance().getCompositionReport().onGradeAccess(getActivityContext(), item.key);

                break;
            case FILTER_SUBJECT_TAB_INDEX:
                v = mFilterSubjectView;
                v.setText(item.text.equals(getString(R.string.no_limites)) ? getString(R.string.filter_subject) : item.text);

                DailyReporter.getInstance().getCompositionReport().onSubjectAccess(getActivityContext(), item.key);

                break;
            case FILTER_WORDS_TAB_INDEX:
            default:
                v = mFilterWordsView;
                v.setText(item.text.equals(getString(R.string.no_limites)) ? getString(R.string.filter_words) : item.text);

                DailyReporter.getInstance().getCompositionReport().onWordsAccess(getActivityContext(), item.key);

                break;
        }

        // startRequest and getFilterKeys read this tag, so it must be set before the close
        // animation starts the request.
        v.setTag(item.key);

        // Posted so the drop-down closes after the current click handling finishes; passing true
        // makes the end of the close animation start a fresh first-page request.
        v.post(new Runnable() {
            @Override
            public void run() {
                toggleFilterView(v, true);
            }
        });
    }

    /**
     * If the given tab is already open, its drop-down slides closed and a request is sent when
     * newRequest is true. Otherwise the drop-down opens, reloads that tab's options and checks the
     * row matching the tab's stored key. A null tab only clears the checked state of the other
     * tabs.
     */
    private void toggleFilterView(final IndicatorView indicatorView, final boolean newRequest) {

        if (mFilterContentView == null) {

            // The first call inflates the stub and wires up the list; the overlay's touch handler
            // closes the drop-down for any touch that reaches the overlay itself and consumes that
            // touch.
            mFilterContentView = ((ViewStub) findView(R.id.vs_search_filter)).inflate();
            mFilterListView = findView(R.id.filter_list);
            mFilterAdapter = new CompositionFilterAdapter();
            mFilterListView.setAdapter(mFilterAdapter);
            mFilterListView.setOnItemClickListener(this);
            mFilterContentView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    dismissFilterView();
                    return true;
                }
            });
        }

        // 如果当前选中的不是indicatorView, 确保其他IndicatorView都是未选中的状态
        if (indicatorView != mFilterGradeView && mFilterGradeView.isChecked()) {
            mFilterGradeView.toggleIndicator(false);
            mFilterGradeView.setChecked(false);
        }
        if (indicatorView != mFilterSubjectView && mFilterSubjectView.isChecked()) {
            mFilterSubjectView.toggleIndicator(false);
            mFilterSubjectView.setChecked(false);
        }
        if (indicatorView != mFilterWordsView && mFilterWordsView.isChecked()) {
            mFilterWordsView.toggleIndicator(false);
            mFilterWordsView.setChecked(false);
        }

        // dismissFilterView passes null when no tab is checked; the checks above have already
        // unchecked every tab and nothing is animated.
        if (indicatorView == null) {
            return;
        }

        if (indicatorView.isChecked()) {
            indicatorView.toggleIndicator(false);
            toggleFilterContent(false, newRequest);
            indicatorView.setChecked(false);

        } else {

            indicatorView.toggleIndicator(true);
            // Opening never requests data; only closing after a pick can.
            toggleFilterContent(true, false);

            indicatorView.setChecked(true);

            //刷新列表
            int filterIndex = getFilterViewIndex(indicatorView);

            // Options are reloaded before the selection lookup, because getSelection searches the
            // options currently loaded.
            mFilterAdapter.showFilter(getActivityContext(), filterIndex);

            //选中已经选的
            int index = mFilterAdapter.getSelection(indicatorView.getTag());
            // Maps the tab's stored key back to a row, so reopening a tab shows its current choice
            // checked.
            if (mFilterListView.getSelectedItemPosition() != index) {
                mFilterListView.setItemChecked(index, true);
            }
        }
    }

    /**
     * On hide, the overlay stays visible until the slide-out ends, and only then is the optional
     * first-page request started.
     */
    private void toggleFilterContent(boolean show, final boolean newRequest) {

        if (show) {
            final Animation animationIn = AnimationUtils.loadAnimation(getActivityContext(), R.anim.slide_in_up);
            animationIn.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Clears the finished animation from the list view.
                    mFilterListView.clearAnimation();
                }
            });

            mFilterContentView.setVisibility(View.VISIBLE);
            mFilterListView.startAnimation(animationIn);

        } else {

            final Animation animationOut = AnimationUtils.loadAnimation(getActivityContext(), R.anim.slide_out_up);
            animationOut.setAnimationListener(new SimpleAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {

                    mFilterListView.clearAnimation();
                    // Hidden only when the animation ends, so the slide-out stays visible while it
                    // plays.
                    mFilterContentView.setVisibility(View.GONE);

                    if (newRequest) {
                        startRequest(false);
                    }
                }
            });

            mFilterListView.startAnimation(animationOut);
        }
    }

    //获取当前选中的条件
    public String[] getFilterKeys() {
        // Keys come in the order grade, subject, words, the same order startRequest passes them; a
        // tab never set gives null.
        String[] keys = new String[3];
        keys[0] = (String) mFilterGradeView.getTag();
        keys[1] = (String) mFilterSubjectView.getTag();
        keys[2] = (String) mFilterWordsView.getTag();
        return keys;
    }

    /**
     * append true asks for the next page and false for a new first page; the callback's boolean
     * result is not read here.
     */
    public void startRequest(boolean append) {
        String gradeKey = (String) mFilterGradeView.getTag();
        String subjectKey = (String) mFilterSubjectView.getTag();
        String wordsKey = (String) mFilterWordsView.getTag();
        mCallback.startRequest(gradeKey, subjectKey, wordsKey, append);
    }

    /**
     * Implemented by the host activity: startRequest receives the three tag keys, hasMoreData
     * gates paging, getKeyword goes to the detail screen, and getShownKeyword is handed to the
     * content adapter with each batch.
     */
    public interface CompositionCallback {

        boolean startRequest(String gradeKey, String subjectKey, String wordsKey, boolean append);

        boolean hasMoreData();

        String getKeyword();

        String getShownKeyword();
    }

    public void scrollToTop() {
        mContentListView.smoothScrollToPosition(0);
    }

    public void showErrorView() {
        mContentView.showErrorView();
    }

    public void showEmptyView() {
        mContentView.showEmptyView();
    }

    /**
     * The adapter is created when the first data arrives, so the list has no adapter until then;
     * append is passed on to the adapter together with the batch.
     */
    public void setCompositions(List<Composition> data, boolean append) {

        if (mContentAdapter == null) {
            mContentAdapter = new CompositionAdapter();
            mContentListView.setAdapter(mContentAdapter);
        }

        mContentAdapter.setItems(data, mCallback.getShownKeyword(), append);
        mContentView.showContentView();
    }

    public void showLoadingView() {
        mContentView.showLoadingView();
    }

    @Override
    public boolean onFragmentBackPressed() {
        // Closes any open drop-down first; the base class still decides whether the back press is
        // used up.
        dismissFilterView();
        return super.onFragmentBackPressed();
    }

    /**
     * Closes the drop-down by toggling whichever tab is checked, checking grade first, then
     * subject, then words, without sending a request.
     */
    public boolean dismissFilterView() {
        if (mFilterContentView != null && mFilterContentView.isShown()) {
            toggleFilterView(mFilterGradeView.isChecked() ? mFilterGradeView : (
                    mFilterSubjectView.isChecked() ? mFilterSubjectView : (
                            mFilterWordsView.isChecked() ? mFilterWordsView : null)), false);
            return true;
        } else {
            return true;
        }
    }

    /**
     * Restores the three tabs from keys supplied by the caller: each key is looked up in its key
     * array, and the title at the same index becomes the label while the matched key becomes the
     * tag. A key not found, null included, falls back to index 0, so an unknown subject gives the
     * first subject title and key. Each key array must line up index by index with its title
     * array.
     */
    public void onNewFilterKeys(String grade, String subject, String words) {

        String[] subjectKeys = getResources().getStringArray(R.array.filter_subject_key);

        int i, len;
        // The linear search leaves i equal to len when nothing matches.
        for (i = 0, len = subjectKeys.length; i < len; i++) {
            if (subjectKeys[i].equals(subject)) {
                break;
            }
        }
        // 未找到时使用第一项
        if (i >= len) {
            i = 0;
        }

        String[] subjectTitles = getResources().getStringArray(R.array.filter_subjects);
        // As with item clicks, the no-limit title shows the tab's default label instead.
        mFilterSubjectView.setText(subjectTitles[i].equals(getString(R.string.no_limites)) ? getString(R.string.filter_subject) : subjectTitles[i]);
        mFilterSubjectView.setTag(subjectKeys[i]);

        //----------------------------

        String[] gradeKeys = getResources().getStringArray(R.array.filter_grade_key);
        for (i = 0, len = gradeKeys.length; i < len; i++) {
            if (gradeKeys[i].equals(grade)) {
                break;
            }
        }
        if (i >= len) {
            i = 0;
        }

        String[] gradeTitles = getResources().getStringArray(R.array.filter_grades);
        mFilterGradeView.setText(gradeTitles[i].equals(getString(R.string.no_limites)) ? getString(R.string.filter_grade) : gradeTitles[i]);
        mFilterGradeView.setTag(gradeKeys[i]);

        //----------------------------

        String[] wordKeys = getResources().getStringArray(R.array.filter_word_key);
        for (i = 0, len = wordKeys.length; i < len; i++) {
            if (wordKeys[i].equals(words)) {
                break;
            }
        }
        if (i >= len) {
            i = 0;
        }

        String[] wordTitles = getResources().getStringArray(R.array.filter_words);
        mFilterWordsView.setText(wordTitles[i].equals(getString(R.string.no_limites)) ? getString(R.string.filter_words) : wordTitles[i]);
        mFilterWordsView.setTag(wordKeys[i]);
    }
}
