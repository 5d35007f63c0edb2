/*
 * Turns one filter tab's string arrays into choice rows for CompositionFragment's filter list.
 * showFilter picks the title and key arrays for a tab, getSelection maps a stored key back to a
 * row position, and getView shows each choice's title.
 */
package com.jalrevex.math.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.zyt.common.util.Lists;

import java.util.List;

/**
 * The choices of one filter tab of CompositionFragment (grade, genre or word count): their
 * titles and the keys the essay search takes.
 */
public class CompositionFilterAdapter extends BaseAdapter {

    private final List<FilterItem> mItems = Lists.newArrayList();

    /**
     * Which tab's choices are loaded; set by showFilter and read back through getTabIndex.
     */
    private int mTabIndex;

    /**
     * One choice: the text shown in the list and the key passed to the essay search.
     */
    public static class FilterItem {
        public final String text;
        public final String key;

        FilterItem(String text, String key) {
            this.text = text;
            this.key = key;
        }
    }

    /**
     * Fills the list with the choices of a tab, CompositionFragment.FILTER_*_TAB_INDEX.
     */
    public void showFilter(Context context, int tabIndex) {
        Resources res = context.getResources();
        String[] titles;
        String[] keys;
        // Any index other than the grade or subject tab falls through to the word-count arrays.
        if (tabIndex == CompositionFragment.FILTER_GRADE_TAB_INDEX) {
            titles = res.getStringArray(R.array.filter_grades);
            keys = res.getStringArray(R.array.filter_grade_key);
        } else if (tabIndex == CompositionFragment.FILTER_SUBJECT_TAB_INDEX) {
            titles = res.getStringArray(R.array.filter_subjects);
            keys = res.getStringArray(R.array.filter_subject_key);
        } else {
            titles = res.getStringArray(R.array.filter_words);
            keys = res.getStringArray(R.array.filter_word_key);
        }
        // The tab index and the rows are updated together, before the list is told its data
        // changed.
        mTabIndex = tabIndex;
        mItems.clear();
        // Titles and keys are paired by position, so each key array must be at least as long as
        // its title array, or indexing keys fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < titles.length; i++) {
            mItems.add(new FilterItem(titles[i], keys[i]));
        }
        notifyDataSetChanged();
    }

    public int getTabIndex() {
        return mTabIndex;
    }

    /**
     * The position of the choice with this key; the first one ("no limit") when none has it.
     */
    public int getSelection(Object key) {
        for (int i = 0; i < mItems.size(); i++) {
            // Compared with equals on the item's key, so a null key matches no choice and gives
            // position 0.
            if (mItems.get(i).key.equals(key)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position stands in as the id, since the choices carry no numeric identifier.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Recycled rows reuse their view, and only the text is set again.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_view, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text)).setText(mItems.get(position).text);
        return convertView;
    }
}
