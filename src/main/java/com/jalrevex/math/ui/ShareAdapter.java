/*
 * Supplies share-target rows to an adapter view. Each row pairs a name from the share_platforms
 * string array with the icon at the same index in shareIcons.
 */
package com.jalrevex.math.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.math.R;

public class ShareAdapter extends BaseAdapter {

	private String[] mPlatform;
	private LayoutInflater inflater;

	/**
	 * Must follow the same order as share_platforms; getView reads both arrays with one position,
	 * so the names array can have at most four entries.
	 */
	private int[] shareIcons = new int[] { R.drawable.sns_qqfriends_icon,
			R.drawable.sns_qzone_icon, R.drawable.sns_weixin_icon,
			R.drawable.sns_weixin_timeline_icon };

	public ShareAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		mPlatform = context.getResources().getStringArray(R.array.share_platforms);
	}

	@Override
	public int getCount() {
		return mPlatform == null ? 0 : mPlatform.length;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object or id; callers can identify a choice only by its position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when none is recycled. Both views are set again each time, so a
		// recycled row shows its new platform.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.share_item, null);
		}

		ImageView shareIcon = convertView.findViewById(R.id.share_icon);
		TextView shareTitle = convertView.findViewById(R.id.share_title);

		shareIcon.setImageResource(shareIcons[position]);
		shareTitle.setText(mPlatform[position]);

		return convertView;
	}

}
