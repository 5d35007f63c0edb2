/*
 * Shows saved favorite questions in one WebView per subject, filling each page by page from the
 * database and keeping it in step with add and remove broadcasts. changeTo picks a subject; while
 * its cache is empty it shows the cover and loading bar, starts a LoadFavoriteExamTask and loads
 * the local favorite.html page. The task appends rows to mCachedMap and renders them into mHtml
 * from a raw template. The page receives callback() from onSuccess or onPageFinished, pulls that
 * HTML through getHtmlData, and asks for more with loadNextFavorite. Broadcast events patch the
 * caches, run addFavor or delFavor scripts in the pages, and mark subjects for a reload on the
 * next resume or menu pick.
 */
package com.jalrevex.math.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.content.DBHelper;
import com.jalrevex.math.module.FavoriteExam;
import com.jalrevex.math.util.Utils;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Lists;
import com.zyt.common.util.SparseArrays;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FavoriteFragment extends BaseFragment {
    public static final String TAG = "Favorite";
    public static final String ACTION_ADD_FAVORITE = "com.jalrevex.math.favorite.ACTION_ADD";
    public static final String ACTION_REMOVE_FAVORITE = "com.jalrevex.math.favorite.ACTION_DELETE";
    public static final String INTENT_EXTRA_FAVORITE = "favorite";

    /**
     * Subject indexes double as slots in mWebViews, mPageFinished and mCachedMap and as the tag on
     * each WebView; index 0 is the unfiltered list, and TOTAL_SUBJECTS_COUNT sizes those arrays.
     */
    public static final int SUBJECT_ALL_INDEX = 0;
    public static final int SUBJECT_MATH_INDEX = 1;
    public static final int SUBJECT_PHY_INDEX = 2;
    public static final int SUBJECT_CHEM_INDEX = 3;
    public static final int SUBJECT_BIO_INDEX = 4;
    public static final int SUBJECT_GEO_INDEX = 5;
    public static final int SUBJECT_WRI_INDEX = 6;
    public static final int SUBJECT_ENG_INDEX = 7;
    public static final int SUBJECT_HIS_INDEX = 8;
    public static final int SUBJECT_POL_INDEX = 9;
    public static final int SUBJECT_CHIN_INDEX = 10;
    public static final int TOTAL_SUBJECTS_COUNT = 11;

    /**
     * Loads one page of favorites for one subject. It reads the template once if needed, queries
     * up to PAGE_SIZE rows after the last cached id, waits for the subject's page, then renders
     * the rows for the page to fetch.
     */
    class LoadFavoriteExamTask extends TrackAsyncTask<Integer, Void, List<FavoriteExam>> {
        static final int PAGE_SIZE = 10;

        final int subject;

        LoadFavoriteExamTask(int subject) {
            this.subject = subject;
        }

        @Override
        protected List<FavoriteExam> doInBackground(Integer... params) {
            // The template is read lazily inside doInBackground, so the raw resource read stays
            // off the main thread; once it is non-empty, every later task reuses it.
            if (TextUtils.isEmpty(mFavoriteTemplate)) {
                mFavoriteTemplate = loadTemplate(R.raw.favorite_item_template);
            }
            // getLastId returns null when the subject's cache is empty, which asks for the first
            // page; otherwise paging continues after the id of the last cached exam.
            List<FavoriteExam> items = DBHelper.getInstance().getFavorites(mAdapter.getFilter(subject),
                    getLastId(subject), PAGE_SIZE);
            // Waits a while for the page to finish loading.
            int retryTimes = 0;
            // At most 10 sleeps of 300 ms, so the task waits up to about 3 seconds for
            // onPageFinished. An interrupt, as from cancel(true), stops the wait, and the rows are
            // still returned.
            while (!mPageFinished[subject] && retryTimes < 10) {
                try {
                    Thread.sleep(300);
                    retryTimes++;
                } catch (InterruptedException e) {
                    break;
                }
            }

            return items;
        }

        @Override
        protected void onSuccess(List<FavoriteExam> results) {
            // The cache list exists for every index because onCreateView fills all slots before
            // any task is started.
            final List<FavoriteExam> cache = mCachedMap.get(subject);

            // A null or empty page adds nothing, so the cache keeps only the rows loaded so far.
            if (!Lists.isEmpty(results)) {
                cache.addAll(results);
            }

            // If the page has not finished within the wait, the entries wait in mHtml for
            // onPageFinished, which tells the page to fetch them.
            if (Lists.isEmpty(cache) || !mPageFinished[subject]) {
                // With nothing cached, showWebView shows the empty view instead of the WebView;
                // mHtml still receives whatever this page rendered, which is an empty string for
                // an empty page.
                mHtml = appendEntries(results);
                showWebView(subject);
                return;
            }

            String htmlString = appendEntries(results);

            // An empty string here means this page returned no rows while earlier rows are cached
            // (the end of the list), so the page is not called back and only visibility is
            // refreshed.
            if (TextUtils.isEmpty(htmlString)) {
                showWebView((subject));
                return;
            }

            mHtml = htmlString;
            // callback(false, filter) makes the page pull mHtml through getHtmlData; the filter
            // passed is the adapter's filter string for this subject.
            mWebViews[subject].loadUrl("javascript:callback(false,\""
                    + mAdapter.getFilter(subject) + "\");");
            showWebView(subject);
        }

        /**
         * Returns the id of the last cached exam as the paging cursor, or null when the subject
         * has nothing cached yet.
         */
        Long getLastId(int subject) {
            List<FavoriteExam> exams = mCachedMap.get(subject);
            if (!Lists.isEmpty(exams)) {
                FavoriteExam exam = exams.get(exams.size() - 1);
                return exam.id;
            }
            return null;
        }
    }


    /**
     * One WebView per subject index; each loads the same favorite.html and is tagged with its
     * index in initWebView.
     */
    private final WebView[] mWebViews = new WebView[TOTAL_SUBJECTS_COUNT];
    /**
     * Set true by onPageFinished for that index; cleared whenever a subject's cache is dropped, so
     * changeTo loads the page again.
     */
    private final boolean[] mPageFinished = new boolean[TOTAL_SUBJECTS_COUNT];
    private View mCoverView;
    private View mEmptyView;

    private View mSubContainer;
    private TextView mSubjectView;
    private ImageView mSubjectTriangle;
    private PopupWindow mPopupWindow;
    private int mCurSubject = SUBJECT_ALL_INDEX;
    private final SubjectAdapter mAdapter = new SubjectAdapter();

    /**
     * Per-subject list of exams already rendered, in page order, with addFavor inserting at the
     * head; its last element drives paging.
     */
    private final SparseArray<List<FavoriteExam>> mCachedMap = SparseArrays.newSparseArray();
    /**
     * Only one load task is kept. changeTo and loadNextFavorite cancel it when it belongs to
     * another subject.
     */
    private LoadFavoriteExamTask mLoadTask;

    /**
     * Non-null while a detail launch is posted or done; onResume clears it, so showDetail accepts
     * the next tap.
     */
    private FragmentRunnable mShowDetailRunnable;

    private String mFavoriteTemplate;
    /**
     * HTML rendered for the page but not yet fetched; getHtmlData hands it out once and sets the
     * field back to null.
     */
    private String mHtml;
    private ProgressBar mLoadingBar;

    /**
     * Registered in onCreateView and unregistered in onDestroy. The favorite arrives as a
     * Serializable extra; a missing extra gives null, which addFavor and removeFavor ignore.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_ADD_FAVORITE.equals(action)) {
                FavoriteExam favorite = (FavoriteExam) intent.getSerializableExtra(INTENT_EXTRA_FAVORITE);
                addFavor(favorite);
            } else if (ACTION_REMOVE_FAVORITE.equals(action)) {
                FavoriteExam favorite = (FavoriteExam) intent.getSerializableExtra(INTENT_EXTRA_FAVORITE);
                removeFavor(favorite);
            }
        }
    };

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Every slot gets a list before any task or broadcast can read it, so later get(i) calls
        // return a list for indexes 0 to 10.
        for (int i = 0; i < TOTAL_SUBJECTS_COUNT; i++) {
            mCachedMap.put(i, new ArrayList<FavoriteExam>());
        }


        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ADD_FAVORITE);
        filter.addAction(ACTION_REMOVE_FAVORITE);

        LocalBroadcastManager.getInstance(getActivityContext()).registerReceiver(mReceiver, filter);

        return inflater.inflate(R.layout.fragment_favorite, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The order here must match the index constants, since initWebView tags each view with its
        // array position.
        mWebViews[SUBJECT_ALL_INDEX] = findView(R.id.favorite_webview);
        mWebViews[SUBJECT_MATH_INDEX] = findView(R.id.math_webview);
        mWebViews[SUBJECT_PHY_INDEX] = findView(R.id.phy_webview);
        mWebViews[SUBJECT_CHEM_INDEX] = findView(R.id.chem_webview);
        mWebViews[SUBJECT_BIO_INDEX] = findView(R.id.bio_webview);
        mWebViews[SUBJECT_GEO_INDEX] = findView(R.id.geo_webview);
        mWebViews[SUBJECT_WRI_INDEX] = findView(R.id.wri_webview);
        mWebViews[SUBJECT_ENG_INDEX] = findView(R.id.eng_webview);
        mWebViews[SUBJECT_HIS_INDEX] = findView(R.id.his_webview);
        mWebViews[SUBJECT_POL_INDEX] = findView(R.id.pol_webview);
        mWebViews[SUBJECT_CHIN_INDEX] = findView(R.id.chin_webview);

        initWebView();

        mCoverView = findView(R.id.cover_view);
        mEmptyView = findView(R.id.empty_view);

        TextView btn = findView(R.id.header_text);
        btn.setText(R.string.title_favorite);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFragmentBackPressed();
            }
        });
        mLoadingBar = findView(R.id.pb_loading);

        mSubjectView = findView(R.id.tv_subject_view);
        mSubContainer = findView(R.id.tv_subject_container);
        mSubjectTriangle = findView(R.id.subject_triangle);

        mSubContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is built on the first tap. The triangle rotates to 180 degrees when
                // the popup shows and back through the dismiss listener.
                if (mPopupWindow == null) {
                    initPopupMenu();
                }
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                } else {
                    mPopupWindow.showAsDropDown(mSubContainer, 0, 0);
                    rotateIcon(mSubjectTriangle, false);
                }
            }
        });

        // Starts the first load, for the all-subjects list.
        changeTo(SUBJECT_ALL_INDEX);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the guard lets showDetail open another detail after returning from one.
        mShowDetailRunnable = null;

        SubjectAdapter.Subject subject = mAdapter.getItem(mCurSubject);

        // needUpdate is set when add or remove events changed this subject's page. The cache is
        // dropped and the page marked unfinished, so changeTo reloads favorite.html and loads from
        // the first page.
        if (subject.needUpdate) {
            mCachedMap.get(subject.index).clear();
            mPageFinished[subject.index] = false;
            subject.needUpdate = false;
            changeTo(subject.index);
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        return true;
    }

    /**
     * Rotates the icon by 180 degrees, clockwise or counter clockwise.
     */
    private static void rotateIcon(View icon, boolean counterClockwise) {
        // Both directions animate the rotation property between 0 and 180 degrees over 300 ms, so
        // showing and then dismissing returns the icon to 0.
        ObjectAnimator animator;
        if (counterClockwise) {
            animator = ObjectAnimator.ofFloat(icon, "rotation", 180.0f, 0.0f);
        } else {
            animator = ObjectAnimator.ofFloat(icon, "rotation", 0.0f, 180.0f);
        }
        animator.setDuration(300);
        animator.start();
    }

    /**
     * 初始自显示网页
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {
        // One client serves all views; it reads the subject index back from the view tag set
        // below.
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                int subject = (Integer) view.getTag();
                FavoriteFragment.this.onPageFinished(subject, view, url);
            }
        };
        int subject = 0;
        for (WebView webView : mWebViews) {
            webView.setTag(subject++);

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);//设置使用够执行JS脚本
            // Each WebView exposes this fragment's @JavascriptInterface methods to page scripts
            // under the name JYTouch.
            webView.addJavascriptInterface(this, "JYTouch");
            webSettings.setDefaultTextEncodingName("UTF-8");
            webView.getSettings().setDomStorageEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.setWebViewClient(client);
        }
    }

    private void initPopupMenu() {
        LayoutInflater inflater = LayoutInflater.from(getActivityContext());
        View layout = inflater.inflate(R.layout.subject_pop_layout,
                (ViewGroup) getView(), false);
        ListView lv = layout.findViewById(R.id.lv_subject);
        lv.setAdapter(mAdapter);
        lv.setDivider(new ColorDrawable(getResources().getColor(R.color.subject_divider)));
        lv.setDividerHeight(2);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                mPopupWindow.dismiss();
                // The clicked list position is passed to getItem, and the returned Subject
                // supplies the index used for the caches and views.
                mAdapter.setSelected(position);

                SubjectAdapter.Subject subject = mAdapter.getItem(position);
                mSubjectView.setText(subject.text);

                // Same reset as in onResume, so a subject changed by an add or remove is reloaded
                // from scratch when it is picked.
                if (subject.needUpdate) {
                    mCachedMap.get(subject.index).clear();
                    mPageFinished[subject.index] = false;
                    subject.needUpdate = false;
                }
                changeTo(subject.index);
            }
        });

        // 初始化
        // 布局, 宽, 高
        mPopupWindow = new PopupWindow(layout,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // With focus, outside touch and a background drawable set, a tap outside or the back key
        // dismisses the popup, which fires the listener that rotates the triangle back.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.transparent));
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rotateIcon(mSubjectTriangle, true);
            }
        });
    }





    /**
     * Called by JavaScript to load next favrite solution.
     */
    @JavascriptInterface
    public void loadNextFavorite() {
        // Starts a new page load only when no task for the current subject is running; a running
        // task for another subject is cancelled first. Repeated calls while a load is in flight
        // are ignored. Posted, as changeTo also sets the task on the UI thread.
        mUiHandler.post(new FragmentRunnable("LOAD_NEXT", this) {
            @Override
            public void go() {
                if (mLoadTask == null || mLoadTask.getStatus() == AsyncTask.Status.FINISHED || mLoadTask.isCancelled()
                        || mLoadTask.subject != mCurSubject) {
                    if (mLoadTask != null && !mLoadTask.isCancelled()) {
                        mLoadTask.cancel(true);
                    }
                    mLoadTask = new LoadFavoriteExamTask(mCurSubject);
                    mLoadTask.executeParallel();
                }
            }
        });
    }

    /**
     * Called by JavaScript.
     */
    @JavascriptInterface
    public void showDetail(final int subjectID, final String id) {
        // Only one detail launch may be pending; further calls from the page are dropped until
        // onResume clears the field, so a double tap opens one screen.
        if (mShowDetailRunnable != null) {
            return;
        }

        mShowDetailRunnable = new FragmentRunnable("SHOW_DETAIL", this) {
            @Override
            public void go() {
                Intent intent = new Intent();
                intent.setClass(getActivityContext(), DetailActivity.class);
                intent.putExtra("subjectID", subjectID);
                intent.putExtra("srcUrl", id);
                intent.putExtra("search_key", "");
                intent.putExtra(FavoriteFragment.INTENT_EXTRA_FAVORITE, true);

                // The stored favorite's content is looked up by id and passed as the content
                // extra; when no row is found, the extra is left out.
                FavoriteExam exam = DBHelper.getInstance().getFavoriteById(id);
                if (exam != null) {
                    intent.putExtra("content", exam.questionContent);
                }

                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        };

        // JavaScript interface calls arrive off the main thread, so the launch is posted to
        // mUiHandler rather than run here.
        mUiHandler.post(mShowDetailRunnable);
    }

    /**
     * Called by JavaScript
     */
    @JavascriptInterface
    public void onDataChanged(int position) {
    }

    /**
     * Reads the raw resource line by line as UTF-8 and joins the lines with newlines. On a read
     * error it returns an empty string, so doInBackground tries again in the next task.
     */
    private String loadTemplate(int resID) {
        InputStream in = getResources().openRawResource(resID);
        String html = "";

        try {
            InputStreamReader reader = new InputStreamReader(in, "utf-8");
            BufferedReader br = new BufferedReader(reader);
            String line = null;
            StringBuilder builder = new StringBuilder("");
            while ((line = br.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            html = builder.toString();
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return html;
    }

    /**
     * Switches the visible subject: it hides the old view, cancels a task for another subject, and
     * either shows cached content at once or shows the cover and starts loading.
     */
    private void changeTo(int subject) {
        if (mCurSubject != subject) {
            mWebViews[mCurSubject].setVisibility(View.GONE);
        }

        if (mLoadTask != null && mLoadTask.subject != subject) {
            mLoadTask.cancel(true);
        }

        if (Lists.isEmpty(mCachedMap.get(subject))) {
            // If query is empty, shows cover. Then creates a task to load it.
            mWebViews[subject].setVisibility(View.GONE);
            mEmptyView.setVisibility(View.GONE);
            mCoverView.setVisibility(View.VISIBLE);
            mLoadingBar.setVisibility(View.VISIBLE);
            // Gives a chance to let WebView has time loading data. Because WebView is async.
            if (mLoadTask == null || mLoadTask.subject != subject
                    || mLoadTask.isCancelled() || mLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (mLoadTask != null) {
                    mLoadTask.cancel(true);
                }
                mLoadTask = new LoadFavoriteExamTask(subject);
                mLoadTask.executeParallel();
            }
            // A page that already finished is not loaded again, so its script state stays as it
            // is.
            if (!mPageFinished[subject]) {
                mWebViews[subject].loadUrl("file:///android_asset/favorite.html");
            }
        } else {
            // With entries cached, the page already holds them, so only visibility changes and no
            // load starts.
            mWebViews[subject].setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
            mCoverView.setVisibility(View.GONE);
            mLoadingBar.setVisibility(View.GONE);
        }

        // Updated last, so the checks above still compare against the subject that was showing
        // before.
        mCurSubject = subject;
    }

    @JavascriptInterface
    public void jsCallback() {
        mUiHandler.post(new FragmentRunnable("Callback", this) {

            @Override
            public void go() {
                showWebView(mCurSubject);
            }
        });
    }

    @JavascriptInterface
    public String getHtmlData() {
        if (mHtml == null) {
            return "";
        }
        final String html = mHtml;
        mHtml = null;
        return html;
    }

    /**
     * Drops the exam from every cached list by FavoriteExam equality. It then runs delFavor in the
     * all-subjects view and, if that page has finished, in the current subject's view.
     */
    private void removeFavor(final FavoriteExam exam) {
        if (exam == null) {
            return;
        }

        for (int i = 0; i < mCachedMap.size(); i++) {
            List<FavoriteExam> list = mCachedMap.get(i);
            if (list.contains(exam)) {
                list.remove(exam);
            }
            // When the current subject's list is empty after removal, the empty view replaces the
            // WebView at once.
            if (list.size() == 0 && i == mCurSubject) {
                showWebView(mCurSubject);
            }
        }

        mUiHandler.post(new FragmentRunnable("REMOVE_FAVORITE", this) {
            @Override
            public void go() {
                mWebViews[SUBJECT_ALL_INDEX].loadUrl("javascript:delFavor(\""
                        + escapeJs(exam.questionId) + "\"," + (mWebViews[SUBJECT_ALL_INDEX].getScrollY() <= 50) + ",\""
                        + escapeJs(exam.subjectName) + "\");");
                // Marking needUpdate makes the next onResume or menu pick reload this list from
                // the database.
                mAdapter.getItem(SUBJECT_ALL_INDEX).needUpdate = true;

                if (mCurSubject != SUBJECT_ALL_INDEX && mPageFinished[mCurSubject]) {
                    mWebViews[mCurSubject].loadUrl("javascript:delFavor(\""
                            + escapeJs(exam.questionId) + "\"," + (mWebViews[mCurSubject].getScrollY() <= 50) + ",\""
                            + escapeJs(exam.subjectName) + "\");");
                    mWebViews[mCurSubject].invalidate();
                    mAdapter.getItem(mCurSubject).needUpdate = true;
                }
            }
        });
    }

    /**
     * Puts the new exam at the head of the all-subjects list, and at the head of its subject's
     * list only when that list already holds entries; an empty list gets the exam from the
     * database on its first page.
     */
    private void addFavor(final FavoriteExam exam) {
        if (exam == null) {
            return;
        }

        int filterIndex = mAdapter.getIndex(exam.subjectName);
        mCachedMap.get(SUBJECT_ALL_INDEX).add(0, exam);
        if (filterIndex != SUBJECT_ALL_INDEX) {
            List<FavoriteExam> list = mCachedMap.get(filterIndex);
            if (!Lists.isEmpty(list)) {
                list.add(0, exam);
            }
        }

        mUiHandler.post(new FragmentRunnable("ADD_FRAGMENT", this) {
            @Override
            public void go() {
                // adjustImgUrl changes the exam in place, and this is the same object just put
                // into the caches.
                adjustImgUrl(exam);

                StringBuilder builder = new StringBuilder();
                String options = "";

                if (exam.options != null && exam.options.size() > 0) {
                    StringBuilder optionBuilder = new StringBuilder();
                    optionBuilder.append("<div class=\"option history-option\">");
                    for (int i = 0; i < exam.options.size(); i++) {
                        optionBuilder.append("<div class=\"non-wrap\">");
                        optionBuilder.append("<span class=\"option-code\">");
                        // Option letters come from 'A' plus the index: index 0 gives "A.", and
                        // index 2 gives "C.".
                        optionBuilder.append((char) ('A' + i) + ".");
                        optionBuilder.append("</span>");
                        optionBuilder.append("<span class=\"option-item\">");
                        optionBuilder.append(Utils.filter(exam.options.get(i)));
                        optionBuilder.append("</span>");
                        optionBuilder.append("</div>");
                    }
                    optionBuilder.append("</div>");

                    options = Utils.replaceQuote(Utils.filter(optionBuilder.toString()));
                }

                // Id, subject id and subject name go through escapeJs; content and options go
                // through Utils.filter and Utils.replaceQuote. All of them sit inside
                // double-quoted script arguments.
                String url = builder.append("javascript:addFavor(").append("\"" + escapeJs(exam.questionId) + "\",")
                        .append("\"" + Utils.replaceQuote(Utils.filter(exam.questionContent)) + "\",")
                        .append("\"" + options + "\",").append("\"" + escapeJs(String.valueOf(exam.subjectId)) + "\",")
                        .append("\"" + escapeJs(exam.subjectName) + "\"").append(");")
                        .toString();

                mWebViews[SUBJECT_ALL_INDEX].loadUrl(url);
                mWebViews[SUBJECT_ALL_INDEX].invalidate();
                mAdapter.getItem(SUBJECT_ALL_INDEX).needUpdate = true;

                // The subject view gets the same script only when it is current, matches the
                // exam's subject and has finished loading.
                if (mCurSubject != SUBJECT_ALL_INDEX && mCurSubject == filterIndex && mPageFinished[mCurSubject]) {
                    mWebViews[mCurSubject].loadUrl(url);
                    mWebViews[mCurSubject].invalidate();
                    mAdapter.getItem(mCurSubject).needUpdate = true;
                }
            }
        });
    }

    /**
     * Renders each exam into a copy of the template, filling id, subject, question, time and
     * options. Null entries are skipped, and an empty or null list gives an empty string.
     */
    private String appendEntries(List<FavoriteExam> exams) {
        if (Lists.isEmpty(exams)) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (FavoriteExam exam : exams) {
            if (exam == null) {
                continue;
            }

            adjustImgUrl(exam);

            // Id and subject name are HTML-encoded, while the question content is inserted as
            // markup after Utils.filter.
            String html = mFavoriteTemplate.replace(
                    "$entry-id-placeholder$", TextUtils.htmlEncode(exam.questionId))
                    .replace("$subject-placeholder$", TextUtils.htmlEncode(exam.subjectName))
                    .replace("$subject-id-placeholder$", exam.subjectId + "")
                    .replace("$question-placeholder$", Utils.filter(exam.questionContent))
                    .replace("$subject-type-placeholder$", "");

            // Pattern D is the day of the year. For example, a favorite from day 45 viewed on day
            // 46 prints month and day, and one from day 46 viewed that day prints hours and
            // minutes.
            SimpleDateFormat sdf = new SimpleDateFormat("D", Locale.CHINA);
            String day = sdf.format(exam.favoriteTime);
            SimpleDateFormat timeFmt = null;
            if (Integer.parseInt(day) != Integer.parseInt(sdf.format(new Date()))) {
                timeFmt = new SimpleDateFormat("M月d日", Locale.CHINA);
            } else {
                timeFmt = new SimpleDateFormat("HH:mm", Locale.CHINA);
            }

            html = html.replace("$time-placeholder$", timeFmt.format(new Date(exam.favoriteTime)));

            if (exam.options != null && exam.options.size() > 0) {
                StringBuilder optionBuilder = new StringBuilder();
                optionBuilder.append("<div class=\"option history-option\">");
                for (int i = 0; i < exam.options.size(); i++) {
                    optionBuilder.append("<div class=\"non-wrap\">");
                    optionBuilder.append("<span class=\"option-code\">");
                    optionBuilder.append((char) ('A' + i) + ".");
                    optionBuilder.append("</span>");
                    optionBuilder.append("<span class=\"option-item\">");
                    optionBuilder.append(Utils.filter(exam.options.get(i)));
                    optionBuilder.append("</span>");
                    optionBuilder.append("</div>");
                }
                optionBuilder.append("</div>");

                html = html.replace("$option-placeholder$", optionBuilder.toString());
            } else {
                html = html.replace("$option-placeholder$", "");
            }

            builder.append(html);
        }

        return builder.toString();
    }

    private static String escapeJs(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ENGLISH, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Inserts a fixed host prefix after the first src=" following an <img tag, but only when that
     * position comes before the first ".png" (else ".jpg"). Any exception, such as null content, leaves the exam
     * unchanged. It mutates the exam, so calling it twice on the same object prefixes twice.
     */
    private static void adjustImgUrl(FavoriteExam exam) {
        try {
            String content = exam.questionContent;
            int index = content.toLowerCase(Locale.ENGLISH).indexOf("<img");
            int endIndex = content.toLowerCase(Locale.ENGLISH).indexOf(".png");
            if (endIndex < 0) {
                endIndex = content.toLowerCase(Locale.ENGLISH).indexOf(".jpg");
            }
            // Example: <img src="a.png"> has the tag at 0 and .png at 11; src=" starts at 5 and
            // ends at 10, which is below 11, so the prefix goes right before a.png.
            if (index >= 0 && endIndex >= 0) {
                int httpIndex = content.indexOf("src=\"", index) + "src=\"".length();
                if (httpIndex < endIndex) {
                    exam.questionContent = content.substring(0, httpIndex) + "http://www.images.example" + content.substring(httpIndex);
                } else {
                    exam.questionContent = content;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the running load with an interrupt, which also ends its wait loop, and drops the
        // reference.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }

        // Unregisters from the same LocalBroadcastManager the receiver was registered on in
        // onCreateView.
        LocalBroadcastManager.getInstance(getActivityContext()).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    public void onPageFinished(final int subject, final WebView view, String url) {
        // Set at once on the WebView client's callback, so a waiting task sees it after its
        // current 300 ms sleep at the latest.
        mPageFinished[subject] = true;

        mUiHandler.post(new FragmentRunnable("PAGE_UPDATE", this) {
            @Override
            public void go() {
                // Calls the page back only when rendered HTML is waiting, which happens when the
                // task finished before the page did.
                if (TextUtils.isEmpty(mHtml)) {
                    return;
                }
                view.loadUrl("javascript:callback(false,\"" + mAdapter.getFilter(subject) + "\");");
                view.setVisibility(View.VISIBLE);
                view.invalidate();
            }
        });
    }

    /**
     * Ignores subjects that are no longer on screen, so a late task for another subject does not
     * change what is shown; otherwise it chooses the empty view or the WebView by cache size.
     */
    private void showWebView(int subject) {
        if (subject != mCurSubject) {
            return;
        }

        mCoverView.setVisibility(View.GONE);
        mLoadingBar.setVisibility(View.GONE);

        if (Lists.isEmpty(mCachedMap.get(subject))) {
            mWebViews[subject].setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mWebViews[subject].setVisibility(View.VISIBLE);
            mWebViews[subject].invalidate();
            mEmptyView.setVisibility(View.GONE);
        }
    }
}
