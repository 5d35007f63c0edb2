/*
 * Shows one level of the location picker as a single-choice list inside a ContentView, which
 * switches between loading, empty, error and content states. The parent LocationFragment drives
 * it: it fills the list through showContentView, reads the choice through getCheckedItem and
 * getLocationCount, and receives load requests and row taps through Callback. Only the province
 * tab starts loading when its view is created; the city and district tabs wait for the parent to
 * ask.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalrevex.math.R;
import com.jalrevex.math.widget.ContentView;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Objects;

import java.util.List;

public class LocationItemFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The tab index is stored in the arguments, so a fragment that the fragment manager recreates
     * keeps its level.
     */
    public static final String ARGS_TAB_INDEX = "args-tab-index";

    private ArrayAdapter<Location> mAdapter;
    private Callback mCallback;

    private ContentView mContentView;
    private ListView mListView;

    public LocationItemFragment() {
    }

    public static LocationItemFragment newInstance(int index) {
        LocationItemFragment fragment = new LocationItemFragment();

        Bundle args = new Bundle();
        args.putInt(ARGS_TAB_INDEX, index);
        fragment.setArguments(args);

        return fragment;
    }

    public int getTabIndex() {
        return getArguments().getInt(ARGS_TAB_INDEX);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The callback is the parent fragment, not the activity; attaching this fragment anywhere
        // else throws.
        if (getParentFragment() instanceof Callback) {
            mCallback = (Callback) getParentFragment();
        } else {
            throw new IllegalArgumentException(
                    "The fragment that contains LocationItemFragment should implements LocationItemFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentView = findView(R.id.content_container);
        mListView = findView(R.id.content);
        mAdapter = new ArrayAdapter<>(getActivityContext(), R.layout.simple_list_item_1, android.R.id.text1);
        mListView.setAdapter(mAdapter);
        // Single choice keeps one checked position, which getCheckedItem reads back.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(this);

        // The province list needs no parent row, so it loads right away.
        if (getTabIndex() == LocationFragment.PROVINCE_TAB_INDEX) {
            showLoadingView(LocationFragment.PROVINCE_TAB_INDEX, null);
        }
    }

    public void showLoadingView(int index, Location parent) {
        // The loading state shows first; the parent's request answers later through
        // showContentView or showErrorView.
        mContentView.showLoadingView();
        mCallback.asyncGetLocations(index, parent);
    }

    public void showEmptyView() {
        // Emptying the adapter makes getLocationCount 0, and that count is what makes the parent
        // request this tab again when its page is selected.
        if (mAdapter.getCount() != 0) {
            mAdapter.clear();
        }
        mContentView.showEmptyView();
    }

    public void showErrorView() {
        mContentView.showErrorView();
    }

    /**
     * current may be a placeholder or null. A match through Location.equals, by code or by
     * name, checks that row. With no match nothing is checked, not even a row checked before.
     */
    public void showContentView(List<Location> locations, Location current) {
        mAdapter.clear();
        mAdapter.addAll(locations);

        // indexOf calls current.equals on each row; a null current matches nothing, because no
        // null rows are added.
        int index = locations.indexOf(current);
        if (index != -1) {
            mListView.setItemChecked(index, true);
        } else {
            mListView.clearChoices();
        }
        showContentView();
    }

    public void showContentView() {
        mContentView.showContentView();
    }

    public Location getCheckedItem() {
        final int position = mListView.getCheckedItemPosition();
        // No choice, or a position outside the current rows, gives null.
        if (position == AdapterView.INVALID_POSITION || position < 0 || position >= mAdapter.getCount()) {
            return null;
        }
        return mAdapter.getItem(position);
    }

    public int getLocationCount() {
        return mAdapter.getCount();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is checked before the parent is told, because the parent's deferred step reads
        // it through getCheckedItem.
        mListView.setItemChecked(position, true);
        mCallback.showChildLocation(getTabIndex(), true);
    }

    /**
     * toString returns the name, which the ArrayAdapter puts in each row's text1.
     */
    public static class Location {
        public final int id;
        public final String code;
        public final String name;

        public Location(int id, String code, String name) {
            this.id = id;
            this.code = code;
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Location)) return false;
            Location element = (Location) o;
            // Two locations are equal when either their codes or their names match, which lets a
            // placeholder holding only a name find its row in a loaded list.
            return code.equals(element.code) || name.equals(element.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(code, name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static interface Callback {
        public void asyncGetLocations(int tabIndex, Location parent);

        public void showChildLocation(int tabIndex, boolean defer);
    }

}
