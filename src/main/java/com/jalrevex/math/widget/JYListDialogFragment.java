/*
 * Shows a titled single-choice list in an AlertDialog built from fragment arguments. newInstance
 * packs the title, items and checked index into a Bundle. onCreateDialog reads them back, fills
 * the title and hands the items to an inner adapter that marks the row at the stored index.
 */
package com.jalrevex.math.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.zyt.common.util.Lists;

import java.util.ArrayList;

public class JYListDialogFragment extends DialogFragment{

    public static final String TAG = "JYListDialogFragment";
    /**
     * Starts empty, so the adapter counts zero rows until onCreateDialog replaces it with the
     * argument list.
     */
    private ArrayList<String> mLists = Lists.newArrayList();
    private int mCheckedPosition;

    public static JYListDialogFragment newInstance(String title, ArrayList<String> lists, int position) {
        JYListDialogFragment listDialogFragment = new JYListDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putStringArrayList("lists", lists);
        bundle.putInt("checkedPosition", position);
        listDialogFragment.setArguments(bundle);
        return listDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog listDialog = new AlertDialog.Builder(getActivity()).create();
        // Given as the dialog's view, as AlertDialog replaces the window's content when shown.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_dialog_layout, null);
        listDialog.setView(view);
        TextView title = view.findViewById(R.id.title);
        ListView listView = view.findViewById(R.id.list_view);
        title.setText(getArguments().getString("title"));
        mLists = getArguments().getStringArrayList("lists");
        // Bundle.getInt gives 0 when the key is missing, so the first row is checked by default;
        // an index outside the list, such as -1, leaves every radio button unchecked.
        mCheckedPosition = getArguments().getInt("checkedPosition");
        listView.setAdapter(new DialogAdapter());
        return listDialog;
    }

    class DialogAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return mLists.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder ;
            // Rows are recycled: a new one is inflated and its views cached in a ViewHolder tag
            // only when convertView is null; otherwise the tag is reused.
            if (convertView == null){
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_dialog,null);
                viewHolder.mTextView = convertView.findViewById(R.id.text);
                viewHolder.mRadioButton = convertView.findViewById(R.id.radio_button);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.mTextView.setText(mLists.get(position));
            // The checked state is set on every bind, not only when true, so a recycled row does
            // not keep the mark of the row it showed before; with index 2 in four items, only the
            // third row is checked.
            viewHolder.mRadioButton.setChecked(position ==mCheckedPosition );
            return convertView;
        }
    }

    class ViewHolder{
        TextView mTextView;
        RadioButton mRadioButton;
    }
}
