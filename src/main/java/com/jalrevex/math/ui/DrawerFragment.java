/*
 * Builds the navigation drawer: a profile header row followed by message, share, feedback and
 * settings rows, where each of those four rows can show a "new" badge. onAttach fills the row
 * table and registers a content observer on the users URI. Each change notification cancels any
 * running LoadUserInfoTask and starts a new one. The task's result replaces mUser and refreshes
 * the adapter, so the header shows either a login prompt or the nickname and avatar. The host
 * activity must implement Callback, and setUp must run before the drawer can be toggled or close
 * on back press; onDetach unregisters the observer and cancels the task.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.ShareModel;
import com.jalrevex.math.module.User;
import com.jalrevex.math.util.leancloud.FeedbackAgent;
import com.jalrevex.math.widget.JYToast;
import com.jalrevex.math.widget.ShareBox;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Strings;

/**
 * Acts as both the list's click listener and the drawer's open/close listener, so setUp registers
 * this instance with the DrawerLayout.
 */
public class DrawerFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, DrawerLayout.DrawerListener {

    /**
     * Two row layouts exist: the profile header at position 0 and the ordinary icon-and-text rows.
     */
    private static final int DRAWER_VIEW_TYPE_COUNT = 2;

    private static final int VIEW_TYPE_NORMAL = 0;

    private static final int VIEW_TYPE_PROFILE = 1;

    /**
     * These indices are both adapter positions and slots in mItems; the profile slot in mItems
     * stays null because getItem returns mUser for position 0 instead.
     */
    public static final int PROFILE_ITEM_INDEX = 0;

    public static final int NOTIFICATION_ITEM_INDEX = 1;

    public static final int SHARE_ITEM_INDEX = 2;

    public static final int FEEDBACK_ITEM_INDEX = 3;

    public static final int SETTINGS_ITEM_INDEX = 4;

    /**
     * Sets the length of mItems and so the adapter's row count; it must stay one more than the
     * highest index above.
     */
    public static final int DRAWER_ITEM_COUNT = 5;

    public static final String TAG = "DrawerFragment";

    private DrawerAdapter mAdapter;

    private ListView mListView;

    private DrawerLayout mDrawerLayout;

    private View mDrawerContainer;

    private ViewItem[] mItems;

    private User mUser;

    /**
     * Kept so that a newer change notification or onDetach can cancel the load that is still
     * running.
     */
    private LoadUserInfoTask mLoadUserInfoTask;

    private UserContentObserver mUserContentObserver;

    /**
     * Implemented by the host activity, which receives the combined badge state of the three
     * badge-capable rows.
     */
    public interface Callback {

        void setHasNewTips(boolean set);
    }

