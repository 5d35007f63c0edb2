/*
 * Shows the user's search history as a list of dated rows, each holding up to three text or image
 * entries, and lets the user reopen, inspect or delete them. On every resume, forceLoad starts a
 * HistoryLoadTask. It reads all history records from the content provider, newest first, and
 * groups them by calendar day into ListRowEntry rows in mListRows, which HistoryRowAdapter then
 * draws. When more than seven distinct days are present, a HistoryDeleteTask removes the records
 * whose timeline equals the first record past the limit, and its onSuccess starts another load.
 * Touch and long-press handlers on each cell either open a result screen or show a delete/source
 * popup; the mPopupShown flag keeps the two from firing together.
 */
package com.jalrevex.math.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.History;
import com.jalrevex.math.util.DensityUtil;
import com.jalrevex.math.widget.ContentView;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.MessageBox;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Lists;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class HistoryFragment extends BaseFragment {
    public static final String TAG = "HistoryFragment";

    // Limit the total days
    public static final int HISTORY_DAYS_LIMIT = 7;
    // Limit the history items in a single row
    public static final int SINGLE_ROW_ITEMS_LIMIT = 3;

    private HistoryRowAdapter mAdapter;
    private ContentView mContentView;
    private DisplayImageOptions mOptions;

    /**
     * At most one load task is tracked; forceLoad cancels the previous one before starting
     * another.
     */
    private HistoryLoadTask mLoadTask;
    /**
     * Shared by manual clears, long-press deletes and automatic pruning; each new delete cancels
     * whichever one is still running.
     */
    private HistoryDeleteTask mDeleteTask;

    /**
     * Rebuilt from scratch by HistoryLoadTask.onSuccess and read by the adapter; both run on the
     * UI thread, so the list never changes while getView reads it.
     */
    private final List<ListRowEntry> mListRows = Lists.newArrayList();

    // Whether the list divider height has already been applied
    private boolean mHasSetListDivider = false;

    // Whether the delete popup (or its source dialog) is showing
    private boolean mPopupShown = false;

    /**
     * Indexed directly by Calendar.MONTH (0 for January to 11 for December), so the array must
     * hold at least twelve entries.
     */
    private String[] mMonths;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentView = findView(R.id.content_container);

        ListView listView = findView(R.id.content);
        mAdapter = new HistoryRowAdapter();
        listView.setAdapter(mAdapter);

        // Set Headview listener
        HeaderSearchView headerView = findView(R.id.header);
        // The left header button just goes back; the right one asks for confirmation before
        // clearing every history record.
        headerView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView view, boolean isEdit) {
                getActivity().onBackPressed();
            }

            @Override
            public void onRightViewClick(TextView view, boolean isEdit) {
                MessageBox dialog = new MessageBox(getActivityContext(),
                        MessageBox.ButtonStyle.OK_CANCEL,
                        getString(R.string.tips),
                        getString(R.string.sure_clear_history),
                        new MessageBox.OnButtonClickListener() {
                            @Override
                            public void positiveClicked() {
                                // Cancelling first keeps only one delete task tracked in
                                // mDeleteTask.
                                if (mDeleteTask != null) {
                                    mDeleteTask.cancel(true);
                                }

                                mDeleteTask = new HistoryDeleteTask();
                                // No arguments reach doInBackground as null or empty params, which
                                // it treats as a request to delete every row.
                                mDeleteTask.executeParallel();
                            }

                            @Override
                            public void negativeClicked() {

                            }
                        });
                dialog.setPositive(R.string.delete);
                dialog.setNegative(R.string.remain);
                dialog.show();
            }
        });

        // Initialize options for universalImageLoader
        mOptions = new DisplayImageOptions.Builder()
                .cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(
                        Bitmap.Config.RGB_565)
                .build();

        mMonths = getResources().getStringArray(R.array.chinese_months);
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();
        // Reloading on each resume keeps the list current with searches or deletions made while
        // this fragment was hidden.
        forceLoad();
    }

    /**
     * Also called from HistoryDeleteTask.onSuccess, so every delete is followed by a fresh load.
     */
    public void forceLoad() {
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
        }

        mLoadTask = new HistoryLoadTask();
        mLoadTask.executeParallel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a pending load and drops the reference; the delete task is left as it is.
        if (mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }
    }

    /**
     * The column represents a row, and it has Date and other info
     */
    static class ListRowEntry {
        /**
         * Set only on the first row of each day, from that day's newest record; later rows of the
         * same day keep 0, which makes getView hide their date panel.
         */
        long timeline;

        /**
         * Next free slot in entities, so it also equals the number of filled slots (0 to 3).
         */
        int count = 0; // used as index and size

        final History[] entities = new History[SINGLE_ROW_ITEMS_LIMIT];

        /**
         * Null entities and anything beyond the third are silently ignored, so count never exceeds
         * SINGLE_ROW_ITEMS_LIMIT.
         */
        void add(History entity) {
            if (entity == null || count >= SINGLE_ROW_ITEMS_LIMIT) {
                return;
            }

            entities[count++] = entity;
        }

        /**
         * Checked by the grouping loop in HistoryLoadTask to decide when a day needs another row.
         */
        boolean outOfRowLimits() {
            return count >= SINGLE_ROW_ITEMS_LIMIT;
        }
    }

    /**
     * Caches a row's views on the row itself so recycled rows skip findViewById; cvh holds one
     * holder per item slot.
     */
    static class ViewHolder {
        View dateView;
        TextView dayView;
        TextView monthView;

        final ChildViewHolder[] cvh = new ChildViewHolder[SINGLE_ROW_ITEMS_LIMIT];
    }

    static class ChildViewHolder {
        View view;
        ImageView imageView;
        TextView textView;
    }

    /**
     * Text entries with subject 99 open CompositionActivity and other text entries open
     * ResultActivity; image entries always open ResultActivity with OCR extras and both image
     * paths. CLEAR_TOP removes any activities above an existing instance of the target.
     */
    protected void onItemSelected(History entity) {
        if (History.HISTORY_TEXT_TYPE == entity.mType) {
            Intent intent;
            if (entity.mSubject == 99) {
                // Here is the composition search result
                intent = new Intent(getActivityContext(), CompositionActivity.class);
            } else {
                // Here is the text search result
                intent = new Intent(getActivityContext(), ResultActivity.class);
            }

            intent.putExtra("subjectID", entity.mSubject);
            intent.putExtra("search_key", entity.mKeyword);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_SEND);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
        } else {
            Intent intent = new Intent(getActivityContext(), ResultActivity.class);
            intent.putExtra("subjectID", entity.mSubject);
            intent.putExtra("search_key", entity.mKeyword);
            intent.putExtra("ocr_result", true);
            intent.putExtra("search_data_type", 3);
            intent.putExtra("args-image-path", entity.mImgUrl);
            intent.putExtra("args-raw-image-path", entity.mImgRawUrl);
            intent.putExtra("isHistory", true);
            intent.setAction(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("language", entity.mLanguage);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right,
                    R.anim.slide_out_left);
        }
    }

    /**
     * Yields one list item per ListRowEntry and also serves as the touch and long-click listener
     * for every item cell, using the History stored as the cell's tag.
     */
    class HistoryRowAdapter extends BaseAdapter implements View.OnTouchListener,
            View.OnLongClickListener {
        @Override
        public int getCount() {
            return mListRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mListRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; stable ids are not used.
            return position;
        }

        /**
         * Sizes come from the parent's width on a 480-unit grid: 98 for the date panel, 8 per
         * divider and 118 for each square cell, 468 units in all. For a 1080 px list that is 220,
         * 18 and 265 px, because integer division truncates 220.5, 18 and 265.5.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder h;

            Context context = parent.getContext();
            int width;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.home_history_row, parent, false);

                h = new ViewHolder();

                h.dateView = convertView.findViewById(R.id.timeline);
                h.dayView = convertView.findViewById(R.id.tv_day);
                h.monthView = convertView.findViewById(R.id.tv_month);

                // Width is read only when a row is inflated, so recycled rows keep the sizes from
                // their first layout.
                width = parent.getWidth();

                // Date panel
                ViewGroup.LayoutParams params = h.dateView.getLayoutParams();
                params.width = width * 98 / 480;
                h.dateView.setLayoutParams(params);

                // The two horizontal divider
                int[] dividers = {R.id.first_horizontal_divider, R.id.second_horizontal_divider};
                int divWidth = width * 8 / 480;
                // The list's vertical divider height is set once and reuses the horizontal divider
                // width, so the gaps between rows match the gaps between cells.
                if (!mHasSetListDivider) {
                    ((ListView) parent).setDividerHeight(divWidth);
                    mHasSetListDivider = true;
                }

                for (int id : dividers) {
                    View divider = convertView.findViewById(id);
                    params = divider.getLayoutParams();
                    params.width = divWidth;
                    divider.setLayoutParams(params);
                }

                // The three items
                int[] subViews = {R.id.first_item, R.id.second_item, R.id.third_item};
                for (int i = 0; i < subViews.length; ++i) {
                    View view = convertView.findViewById(subViews[i]);
                    params = view.getLayoutParams();
                    params.width = params.height = width * 118 / 480;
                    view.setLayoutParams(params);

                    h.cvh[i] = new ChildViewHolder();
                    h.cvh[i].view = view;
                    h.cvh[i].imageView = view.findViewById(R.id.iv_content);
                    h.cvh[i].textView = view.findViewById(R.id.tv_content);

                    // Every cell of every row shares this adapter as its listener; the History to
                    // act on comes from the cell's tag.
                    h.cvh[i].view.setOnTouchListener(this);
                    h.cvh[i].view.setOnLongClickListener(this);
                }

                convertView.setTag(h);
            } else {
                h = (ViewHolder) convertView.getTag();
            }

            ListRowEntry entry = (ListRowEntry) getItem(position);
            // A zero timeline marks a continuation row of the same day; INVISIBLE rather than GONE
            // keeps the panel's space so cells stay aligned with the rows above.
            if (entry.timeline > 0) {
                Calendar c = Calendar.getInstance(Locale.CHINA);
                c.setTimeInMillis(entry.timeline);

                int day = c.get(Calendar.DATE);
                // Day of month is zero-padded to two digits, so 5 shows as "05".
                h.dayView.setText(String.format("%02d", day));

                int month = c.get(Calendar.MONTH);
                // MONTH is zero-based, so March (2) reads mMonths[2].
                h.monthView.setText(mMonths[month]);

                h.dateView.setVisibility(View.VISIBLE);
            } else {
                h.dateView.setVisibility(View.INVISIBLE);
            }

            // Empty slots are hidden with INVISIBLE so a row with one or two entries keeps its
            // cells in the same columns.
            for (int i = 0; i < SINGLE_ROW_ITEMS_LIMIT; ++i) {
                if (i < entry.count) {
                    setItemView(h.cvh[i], entry.entities[i]);
                    h.cvh[i].view.setVisibility(View.VISIBLE);
                } else {
                    h.cvh[i].view.setVisibility(View.INVISIBLE);
                }
            }

            return convertView;
        }

        /**
         * Stores the History as the cell's tag for onTouch and onLongClick. Text entries show the
         * keyword cut to 15 characters plus "...", so a 20-character keyword shows its first 15;
         * image entries show only the picture.
         */
        private void setItemView(ChildViewHolder h, History entity) {
            h.view.setTag(entity);

            if (History.HISTORY_TEXT_TYPE == entity.mType) {
                String keyword = entity.mKeyword;
                if (keyword != null && keyword.length() > 15) {
                    keyword = keyword.substring(0, 15) + "...";
                }

                h.textView.setText(keyword);
                h.textView.setVisibility(View.VISIBLE);
                h.imageView.setVisibility(View.GONE);
            } else {
                try {
                    // Prefer the local image file, fall back to the raw image url
                    File file = new File(entity.mImgUrl);
                    String path;
                    if (file.exists()) {
                        path = Uri.fromFile(file).toString();
                    } else {
                        path = entity.mImgRawUrl;
                    }

                    ImageLoader.getInstance().displayImage(path, h.imageView, mOptions);
                } catch (Throwable t) {
                    // keep silence
                }

                h.textView.setVisibility(View.GONE);
                h.imageView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Dims the cell while pressed. ACTION_UP falls through to ACTION_CANCEL with no break, so
         * the alpha is restored after a selection too. Returning false lets the view's own touch
         * handling run, and that handling is what detects the long press.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    break;

                case MotionEvent.ACTION_UP:
                    // onLongClick sets mPopupShown before the finger lifts, so the release that
                    // ends a long press doesn't also open the item.
                    if (!mPopupShown) {
                        if (view.getTag() != null) {
                            History entity = (History) view.getTag();
                            onItemSelected(entity);
                        }
                    }

                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1.0f);

                default:
                    break;
            }

            return false;
        }

        /**
         * Shows a delete/source popup above the pressed cell. Returning true consumes the long
         * click; cells without a tag are ignored.
         */
        @Override
        public boolean onLongClick(View view) {
            if (view.getTag() == null) {
                return false;
            }

            // Show Popup Window
            mPopupShown = true;
            final History history = (History) view.getTag();

            final Context context = view.getContext();
            View content = View.inflate(context, R.layout.popup_delete, null);
            // Focusable and outside-touchable with a background set, so tapping outside closes the
            // popup, and its dismiss listener then clears mPopupShown.
            final PopupWindow pop = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            pop.setTouchable(true);
            pop.setOutsideTouchable(true);
            pop.setBackgroundDrawable(new BitmapDrawable());
            pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mPopupShown = false;
                }
            });

            View delPanel = content.findViewById(R.id.del_panel);
            delPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDeleteTask != null) {
                        mDeleteTask.cancel(true);
                    }

                    mDeleteTask = new HistoryDeleteTask();
                    // Text entries, which have no image url, are deleted by keyword and image
                    // entries by img_url; the null first argument makes doInBackground skip the
                    // timeline criterion. All records sharing that keyword or url go at once.
                    if (TextUtils.isEmpty(history.mImgUrl)) {
                        mDeleteTask.executeParallel(null, null, history.mKeyword);
                    } else {
                        mDeleteTask.executeParallel(null, history.mImgUrl, null);
                    }
                    pop.dismiss();
                }
            });

            View sourcePanel = content.findViewById(R.id.source_panel);
            sourcePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens a dialog showing the full keyword, or the image decoded from the local
                    // mImgUrl (decodeFile returns null if it can't read the file, leaving the view
                    // empty). Tapping the dialog closes it, and closing it also clears mPopupShown
                    // and closes the popup.
                    View dialogView = View.inflate(context, R.layout.dialog_entry, null);
                    final Dialog diag = new Dialog(context, R.style.Theme_SourcePic);

                    RelativeLayout rl = dialogView.findViewById(R.id.rl_large);
                    ImageView ivLarge = dialogView.findViewById(R.id.iv_large_image);
                    TextView textView = dialogView.findViewById(R.id.tv_large_text);

                    if (history.mType == History.HISTORY_TEXT_TYPE) {
                        ivLarge.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(history.mKeyword);
                    } else {
                        textView.setVisibility(View.GONE);
                        ivLarge.setVisibility(View.VISIBLE);
                        Bitmap bitmap = BitmapFactory.decodeFile(history.mImgUrl);
                        ivLarge.setImageBitmap(bitmap);
                    }

                    diag.setContentView(dialogView);
                    diag.show();

                    rl.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            diag.dismiss();
                        }
                    });

                    diag.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mPopupShown = false;
                            pop.dismiss();
                        }
                    });
                }
            });

            // The popup takes the size of the iv_del_panel drawable, so its right edge sits at the
            // cell's horizontal centre and its bottom 5 dp above the cell. Example: cell at (100,
            // 400), 200 px wide, drawable 150x80, 5 dp = 10 px, gives x = 100 - (150 - 100) = 50
            // and y = 400 - 80 - 10 = 310.
            int[] location = new int[2];
            view.getLocationOnScreen(location);

            Drawable drawable = context.getResources().getDrawable(R.drawable.iv_del_panel);
            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();

            pop.showAtLocation(view, Gravity.NO_GRAVITY,
                    location[0] - (drawableWidth - view.getWidth() / 2),
                    location[1] - drawableHeight - DensityUtil.dip2px(context, 5.0f));

            return true;
        }
    }

    /**
     * Params are read as (timeline, imgUrl, keyword). Null or empty params delete every row, and a
     * null slot skips that criterion.
     */
    class HistoryDeleteTask extends TrackAsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            JalrevexApplication app = JalrevexApplication.getInstance();
            Context context = app.getApplicationContext();

            boolean isSuccess;
            if (params == null || params.length == 0) {
                isSuccess = context.getContentResolver().delete(JYContract.Histories.CONTENT_URI, null, null) > 0;
            } else {
                Object timeline = params[0];
                // The timeline is turned into a decimal string for the selection argument; a null
                // timeline leaves the result false until a later criterion runs.
                isSuccess = timeline != null && context.getContentResolver()
                        .delete(JYContract.Histories.CONTENT_URI, "timeline=?",
                                new String[]{String.valueOf(timeline)}) > 0;

                // Each later criterion overrides the previous result
                Object pathname = params.length > 1 ? params[1] : null;
                // Only the last criterion that runs decides the result: for (null, url, null) the
                // timeline check gives false, then the img_url delete sets the final value.
                if (pathname != null) {
                    isSuccess = context.getContentResolver()
                            .delete(JYContract.Histories.CONTENT_URI, "img_url=?",
                                    new String[]{String.valueOf(pathname)}) > 0;
                }

                Object keyword = params.length > 2 ? params[2] : null;
                if (keyword != null) {
                    isSuccess = context.getContentResolver()
                            .delete(JYContract.Histories.CONTENT_URI, "keyword=?",
                                    new String[]{String.valueOf(keyword)}) > 0;
                }
            }

            return isSuccess;
        }

        /**
         * Reloading after a delete redraws the list and lets pruning continue if days remain over
         * the limit.
         */
        @Override
        protected void onSuccess(Boolean result) {
            super.onSuccess(result);
            forceLoad();
        }
    }

    /**
     * Reads every history row ordered by _id DESC, so the newest inserted record comes first; the
     * grouping in onSuccess depends on that order.
     */
    class HistoryLoadTask extends TrackAsyncTask<Void, Void, List<History>> {
        @Override
        protected List<History> doInBackground(Void... params) {
            Context context = getActivityContext();
            Cursor cursor = context.getContentResolver().query(JYContract.Histories.CONTENT_URI, null, null, null,
                    "_id DESC");

            List<History> historyList = Lists.newArrayList();

            // A null cursor gives a null result, which onSuccess treats the same as an empty list.
            if (cursor == null) {
                return null;
            }

            while (cursor.moveToNext()) {
                historyList.add(new History(cursor));
            }

            cursor.close();

            return historyList;
        }

        @Override
        protected void onSuccess(List<History> historyList) {
            // Old rows are dropped first, so an empty result clears the list before the empty view
            // appears.
            mListRows.clear();

            if (Lists.isEmpty(historyList)) {
                mAdapter.notifyDataSetChanged();
                mContentView.showEmptyView();
                return;
            }

            // Groups consecutive records by DAY_OF_YEAR. prevDay starts at 0, which no real day
            // has, so the first record always opens a dated row. Example: four records on day A
            // then one on day B give rows [A: 3 entries, dated], [A: 1 entry, undated], [B: 1
            // entry, dated].
            int totalDays = 0;
            Calendar c = Calendar.getInstance(Locale.CHINA);

            // stopIndex ends as the index where the iteration stopped
            int day, prevDay = 0, stopIndex = 0;
            ListRowEntry rowEntry = null;
            for (History history : historyList) {
                // Null records still advance stopIndex so it stays a valid index into historyList.
                if (history == null) {
                    ++stopIndex;
                    continue;
                }

                c.setTimeInMillis(history.mTimeline);
                day = c.get(Calendar.DAY_OF_YEAR);

                if (day != prevDay) {
                    // Reaching the eighth distinct day breaks the loop with stopIndex on that
                    // day's first record, so only the seven newest days are shown.
                    if (totalDays < HISTORY_DAYS_LIMIT) {
                        ++totalDays;
                    } else {
                        // Stop once the day limit is reached
                        break;
                    }

                }

                // Recalculate the top entry when encountering new day or row size reaches limits.
                if (day != prevDay || rowEntry == null || rowEntry.outOfRowLimits()) {
                    rowEntry = new ListRowEntry();
                    mListRows.add(rowEntry);
                }

                if (day != prevDay) {
                    rowEntry.timeline = history.mTimeline;
                    prevDay = day;
                }

                rowEntry.add(history);
                ++stopIndex;
            }

            // Delete the records starting at the first one beyond the day limit
            if (stopIndex > 0 && stopIndex < historyList.size()) {
                long timeline = 0;
                for (int i = stopIndex; i < historyList.size(); ++i) {
                    if (historyList.get(i) != null) {
                        timeline = historyList.get(i).mTimeline;
                        break;
                    }
                }

                if (mDeleteTask != null) {
                    mDeleteTask.cancel(true);
                }

                mDeleteTask = new HistoryDeleteTask();
                mDeleteTask.executeParallel(timeline);
            }

            // Notified only after mListRows is fully rebuilt, so the adapter never sees a
            // half-built list.
            mAdapter.notifyDataSetChanged();
            mContentView.showContentView();
        }
    }
}
