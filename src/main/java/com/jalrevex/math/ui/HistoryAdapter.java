/*
 * Shows saved history entries, either text keywords or images, as list rows grouped by calendar
 * day with up to three entries per row, and deletes entries from the history content provider.
 * HistoryLoader reads every history row in the background, and onLoadComplete groups the results
 * into ListRowEntry rows for at most seven distinct days. It then asks DeleteHistoryTask to remove
 * the first entry past that cut and everything at or before its timeline. getView sizes and binds
 * each row. A tap on a cell selects its entry, and a long click opens a popup to delete the entry
 * by image path or show it full size. mPopupShown is shared by the touch handler and the popup so
 * that a tap does not also select while a popup is open.
 */
package com.jalrevex.math.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.History;
import com.jalrevex.math.util.DensityUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zyt.common.util.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the list adapter and as the loader's completion listener, and is the single touch and
 * long-click listener for every item cell; each cell's History is read back from its view tag.
 */
public class HistoryAdapter extends BaseAdapter implements Loader.OnLoadCompleteListener<List<History>>, View.OnTouchListener, View.OnLongClickListener{
    private OnItemActionListener mItemActionListener;
    /**
     * Month names indexed by Calendar.MONTH, which runs from 0 for January to 11.
     */
    private final String[] mMonths;
    /**
     * Rebuilt on every load; one entry per list position.
     */
    private final List<ListRowEntry> mListRows = Lists.newArrayList();
    private final HistoryLoader mLoader;
    /**
     * Created lazily on the first trim or delete and reused afterwards, so its reload listener is
     * registered exactly once.
     */
    private DeleteHistoryTask mDeleteHistoryTask;
    // The list is reloaded once a delete by path has run, so it no longer shows the deleted entry
    // (a trim removes only entries the list leaves out).
    private final Loader.OnLoadCompleteListener<Boolean> mReloadAfterDelete = new Loader.OnLoadCompleteListener<Boolean>() {
        @Override
        public void onLoadComplete(Loader<Boolean> loader, Boolean data) {
            if (((DeleteHistoryTask) loader).path != null) {
                mLoader.forceLoad();
            }
        }
    };
    /**
     * Integer-factor subsampling and RGB_565 (two bytes per pixel) keep decoded thumbnails small.
     */
    private final DisplayImageOptions mOptions;
    /**
     * Starts false, so image cells bind a null path until toggleImages(true) is called.
     */
    private boolean mImageShown;  


    /**
     * Size of the last loaded list, including null entries and entries past the day cut.
     */
    private int mTotalCount;   
    
    public static final int LOADER_HISTORY_ENTITIES_ID = 1;
    public static final int HISTORY_DAYS_LIMIT = 7;
    public static final int SINGLE_ROW_ITEMS_LIMIT = 3;
    /**
     * Set when a long-click popup opens; cleared when the popup or the source dialog is dismissed.
     */
    private boolean mPopupShown = false; 
    /**
     * The list divider height is applied once, on the first inflated row.
     */
    private boolean mHasSetListDivider = false;

    public interface OnItemActionListener {
        void onItemSelected(History entity);
        void onItemDeleted();
    }
    
    public HistoryAdapter(Context context) {
        mLoader = new HistoryLoader(context);
        mLoader.registerListener(LOADER_HISTORY_ENTITIES_ID, this);         
        mMonths = context.getResources().getStringArray(R.array.chinese_months);
        mOptions = new DisplayImageOptions.Builder()
                .cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)  
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
    
    /**
     * Does nothing when the state is unchanged. Hiding clears the image memory cache, then rebinds
     * every row so image cells receive a null path.
     */
    public void toggleImages(boolean show) {
        if (mImageShown == show) return;
        if (!show) {
            ImageLoader.getInstance().clearMemoryCache();
        }
        mImageShown = show;
        notifyDataSetChanged();
    }
    
    /**
     * Nothing is loaded until this is called; results arrive in onLoadComplete.
     */
    public void forceLoad() {
        mLoader.forceLoad();
    }
    
    @Override
    public int getCount() {
        return mListRows.size();
    }
    