    private Callback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails early, because every badge setter later calls mCallback without a null check.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException(
                    "The activity that contains this fragment should implements DrawerFragment#Callback");
        }
        mCallback = (Callback) activity;
        // All four ordinary rows start with no badge; the callers turn badges on later through the
        // setters.
        mItems = new ViewItem[DRAWER_ITEM_COUNT];
        mItems[NOTIFICATION_ITEM_INDEX] = new ViewItem(R.string.setting_math_report, R.drawable.ic_message, false);
        mItems[SHARE_ITEM_INDEX] = new ViewItem(R.string.setting_share_app, R.drawable.ic_share, false);
        mItems[FEEDBACK_ITEM_INDEX] = new ViewItem(R.string.setting_feedback, R.drawable.ic_feedback, false);
        mItems[SETTINGS_ITEM_INDEX] = new ViewItem(R.string.setting_settings, R.drawable.ic_aboutus, false);

        mUserContentObserver = new UserContentObserver();
        try {
            // Passing true for notifyForDescendants means a change to any child URI, such as the
            // users/0 row that is queried later, also triggers a reload.
            getActivityContext().getContentResolver()
                    .registerContentObserver(JYContract.Users.CONTENT_URI, true, mUserContentObserver);
            // Calling onChange directly starts the first load now, rather than waiting for the
            // first change notification.
            mUserContentObserver.onChange(true);
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_drawer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = findView(R.id.list);
        mAdapter = new DrawerAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Stores the drawer layout and the container view that fragmentId finds in the activity, then
     * starts with the drawer closed. onTitleViewClick and onFragmentBackPressed use both of these
     * fields, so this must be called before either of them.
     */
    public void setUp(int fragmentId, final DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
        mDrawerContainer = getActivity().findViewById(fragmentId);
        mDrawerLayout.setDrawerListener(this);
        mDrawerLayout.setDrawerShadow(R.drawable.transparent, Gravity.START);
        mDrawerLayout.closeDrawer(mDrawerContainer);

    }

    /**
     * Toggles the drawer: it closes the drawer if open and opens it otherwise.
     */
    public void onTitleViewClick() {
        if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
            mDrawerLayout.closeDrawer(mDrawerContainer);
        } else {
            mDrawerLayout.openDrawer(mDrawerContainer);
        }
    }

    @Override
    public void onDrawerOpened(View view) {
        // Records an analytics event each time the drawer finishes opening; onDrawerClosed records
        // the matching close event.
        MobclickAgent.onEvent(getActivityContext(), "swipable",
                getString(R.string.menu_opened));
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        MobclickAgent.onEvent(getActivityContext(), "swipable",
                getString(R.string.menu_closed));
    }

    /**
     * Required by DrawerListener; sliding and state changes need no handling here.
     */
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Undoes what onAttach set up, so that a later change notification can neither start a load
     * nor touch a detached fragment. Setting both fields to null keeps a second call from
     * repeating the work.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (mUserContentObserver != null) {
            getActivityContext().getContentResolver().unregisterContentObserver(mUserContentObserver);
            mUserContentObserver = null;
        }
        if (mLoadUserInfoTask != null) {
            mLoadUserInfoTask.cancel(true);
            mLoadUserInfoTask = null;
        }
    }

    /**
     * Returns null until the first load finishes, and also when the user table has no row.
     */
    public User getUser() {
        return mUser;
    }

    /**
     * The adapter is refreshed only when the flag actually changes, but the combined tip state is
     * reported to the callback on every call.
     */
    public void setHasNotification(boolean hasNew) {
        if (mItems[NOTIFICATION_ITEM_INDEX].hasNew != hasNew) {
            mItems[NOTIFICATION_ITEM_INDEX].hasNew = hasNew;
            mAdapter.notifyDataSetChanged();
        }
        showOrHideTips();
    }

    public void setHasNewSettings(boolean hasNew) {
        if (mItems[SETTINGS_ITEM_INDEX].hasNew != hasNew) {
            mItems[SETTINGS_ITEM_INDEX].hasNew = hasNew;
            mAdapter.notifyDataSetChanged();
        }
        showOrHideTips();
    }

    public void setHasNewFeedback(boolean hasNew) {
        if (mItems[FEEDBACK_ITEM_INDEX].hasNew != hasNew) {
            mItems[FEEDBACK_ITEM_INDEX].hasNew = hasNew;
            mAdapter.notifyDataSetChanged();
        }
        showOrHideTips();
    }

    /**
     * Reports the OR of the three badge flags; for example, notification false, settings false and
     * feedback true gives setHasNewTips(true).
     */
    private void showOrHideTips() {
        if (mItems[NOTIFICATION_ITEM_INDEX].hasNew
                || mItems[SETTINGS_ITEM_INDEX].hasNew
                || mItems[FEEDBACK_ITEM_INDEX].hasNew) {
            mCallback.setHasNewTips(true);
        } else {
            mCallback.setHasNewTips(false);
        }
    }

    /**
     * Each case records its own daily report event and usually an analytics event, then opens its
     * screen. itemName keeps the default text for any position not handled by a case, and the
     * final menu_click event is logged for every click.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String itemName = "未知";
        switch (position) {
            case PROFILE_ITEM_INDEX: {
                itemName = getString(R.string.personal_center_header_icon);
                // The same header click counts as a profile click when a user has been loaded, and
                // as a login click when mUser is null. mUser, which may be null, is passed on to
                // ProfileActivity.
                if (mUser != null) {
                    DailyReporter.getInstance().getDrawerReport().onProfileClick();
                } else {
                    DailyReporter.getInstance().getDrawerReport().onLoginClick();
                }
                Intent intent = new Intent(getActivityContext(), ProfileActivity.class)
                        .putExtra("args-user-info", mUser)
                        .setAction(Intent.ACTION_SEND);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }
            case NOTIFICATION_ITEM_INDEX: {
                itemName = getString(R.string.setting_math_report);
                DailyReporter.getInstance().getDrawerReport().onMessageClick();
                MobclickAgent.onEvent(getActivityContext(), "sidebar_button_all", "消息");
                // Clears the message badge before the report screen opens, which also updates the
                // host's tip state through showOrHideTips.
                setHasNotification(false);
                startActivity(new Intent(getActivityContext(), MathReportActivity.class).setAction(Intent.ACTION_SEND));
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }
            case SHARE_ITEM_INDEX: {
                itemName = getString(R.string.setting_share_app);
                DailyReporter.getInstance().getDrawerReport().onShareClick();
                SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int code, SocializeEntity socializeEntity) {
                        // Code 200 shows a success toast. Any other code shows the cancel text,
                        // and code -101 also appends the no-permission text to it.
                        if (code == 200) {
                            JYToast.makeText(getActivityContext(), R.string.share_success, Toast.LENGTH_SHORT).show();
                        } else {
                            String error = "";
                            if (code == -101) {
                                error = getResources().getString(R.string.share_no_permission);
                            }
                            JYToast.makeText(getActivityContext(), getResources().getString(R.string.share_cancel) + error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                MobclickAgent.onEvent(getActivityContext(), "sidebar_button_all", "分享");
                // The model and the post listener are set on the box before show, so the chosen
                // platform receives this content and the result reaches the toast logic above.
                ShareBox box = new ShareBox(getActivity());
                ShareModel shareModel = new ShareModel();
                shareModel.setImageUrl("http://share-images.example/img/partner/partner_share.png");
                shareModel.setText(getString(R.string.share_app_text));
                shareModel.setTitle(getString(R.string.share_app_title));
                shareModel.setShareName("分享App");
                shareModel
                        .setUrl("http://www.app-share.example/html/share.html?from=android");
                box.setShareModel(shareModel);
                box.setSnsPostListener(mSnsPostListener);
                box.show();
                break;
            }
            case FEEDBACK_ITEM_INDEX: {
                itemName = getString(R.string.setting_feedback);
                DailyReporter.getInstance().getDrawerReport().onFeedbackClick();
                MobclickAgent.onEvent(getActivityContext(), "sidebar_button_all", "反馈");
                FeedbackAgent agent = new FeedbackAgent(getActivityContext());
                agent.startDefaultThreadActivity();
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }
            case SETTINGS_ITEM_INDEX: {
                itemName = getString(R.string.setting_settings);
                DailyReporter.getInstance().getDrawerReport().onSettingsClick();
                MobclickAgent.onEvent(getActivityContext(), "sidebar_button_all", "设置");
                startActivity(new Intent(getActivityContext(), SettingsActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }
        }
        MobclickAgent.onEvent(getActivityContext(), "menu_click", itemName);
    }

    /**
     * The back press is consumed only when it closes an open drawer; otherwise false lets normal
     * back handling continue.
     */
    @Override
    public boolean onFragmentBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
            mDrawerLayout.closeDrawer(mDrawerContainer);
            return true;
        }
        return false;
    }

    /**
     * Serves the fixed-length mItems list, with a special case for position 0 that is backed by
     * mUser.
     */
    class DrawerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            // Position 0 yields the User, which may be null, and every other position yields its
            // ViewItem; getView casts the result according to this split.
            if (position == 0) {
                return mUser;
            }
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Stable ids are valid here because each id is the position and the rows never move.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_TYPE_PROFILE;
            }
            return VIEW_TYPE_NORMAL;
        }

        @Override
        public int getViewTypeCount() {
            return DRAWER_VIEW_TYPE_COUNT;
        }

        /**
         * The profile row goes to getProfileView. Because getViewTypeCount reports two types, the
         * list only offers a recycled view of the same type, so the tag cast to ViewHolder
         * matches.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Context context = parent.getContext();
            final int viewType = getItemViewType(position);
            if (viewType == VIEW_TYPE_PROFILE) {
                return getProfileView(context, position, convertView, parent);
            }

            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
                holder = new ViewHolder();
                holder.infoView = convertView.findViewById(R.id.item_text);
                holder.newLabel = convertView.findViewById(R.id.item_new);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ViewItem viewItem = (ViewItem) getItem(position);

            // The row's icon is drawn as the text view's left compound drawable, so no separate
            // ImageView is needed.
            holder.infoView.setCompoundDrawablesWithIntrinsicBounds(viewItem.icon, 0, 0, 0);
            holder.infoView.setText(viewItem.text);
            // The badge visibility is set in both branches because a recycled row may still be
            // showing the previous row's badge.
            if (!viewItem.hasNew) {
                holder.newLabel.setVisibility(View.GONE);
            } else {
                holder.newLabel.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Inflates or reuses the header view and fills it from the User at this position, choosing
         * between a login prompt, a gender default avatar and a loaded avatar.
         */
        private View getProfileView(Context context, int position, View convertView, ViewGroup parent) {
            ProfileViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.drawer_header, parent, false);

                holder = new ProfileViewHolder();
                holder.userNameView = convertView.findViewById(R.id.user_name);
                holder.avatarView = convertView.findViewById(R.id.avatar);

                convertView.setTag(holder);
            } else {
                holder = (ProfileViewHolder) convertView.getTag();
            }
            final User ui = (User) getItem(position);
            // No user loaded gives the generic avatar and the "click to login" text.
            if (ui == null) {
                holder.avatarView.setImageResource(R.drawable.avatar);
                holder.userNameView.setText(R.string.click_login);
            } else {
                holder.userNameView.setText(ui.mNickName);
                // When the avatar string is empty, the picture comes from the gender; when it is
                // present, the image loader fetches it.
                if (Strings.isNull(ui.mAvatar)) {
                    // 默认头像
                    if (ui.unknownGender()) {
                        holder.avatarView.setImageResource(R.drawable.avatar);
                    } else if (ui.isFemale()) {
                        holder.avatarView.setImageResource(R.drawable.female_avatar);
                    } else if (ui.isMale()) {
                        holder.avatarView.setImageResource(R.drawable.male_avatar);
                    }
                } else {
                    // RGB_565 with in-sample scaling keeps the decoded avatar bitmap small.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cloneFrom(DisplayImageOptions.createSimple())
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .build();
                    // The stored avatar string is URI-decoded before the image loader receives it.
                    ImageLoader.getInstance().displayImage(Uri.decode(ui.mAvatar), holder.avatarView, options);
                }
            }
            return convertView;
        }
    }

    /**
     * One drawer row: the text and icon fields hold resource ids, and hasNew is the mutable badge
     * flag that the setters change.
     */
    static class ViewItem {

        final int text;

        final int icon;

        boolean hasNew;

        ViewItem(int text, int icon, boolean hasNew) {
            this.text = text;
            this.icon = icon;
            this.hasNew = hasNew;
        }
    }

    /**
     * Caches the text and badge views of an ordinary row, so a recycled view skips findViewById.
     */
    static class ViewHolder {

        TextView infoView;

        TextView newLabel;
    }

    static class ProfileViewHolder {

        TextView userNameView;

        ImageView avatarView;
    }

    /**
     * Created with no Handler, so onChange runs on the thread that delivers the notification
     * rather than being posted to the main thread.
     */
    class UserContentObserver extends ContentObserver {

        public UserContentObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Cancelling the previous task leaves only the latest query meant to deliver a user.
            if (mLoadUserInfoTask != null) {
                mLoadUserInfoTask.cancel(true);
            }
            mLoadUserInfoTask = new LoadUserInfoTask();
            mLoadUserInfoTask.executeParallel();
        }
    }

    class LoadUserInfoTask extends TrackAsyncTask<Void, Void, User> {

        @Override
        protected User doInBackground(Void... params) {
            User userInfo = null;
            Cursor cursor = getActivityContext().getContentResolver().query(
                    Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"),
                    User.queryProjections(),
                    null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    userInfo = new User(cursor);
                }
                cursor.close();
            }
            return userInfo;
        }

        @Override
        protected void onSuccess(User userInfo) {
            super.onSuccess(userInfo);
            mUser = userInfo;

            mAdapter.notifyDataSetChanged();
        }
    }
}
