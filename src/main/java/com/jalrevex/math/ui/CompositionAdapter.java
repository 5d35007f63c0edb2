/*
 * Lists essays for the search results, replacing or extending its rows on each setItems call.
 * Every row colours each occurrence of the current keyword in the title and extract, and fills the
 * info line from the composition_info string with grade, subject and word count.
 */
package com.jalrevex.math.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.module.Composition;
import com.zyt.common.util.Lists;

import java.util.List;

/**
 * The essays found by the composition search: title and extract, with the shown keyword
 * highlighted, then grade, genre and word count.
 */
public class CompositionAdapter extends BaseAdapter {

    /**
     * The adapter's own list: setItems copies the given elements into it, so later changes to the
     * caller's list are not shown.
     */
    private final List<Composition> mItems = Lists.newArrayList();

    /**
     * One keyword for all rows, so a new value passed with an appended page also changes how
     * earlier rows are highlighted.
     */
    private String mKeyword;

    /**
     * Shows the essays, after the ones already shown when append is set.
     */
    public void setItems(List<Composition> items, String keyword, boolean append) {
        // Without append the earlier rows are dropped; with it the new items go after them, in the
        // order given.
        if (!append) {
            mItems.clear();
        }
        mItems.addAll(items);
        mKeyword = keyword;
        notifyDataSetChanged();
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
        // The row position serves as the id, so ids are not stable across replacing or appending.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // A recycled row keeps its inflated layout, and all three texts are set again for every
        // position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.composition_item, parent, false);
        }
        Composition composition = mItems.get(position);
        int color = context.getResources().getColor(R.color.app_color);
        ((TextView) convertView.findViewById(R.id.title)).setText(highlight(composition.mTitle, color));
        ((TextView) convertView.findViewById(R.id.extract)).setText(highlight(composition.mExtract, color));
        ((TextView) convertView.findViewById(R.id.info)).setText(context.getString(R.string.composition_info,
                composition.mGrade, composition.mSubject, composition.mWords));
        return convertView;
    }

    private CharSequence highlight(String text, int color) {
        // An empty text is returned as it is, and an empty keyword means no highlighting.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(mKeyword)) {
            return text;
        }
        SpannableString span = new SpannableString(text);
        // Matches are found case-sensitively and do not overlap: with keyword "aa", the text
        // "aaaa" is marked at 0 and 2. A new span object is needed for each match, because setting
        // the same span object again moves it instead of adding a second one.
        for (int i = text.indexOf(mKeyword); i >= 0; i = text.indexOf(mKeyword, i + mKeyword.length())) {
            span.setSpan(new ForegroundColorSpan(color), i, i + mKeyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }
}