    public int getTotalCount() {
        return mTotalCount;
    }
    
    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mListRows.get(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final Context context = parent.getContext();
        
        // Sizes are scaled from a 480-unit design width, with multiplication before the integer
        // division. For a 1080 px parent, the date column is 1080*98/480 = 220, each divider is
        // 18, and each square cell is 1080*118/480 = 265. A parent width of 0 gives zero sizes.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.home_history_row, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.dateView = view.findViewById(R.id.timeline);
            holder.dayView = view.findViewById(R.id.tv_day);
            holder.monthView = view.findViewById(R.id.tv_month);
            
            int totalWidth = parent.getWidth();
            ViewGroup.LayoutParams vgp = holder.dateView.getLayoutParams();
            vgp.width = totalWidth * 98/480;
            holder.dateView.setLayoutParams(vgp);
            
            int[] dividerIds = new int[]{R.id.first_horizontal_divider, R.id.second_horizontal_divider};
            int dividerSize = totalWidth * 8/480;
            
            if (!mHasSetListDivider) {
            	((ListView) parent).setDividerHeight(dividerSize);
                mHasSetListDivider = true;
            }
            
            for (int dividerId : dividerIds) {
                View divider = view.findViewById(dividerId);
                vgp = divider.getLayoutParams();
                vgp.width = dividerSize;
                divider.setLayoutParams(vgp);
            }
            
            int[] itemLayouts = new int[]{R.id.first_item, R.id.second_item, R.id.third_item};
            for (int i=0; i<itemLayouts.length; i++) {
                View horizontalItemView = view.findViewById(itemLayouts[i]);
                vgp = horizontalItemView.getLayoutParams();
                vgp.width = vgp.height = totalWidth * 118/480;
                horizontalItemView.setLayoutParams(vgp);
                
                holder.childHolders[i] = new ViewHolder.ChildViewHolder();
                holder.childHolders[i].view = horizontalItemView;
                holder.childHolders[i].imageView = horizontalItemView.findViewById(R.id.iv_content);
                holder.childHolders[i].textView = horizontalItemView.findViewById(R.id.tv_content);
                // Touch and long-click handlers are attached once per inflated cell; recycled rows
                // keep them.
                holder.childHolders[i].view.setOnTouchListener(this);
                holder.childHolders[i].view.setOnLongClickListener(this);
            }
            view.setTag(holder);
        } else {
            view = convertView;
        }
        
        ViewHolder holder = (ViewHolder)view.getTag();
        ListRowEntry listEntity = (ListRowEntry) getItem(position);
        
