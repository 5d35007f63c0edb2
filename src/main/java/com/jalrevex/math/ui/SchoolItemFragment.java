/*
 * Lists the schools of one level for the parent's located code, fetched over Volley, grouped under
 * letter section rows, with a pinned header, a letter index bar and search filtering.
 * onFragmentResume posts a request, and onResponse parses the reply into School items.
 * showContentView then sorts the items, inserts section rows and passes the letter-to-row map to
 * the index bar. mDataLoaded and mRequest decide whether a resume starts a new request, and
 * clearSchools or a retry from the error view resets them. The parent fragment, as Callback,
 * supplies the code and the default school, and it receives each pick.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.R;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.request.ResponseCode;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.IPinnedHeader;
import com.jalrevex.math.widget.IndexView;
import com.jalrevex.math.widget.PinnedHeaderListView;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Lists;
import com.zyt.common.util.Strings;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SchoolItemFragment extends BaseFragment implements AbsListView.OnScrollListener,
        IPinnedHeader, HeaderSearchView.TextChangedListener, IndexView.IndexViewCallback,
        AdapterView.OnItemClickListener, ContentView.ContentListener,
        Response.ResponseListener<JSONObject> {
    public static final String TAG = "SchoolItemFragment";
    private PinnedHeaderListView mListView;

    private ContentView mContentView;

    private IndexView mIndexView;
    private TextView mPreviewView;
    private SchoolListAdapter mAdapter;

    /**
     * The request in flight; it is set back to null once a reply or an error has been handled.
     */
    private Request mRequest;
    /**
     * Set on every outcome (content, empty or error), so later resumes do not refetch; only
     * clearSchools and onErrorClick clear it.
     */
    private boolean mDataLoaded;
    public static final String ARGS_TAB_INDEX = "args-tab-index";
    private Callback mCallback;

    public static SchoolItemFragment newInstance(int tabIndex) {
        SchoolItemFragment fragment = new SchoolItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARGS_TAB_INDEX, tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public int getTabIndex() {
        return getArguments().getInt(ARGS_TAB_INDEX);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The callback is the parent fragment, so hosting this page directly in an activity throws
        // here.
        if (!(getParentFragment() instanceof Callback)) {
            throw new IllegalArgumentException("The activity that contains SchoolItemFragment " +
                    "should implements SchoolItemFragment#Callback.");
        }

        mCallback = (Callback) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentView = findView(R.id.content_container);
        mContentView.setContentListener(this);
        mListView = findView(R.id.list);

        LayoutInflater inflater = LayoutInflater.from(getActivityContext());
        // The header, index bar and preview are inflated against the list for layout parameters,
        // but they are not attached to it.
        View headerView = inflater.inflate(R.layout.list_section_item_view, mListView, false);
        mListView.setPinnedHeaderView(headerView);

        mIndexView = (IndexView) inflater.inflate(R.layout.index_bar_view, mListView, false);
        mListView.setIndexBarView(mIndexView);
        mIndexView.setCallback(this);

        mPreviewView = (TextView) inflater.inflate(R.layout.preview_view, mListView, false);
        mListView.setPreviewView(mPreviewView);

        mAdapter = new SchoolListAdapter();
        // The adapter filters with its own compare method, defined below.
        mAdapter.setFilterComparator(mAdapter);
        mListView.setAdapter(mAdapter);
        mListView.setPinnedHeader(this);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);

        mListView.setEmptyView(findView(R.id.empty_view));

        // Only the page for the stored category calls init, which either moves the pager there or
        // loads this page.
        if (getTabIndex() == mCallback.getDefaultSchoolIndex()) {
            mCallback.init(this, getTabIndex());
        }
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // A new load starts only if there is no data, no loading view and no live request, so
        // repeated resumes do not queue duplicates.
        if (!mDataLoaded && !mContentView.isLoadingViewShown() &&
                (mRequest == null || mRequest.isCanceled())) {
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mContentView.showLoadingView();
                    // The level sent is the tab index plus one, e.g. tab 0 requests level 1; the
                    // code is read when the runnable runs, not when it is posted.
                    mRequest = JYVolley.getInstance().getSchoolsInfo(mCallback.getCode(),
                            getTabIndex() + 1, SchoolItemFragment.this);
                    JYVolley.getInstance().getRequestQueue().add(mRequest);
                }
            });
        }
    }

    /**
     * The list is emptied and marked unloaded, so the next resume fetches again; a request still
     * in flight is not cancelled here.
     */
    public void clearSchools() {
        mDataLoaded = false;
        mAdapter.clear();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public int getPinnedHeaderState(int position) {
        if (position < 0 || mAdapter.getCount() <= 0 || !mAdapter.isEnabled(position)) {
            return PINNED_HEADER_GONE;
        }

        if (mAdapter.pushedUp(position)) {
            return PINNED_HEADER_PUSHED_UP;
        } else {
            return PINNED_HEADER_VISIBLE;
        }
    }

    @Override
    public void configurePinnedHeader(View headerView, int position) {
        School item = mAdapter.getItem(position);
        ((TextView) headerView).setText(item.pinyin.substring(0, 1));
    }

    @Override
    public void onSearchTextChanged(String text) {
        if (mListView.getFirstVisiblePosition() != 0) {
            mListView.smoothScrollToPosition(0);
        }
        mAdapter.getFilter().filter(text);
        mListView.setIndexBarVisibility(TextUtils.isEmpty(text));
    }

    @Override
    public void onFilter(int section, int position, char sectionChar) {
        mPreviewView.setText(Character.toString(sectionChar));
        if (position < 0 || position >= mAdapter.getCount()) {
            mListView.invalidate();
        } else {
            mListView.setSelection(position);
        }
    }

    @Override
    public void onErrorClick(View v) {
        mDataLoaded = false;
        onFragmentResume();
    }

    public void showContentView(List<School> list) {
        mAdapter.clear();
        mDataLoaded = true;
        if (Lists.isEmpty(list)) {
            showEmptyView();
        } else {
            // Only the first letter is compared, and Collections.sort is stable, so schools under
            // one letter keep the server's order.
            Collections.sort(list, new Comparator<School>() {
                @Override
                public int compare(School item1, School item2) {
                    return item1.pinyin.substring(0, 1).toUpperCase().charAt(0) -
                            item2.pinyin.substring(0, 1).toUpperCase().charAt(0);
                }
            });

            // Change notices are held back while the rows are added, and one notifyDataSetChanged
            // follows the loop.
            mAdapter.setNotifyOnChange(false);

            SparseIntArray sections = new SparseIntArray();

            // Example: sorted pinyins A.., A.., B.. give rows [A]=0, item 1, item 2, [B]=3, item
            // 4, with sections A->0 and B->3.
            char currentSection = '-';
            int selectedPosition = -1;

            // With no default school, the literal "null" is compared, which matches only a school
            // with that exact name.
            String selectedName = "null";
            School defaultSchool = mCallback.getDefaultSchool();

            if (defaultSchool != null) {
                selectedName = defaultSchool.name;
            }

            for (int i = 0; i < list.size(); i++) {
                School item = list.get(i);

                // Sections are keyed by the first char, upper-cased when the reply was read, as the
                // index bar's letters are.
                char tag = item.pinyin.charAt(0);

                if (tag != currentSection) {
                    // The value is the adapter position of the section row, which the index bar
                    // jumps to, e.g. section 'B' at row 5.
                    sections.put(tag, mAdapter.getCount());
                    // A section row has an empty name and the letter as pinyin; the adapter's view
                    // type and isEnabled tell these rows apart by the empty name.
                    mAdapter.add(new School("", Character.toString(tag)));
                    currentSection = tag;
                }
                mAdapter.add(item);
                // Only the first school with the default name is checked, even if several share
                // it.
                if (selectedPosition == -1 && item.name.equals(selectedName)) {
                    // The item's row, the last one added.
                    selectedPosition = mAdapter.getCount() - 1;
                }
            }

            mIndexView.setSections(sections);
            mAdapter.setNotifyOnChange(true);
            mAdapter.notifyDataSetChanged();
            
            if (selectedPosition != -1) {
                mListView.setItemChecked(selectedPosition, true);
            }

            if (mAdapter.getCount() == 0) {
                showEmptyView();
            } else {
                mContentView.showContentView();
            }
        }
    }

    public void showErrorView() {
        // The loaded flag stops automatic retries; a new request then comes only from onErrorClick
        // or clearSchools.
        mDataLoaded = true;
        mContentView.showErrorView();
    }

    public void showEmptyView() {
        mDataLoaded = true;
        mContentView.showEmptyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Section rows are disabled, so the list delivers clicks only for school rows, and item is
        // a real school.
        mListView.setItemChecked(position, true);
        mCallback.onCheckedSchool(getTabIndex(), mAdapter.getItem(position));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Also reached with a null error from onResponse when the reply has no data array.
        showErrorView();
        mRequest = null;
    }

    @Override
    public void onResponse(JSONObject response) {
        int code = response.optInt("code");
        String msg = response.optString("msg");

        // A reply with the error code and the message "empty" is shown as an empty list, not as an
        // error.
        if (code == ResponseCode.ERROR && "empty".equals(msg)) {
            showEmptyView();
            mRequest = null;
            return;
        }

        JSONArray json = response.optJSONArray("data");

        if (json == null) {
            onErrorResponse(null);
            return;
        }

        int size = json.length();
        List<School> list = Lists.newArrayList(size);

        for (int i = 0; i < size; i++) {
            JSONObject rs = json.optJSONObject(i);

            // Entries that are not JSON objects are skipped, so the list may hold fewer schools
            // than the array has entries.
            if (rs == null) {
                continue;
            }

            String name = rs.optString("name");
            // Pinyin is upper-cased here so that section letters line up with the index bar's
            // letters.
            String pinyin = rs.optString("pinyin").toUpperCase();

            list.add(new School(name, pinyin));
        }

        showContentView(list);
        mRequest = null;
    }

    /**
     * Equality and hash use only the pinyin, so two schools with the same pinyin count as equal
     * regardless of name.
     */
    public static class School {
        public final String name;
        public final String pinyin;

        public School(String name, String pinyin) {
            this.name = name;
            this.pinyin = pinyin;
        }

        @Override
        public String toString() {
            return name + " " + pinyin;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof School)) return false;

            School school = (School) o;
            return pinyin.equals(school.pinyin);

        }

        @Override
        public int hashCode() {
            return pinyin.hashCode();
        }
    }

    public static class SchoolListAdapter extends PinnedHeaderAdapter<School>
            implements PinnedHeaderAdapter.FilterComparator<School> {
        /**
         * One view type for section rows and one for school rows.
         */
        private static final int TYPE_COUNT = 2;

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == VIEW_TYPE_ITEM;
        }

        /**
         * The last row never pushes; another row pushes when the next row starts with a different
         * character, e.g. item 2 before [B] at row 3 above.
         */
        public boolean pushedUp(int position) {

            if (position + 1 == getCount()) {
                return false;
            }

            School current = getItem(position);
            School next = getItem(position + 1);

            if (current.pinyin.charAt(0) != next.pinyin.charAt(0)) {
                return true;
            }

            return false;
        }

        @Override
        public int getItemViewType(int position) {
            School item = getItem(position);

            return Strings.isEmpty(item.name, VIEW_TYPE_SECTION, VIEW_TYPE_ITEM);
        }

        @Override
        protected View getSectionView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_section_item_view, parent, false);
                holder.textView = convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            School item = getItem(position);

            holder.textView.setText(item.pinyin);

            return convertView;
        }

        @Override
        protected View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_view, parent, false);
                holder.textView = convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            School item = getItem(position);
            holder.textView.setText(item.name);
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean compare(List<School> items, School item, String prefix) {
            if (item == null || TextUtils.isEmpty(item.name)) {
                for (int i = items.size() - 1; i >= 0; i--) {
                    School current = items.get(i);
                    if (TextUtils.isEmpty(current.name)) {
                        items.remove(i);
                    } else {
                        break;
                    }
                }

                return true;
            }

            return item.pinyin.contains(prefix) || item.name.contains(prefix);
        }
    }

    static class ViewHolder {
        TextView textView;
    }


    /**
     * Implemented by the parent fragment, which onAttach checks.
     */
    public interface Callback {
        School getDefaultSchool();

        int getDefaultSchoolIndex();

        String getCode();

        boolean init(SchoolItemFragment fragment, int tabIndex);

        void onCheckedSchool(int tabIndex, School item);
    }
}
