package com.jalrevex.math.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.jalrevex.math.R;
import com.jalrevex.math.util.Utils;

/**
 * The subjects of the favourites' filter popup, at the positions of FavoriteFragment's
 * SUBJECT_*_INDEX, each with the subject name the favourites table stores ("" for all).
 */
public class SubjectAdapter extends BaseAdapter {

    /**
     * Kept in the same order as mSubjects and FavoriteFragment's indexes. Reordering one without
     * the others mixes up the filters.
     */
    private static final String[] FILTERS = {"", "math", "phy", "chem", "bio", "geo", "wri", "eng", "his", "pol", "chin"};

    /**
     * getItem(position) returns the Subject at that position, which carries its FavoriteFragment
     * index.
     */
    private final Subject[] mSubjects = {
            new Subject("全部", FavoriteFragment.SUBJECT_ALL_INDEX),
            new Subject(Utils.SUBJECT_MATH, FavoriteFragment.SUBJECT_MATH_INDEX),
            new Subject(Utils.SUBJECT_PHYSICS, FavoriteFragment.SUBJECT_PHY_INDEX),
            new Subject(Utils.SUBJECT_CHEMISTRY, FavoriteFragment.SUBJECT_CHEM_INDEX),
            new Subject(Utils.SUBJECT_BIOLOGY, FavoriteFragment.SUBJECT_BIO_INDEX),
            new Subject(Utils.SUBJECT_GEOGRAPHY, FavoriteFragment.SUBJECT_GEO_INDEX),
            new Subject(Utils.SUBJECT_COMPOSITION, FavoriteFragment.SUBJECT_WRI_INDEX),
            new Subject(Utils.SUBJECT_ENGLISH, FavoriteFragment.SUBJECT_ENG_INDEX),
            new Subject(Utils.SUBJECT_HISTORY, FavoriteFragment.SUBJECT_HIS_INDEX),
            new Subject(Utils.SUBJECT_POLITICS, FavoriteFragment.SUBJECT_POL_INDEX),
            new Subject(Utils.SUBJECT_CHINESE, FavoriteFragment.SUBJECT_CHIN_INDEX)};

    /**
     * Position of the checked row, 0 by default.
     */
    private int mSelected;

    public static class Subject {
        public final CharSequence text;
        public final int index;
        /** Set when the subject's favourites changed while its page was not shown. */
        public boolean needUpdate;

        Subject(CharSequence text, int index) {
            this.text = text;
            this.index = index;
        }
    }

    /**
     * The stored subject name the favourites of this subject index carry; "" for all subjects.
     */
    public String getFilter(int index) {
        // An index outside 0 to 10 throws ArrayIndexOutOfBoundsException.
        return FILTERS[index];
    }

    /**
     * The subject index of a stored subject name; the "all" index when it is none of them.
     */
    public int getIndex(String subjectName) {
        // Starts at 1, so the "" entry is never matched. A null or unknown name falls through to
        // the all index.
        for (int i = 1; i < FILTERS.length; i++) {
            if (FILTERS[i].equals(subjectName)) {
                return i;
            }
        }
        return FavoriteFragment.SUBJECT_ALL_INDEX;
    }

    public void setSelected(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSubjects.length;
    }

    @Override
    public Subject getItem(int position) {
        return mSubjects[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_list_item_1, parent, false);
        }
        CheckedTextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(mSubjects[position].text);
        // Only the selected position is checked. setSelected redraws every row so the old check is
        // cleared.
        textView.setChecked(position == mSelected);
        return convertView;
    }
}