        // Only the row that starts a day carries a timeline. Continuation rows hide the date
        // column with INVISIBLE, which keeps its space so their cells stay aligned under the row
        // above.
        if (listEntity.timeline > 0) {
            Calendar calendar = Calendar.getInstance(Locale.CHINA);
            calendar.setTimeInMillis(listEntity.timeline);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Day zero-padded to two digits, e.g. 5 becomes "05".
            holder.dayView.setText(String.format("%02d", day));
            int month = calendar.get(Calendar.MONTH);
            holder.monthView.setText(mMonths[month]);
            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            holder.dateView.setVisibility(View.INVISIBLE);
        }
        // Cells past the row's count stay INVISIBLE rather than GONE, so a one-item row keeps the
        // three-column layout.
        for (int i=0; i<SINGLE_ROW_ITEMS_LIMIT; i++) {
            if (i < listEntity.count) {
                setItemView(holder.childHolders[i], listEntity.entities[i]);
                holder.childHolders[i].view.setVisibility(View.VISIBLE);
            } else {
                holder.childHolders[i].view.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }
    
    private void setItemView(ViewHolder.ChildViewHolder holder, History entity) {
        // The tag is what onTouch and onLongClick read to find the entry.
        holder.view.setTag(entity);
        // type 1 entries are text keywords, the rest are images
        if (History.HISTORY_TEXT_TYPE == entity.mType) {
            String keyword = entity.mKeyword;
            // Keywords longer than 15 characters show their first 15 plus "...", so a 20-character
            // keyword displays as 18 characters. A null keyword is set as is.
            if (keyword != null && keyword.length() > 15 ) {
            	keyword = keyword.substring(0, 15)+"...";
            }
            holder.textView.setText(keyword);
            holder.textView.setVisibility(View.VISIBLE);
            holder.imageView.setVisibility(View.GONE);
        } else {
            try {
                // Any Throwable from building the file URI or starting the load is ignored, and
                // the cell is still switched to image mode below.
                String path = mImageShown ? Uri.fromFile(new File(entity.mImgUrl)).toString() : null;
                ImageLoader.getInstance().displayImage(path, holder.imageView, mOptions);
            } catch (Throwable e) {}
            holder.textView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dims the cell while pressed. Returning false lets the view's own handling run, which is
        // what still detects the long click.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                v.setAlpha(0.5f);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                v.setAlpha(1.0f);
                break;
            }
            case MotionEvent.ACTION_UP: {
                v.setAlpha(1.0f);
                // The up event that ends a long click arrives after the popup is open, so it must
                // not also select the entry.
                if (mPopupShown) return false;
                if (mItemActionListener != null && v.getTag() != null) {
                    History entity = (History) v.getTag();
                    mItemActionListener.onItemSelected(entity);
                }
                break;
            }
        }
        return false;
    }

    
    @Override
    public boolean onLongClick(final View v) {
        // A cell that was never bound has no entry to act on.
        if (v.getTag() == null) {
            return false;
        }
        mPopupShown = true;
        final Context context = v.getContext();
        
        final History entity = (History)v.getTag();
        View content = LayoutInflater.from(context).inflate(R.layout.popup_delete, null, true);
        // The popup is focusable and dismisses on an outside touch; the empty BitmapDrawable
        // background is set together with outside-touchable for that purpose.
        final PopupWindow pop = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setTouchable(true);
        pop.setOutsideTouchable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Once the popup closes, taps select items again.
                mPopupShown = false;
            }
        });
        View delPanel = content.findViewById(R.id.del_panel);
        delPanel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // This shares the same task as the trimming in onLoadComplete. A delete by path
                // cancels any pending delete by timeline, and that trim is requested again by the
                // reload that follows the delete.
                if (mDeleteHistoryTask != null) {
                    mDeleteHistoryTask.cancelLoad();
                } else {
                    mDeleteHistoryTask = new DeleteHistoryTask(context);
                    mDeleteHistoryTask.registerListener(0, mReloadAfterDelete);
                }
                // Deletes by the entry's image path. For an entry whose path is empty, the task
                // deletes nothing, but the list listener is still told below.
                mDeleteHistoryTask.deleteEntityByPath(entity.mImgUrl);
                pop.dismiss();
                if ( mItemActionListener != null) {
                    // Called immediately, before the background delete and the reload that follows
                    // it have finished.
                    mItemActionListener.onItemDeleted();
                }
            }
        });
        View sourcePanel = content.findViewById(R.id.source_panel);
        sourcePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog shows the full keyword without truncation, or the full image whatever
                // mImageShown is set to.
                final View dialogContent = LayoutInflater.from(context).inflate(R.layout.dialog_entry, null);
                final Dialog dialog = new Dialog(context, R.style.Theme_SourcePic);
                final RelativeLayout rlLarge = dialogContent.findViewById(R.id.rl_large);
                final ImageView ivImage = dialogContent.findViewById(R.id.iv_large_image);
                final TextView tvText = dialogContent.findViewById(R.id.tv_large_text);
                if ( entity.mType == History.HISTORY_TEXT_TYPE) {
                    ivImage.setVisibility(View.GONE);
                    tvText.setVisibility(View.VISIBLE);
                    tvText.setText(entity.mKeyword);
                } else {
                    tvText.setVisibility(View.GONE);
                    ivImage.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(Uri.fromFile(new File(entity.mImgUrl)).toString(), ivImage, mOptions);
                }
                dialog.setContentView(dialogContent);
                dialog.show();
                // Tapping anywhere on the enlarged content closes the dialog. Its dismiss listener
                // also closes the popup and clears the flag.
                rlLarge.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mPopupShown = false;
                        pop.dismiss();
                    }
                });
            }
        });
        // Places the popup above the cell. For a cell at x=100 that is 200 wide, with a 150×60
        // drawable and a density of 2: x = 100 − (150 − 200/2) = 50, and y = top − 60 − 10.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        Drawable delDrawable = context.getResources().getDrawable(R.drawable.iv_del_panel);
        int width = delDrawable.getIntrinsicWidth();
        int height = delDrawable.getIntrinsicHeight();
        pop.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - (width-v.getWidth()/2),
                location[1] - height - DensityUtil.dip2px(context, 5.0f) /*offset*/);
        return true;
    }

    
    @Override
    public void onLoadComplete(Loader<List<History>> loader, List<History> data) {
        // Clears the old rows first, so empty data leaves an empty list and a total of 0.
        mListRows.clear();
        mTotalCount = 0;
        // Counts entries consumed, nulls included. After the loop, i is the index of the first
        // entry past the day cut, or data.size() if nothing was cut.
        int i = 0;
        if (Lists.isEmpty(data)) {
            notifyDataSetChanged();
            return;
        }
        mTotalCount = data.size();
        
        ListRowEntry row = null;
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // DAY_OF_YEAR is 1 to 366, so starting at 0 makes the first entry always begin a new day.
        int yearDay = 0;
        int dayCount = 0;
        
        // Only adjacent entries are compared, so the grouping depends on the provider returning
        // each day's entries together. For days A,A,A,A,B: the first A opens a dated row holding
        // three entries, the fourth A opens an undated row because the first is full, and B opens
        // a new dated row.
        for (History entity : data) {
            if (entity == null) {
                i++;
                continue;
            }
            calendar.setTimeInMillis(entity.mTimeline);
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            if (day != yearDay) {
                // if have seven days, break out loop
                if (dayCount >= HISTORY_DAYS_LIMIT) {
                    break;
                }
                dayCount++;
            }
            // A new row is needed on a day change, for the very first entry, or when the current
            // row already holds three entries.
            if (day != yearDay || row == null || row.outOfRowLimits()) {
                row = new ListRowEntry();
                mListRows.add(row);
            }
            if (day != yearDay) {
                row.timeline = entity.mTimeline;
                yearDay = day;
            }
            row.add(entity);
            i++;
        }
        
        // If the data retrived from db more than limits, clear the entities who are out of limits.
        if (i > 0 && i < data.size()) {
            // A pending delete is cancelled and the same task is reused with the new request.
            if (mDeleteHistoryTask != null) {
                mDeleteHistoryTask.cancelLoad();
            } else {
                Context context = mLoader.getContext();
                mDeleteHistoryTask = new DeleteHistoryTask(context);
                mDeleteHistoryTask.registerListener(0, mReloadAfterDelete);
            }
            long timeline = 0;
            // This finds the first non-null entry past the cut; it and every older entry are
            // deleted. If all the remaining entries are null, timeline stays 0 and the task
            // deletes nothing.
            for (int j=i; j<data.size(); j++) {
                if (data.get(j) != null) {
                    timeline = data.get(j).mTimeline;
                    break;
                }
            }
            mDeleteHistoryTask.deleteEntityByTimeline(timeline);
        }
        notifyDataSetChanged();
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        mItemActionListener = listener;
    }

    /**
     * childHolders has one slot per cell layout id in getView, matching SINGLE_ROW_ITEMS_LIMIT.
     */
    static class ViewHolder {
        View dateView;
        TextView dayView;
        TextView monthView;
        final ChildViewHolder[] childHolders = new ChildViewHolder[3];
        
        static class ChildViewHolder {
            View view;
            ImageView imageView;
            TextView textView;
        }
    }
    
    /**
     * One list row. Its timeline is non-zero only when the row starts a new day.
     */
    static class ListRowEntry {
        int count = 0;
        final History[] entities = new History[SINGLE_ROW_ITEMS_LIMIT];
        long timeline;
        
        void add(History entity) {
            // Null entries and entries past the third are ignored.
            if (entity != null && count < SINGLE_ROW_ITEMS_LIMIT) {
                entities[count++] = entity;
            }
        }
        
        boolean outOfRowLimits() {
            return count >=SINGLE_ROW_ITEMS_LIMIT;
        }
    }
    
    /**
     * Reads every row of the history table, with no selection or sort order, into History objects
     * in cursor order.
     */
    static class HistoryLoader extends AsyncTaskLoader<List<History>> {

        public HistoryLoader(Context context) {
            super(context);
            
        }

        @Override
        public List<History> loadInBackground() {
            ContentResolver cr = getContext().getContentResolver();
            Cursor cursor = cr.query(JYContract.Histories.CONTENT_URI, null, null, null, null);
            List<History> list = new ArrayList<History>();
            while(cursor.moveToNext()) {
                History entity = new History(cursor);
                list.add(entity);
            }
            cursor.close();
            return list;
        }
    }
    
    /**
     * Holds a single pending request. Each request method clears the other field, so only one kind
     * of delete runs per load.
     */
    static class DeleteHistoryTask extends AsyncTaskLoader<Boolean> {
        long timeline;
        String path;
        public DeleteHistoryTask(Context context) {
            super(context);
            
        }
        void deleteEntityByTimeline(long timeline) {
            this.timeline = timeline;
            this.path = null;
            forceLoad();
        }
        void deleteEntityByPath(String path) {
            this.path = path;
            this.timeline = 0;
            forceLoad();
        }
        
        @Override
        public Boolean loadInBackground() {
            // A timeline takes precedence: the entry with that timeline and every entry with a
            // smaller or equal one are deleted. Otherwise a non-empty path deletes by image URL.
            if ( timeline != 0) {
                getContext().getContentResolver().delete(JYContract.Histories.CONTENT_URI, 
                        "timeline<=?", new String[]{timeline + ""});
            } else if (!TextUtils.isEmpty(path)) {
                getContext().getContentResolver().delete(JYContract.Histories.CONTENT_URI, 
                        "img_url=?", new String[]{path});
            }
            
            // Returns true whether or not any rows were deleted; the reload listener only checks
            // path.
            return true;
        }
        
    }

}
