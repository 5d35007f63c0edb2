/*
 * Builds the home screen, with a grid of entry buttons and an auto-scrolling banner pager. When
 * the view is created, the banner area is sized, the buttons are wired to one click handler, a
 * guide overlay is shown on first launch and a banner request is sent. Banners start as a single
 * placeholder. They are replaced by the server's list, or by lists read from Umeng online config,
 * through BannerAdapter.setBanners. The host activity must implement Callback. The fragment relies
 * on it for login state, the current user, the new-tips flag and title clicks. It also routes
 * activity results back to its child banner fragments by packing each child's index into the
 * request code.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.module.Banner;
import com.jalrevex.math.module.User;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.request.ResponseCode;
import com.jalrevex.math.webjs.jsbridge.WebActivity;
import com.jalrevex.math.widget.AutoScrollViewPager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;
import com.umeng.onlineconfig.UmengOnlineConfigureListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Lists;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements View.OnClickListener, BannerFragment.Callback {

    public static final String TAG = "HomeFragment";
    /**
     * Four seconds, used both as the pager's auto-scroll interval and as the delay passed when
     * auto-scroll is restarted after banners change.
     */
    public static final int AUTO_SCROLL_DELAYED_MS = 4 * 1000;

    /**
     * Set in onAttach before any view exists, so onResume, the click handlers and isLogin can use
     * it without a null check.
     */
    private Callback mCallback;

    private View mNewTipView;
    private View mTitleIconView;
    private View mTitleView;
    private View mPhotoView;
    private View mSearchPapers;
    private View mKeTang;
    private View mLearnCircle;
    private View mCompositionView;
    private View mFavoriteView;
    private View mHistoryView;
    private View mGuiderView;
    private AutoScrollViewPager mBannerPager;
    private BannerAdapter mBannerAdapter;

    /**
     * The banner request still in flight, if any; it is kept so it can be cancelled when
     * initBanner runs again or the fragment is destroyed.
     */
    private Request mBannerInfoRequest;

    public static Fragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment cannot work without the host's Callback, so attaching to any other activity
        // fails at once rather than at the first click.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The activity that contains this fragment should implements HomeFragment#Callback");
        }
        mCallback = (Callback) activity;
    }

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View banners = this.findView(R.id.banners);
        ViewGroup.LayoutParams lps = banners.getLayoutParams();
        // Sizes the banner area to the full screen width with a 680:400 aspect; on a 1080 px wide
        // screen the height is 1080 * 400 / 680 = 635 px after integer division.
        lps.width = getResources().getDisplayMetrics().widthPixels;
        lps.height = lps.width * 400 / 680;
        banners.setLayoutParams(lps);

        mNewTipView = this.findView(R.id.ab_new_label);
        mTitleIconView = this.findView(R.id.ab_drawer_icon);
        mTitleView = this.findView(R.id.ab_title);
        mTitleView.setOnClickListener(this);
        mTitleIconView.setOnClickListener(this);


        mPhotoView = this.findView(R.id.action_search_photo);
        mSearchPapers = this.findView(R.id.action_search_papers);
        mKeTang = this.findView(R.id.action_mingshi_ketang);
        mCompositionView = this.findView(R.id.action_search_composition);
        mLearnCircle = this.findView(R.id.action_learn_circle);
        mFavoriteView = this.findView(R.id.action_favorite);
        mHistoryView = this.findView(R.id.action_history);

        mPhotoView.setOnClickListener(this);
        mSearchPapers.setOnClickListener(this);
        mKeTang.setOnClickListener(this);
        mCompositionView.setOnClickListener(this);
        mLearnCircle.setOnClickListener(this);
        mFavoriteView.setOnClickListener(this);
        mHistoryView.setOnClickListener(this);

        // The flag defaults to false, so the guide overlay is inflated only on the first visit. It
        // is stored before inflating, so it will not show again even if this launch is
        // interrupted. On later visits mGuiderView stays null and never matches a clicked view.
        if (!getPreferences().getBoolean("isFirstTimeInMain", false)) {
            getPreferences().edit().putBoolean("isFirstTimeInMain", true).apply();
            mGuiderView = ((ViewStub) findView(R.id.vs_guider)).inflate();
            mGuiderView.setOnClickListener(this);
        }

        mBannerPager = findView(R.id.pager);
        mBannerPager.setInterval(AUTO_SCROLL_DELAYED_MS);
        // Keeps up to two banner pages on each side of the current one alive, so auto-scrolling
        // does not recreate fragments at every step.
        mBannerPager.setOffscreenPageLimit(2);
        CirclePageIndicator circlePageIndicator = findView(R.id.indicator);
        mBannerAdapter = new BannerAdapter();
        mBannerPager.setAdapter(mBannerAdapter);
        circlePageIndicator.setViewPager(mBannerPager);

        // The adapter must exist before this call, because the response handler writes straight
        // into it.
        initBanner();
    }

    /**
     * Applies any cached "images" parameter at once, then registers a listener that applies fresh
     * values when they arrive.
     */
    private void initUmengOnLineConfigs() {
        OnlineConfigAgent.getInstance().setDebugMode(true);
        OnlineConfigAgent.getInstance().updateOnlineConfig(getActivity());

        String imagesStr = OnlineConfigAgent.getInstance().getConfigParams(getActivity(), "images");
        if (imagesStr != null && imagesStr.length() > 0) {
            setUmengAdvImagesParams(imagesStr);
        }
        UmengOnlineConfigureListener onlineConfigureListener = new UmengOnlineConfigureListener() {
            @Override
            public void onDataReceived(final JSONObject json) {
                // The update is posted to the main looper so the adapter and pager are changed on
                // the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (json != null) {
                            setUmengAdvImages(json);
                        }
                    }
                });

            }
        };
        OnlineConfigAgent.getInstance().setOnlineConfigListener(onlineConfigureListener);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the online-config listener so it cannot call back into this fragment after
        // it is gone, then saves the day's usage report.
        OnlineConfigAgent.getInstance().removeOnlineConfigListener();
        DailyReporter.getInstance().saveReport();

        // Cancels a banner request that has not finished and drops it, so its listener does not
        // update an adapter whose fragment is being destroyed.
        if (mBannerInfoRequest != null) {
            mBannerInfoRequest.cancel();
            mBannerInfoRequest = null;
        }
    }

    private void initBanner() {
        // Cancelling the previous request first means that only the newest response can replace
        // the banners.
        if (mBannerInfoRequest != null) {
            mBannerInfoRequest.cancel();
        }

        // Errors are ignored and the placeholder banner stays.
        mBannerInfoRequest = JYVolley.getInstance().getBannerInfo("", new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                int resultCode = jsonObject.optInt("code");
                // Any other result code leaves the current banners unchanged. Each entry's image
                // URL, link type and link URL become a Banner with resource id 0; only the
                // placeholder uses a drawable.
                if (resultCode == ResponseCode.SUCCESS) {
                    JSONArray array = jsonObject.optJSONArray("banners");
                    // Without a "banners" array the placeholder banner stays, as on an error.
                    if (array == null) return;
                    ArrayList<Banner> list = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject tempJson = array.optJSONObject(i);
                        String pic_url = tempJson.optString("imageUrl");
                        int type = tempJson.optInt("linkType");
                        String url = tempJson.optString("linkUrl");

                        list.add(new Banner(type, 0, url, pic_url));
                    }
                    mBannerAdapter.setBanners(list);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        JYVolley.getInstance().getRequestQueue().add(mBannerInfoRequest);
    }

    /**
     * Parses a JSON array string of image, url, title and type objects into banners. The adapter
     * is updated even if parsing throws. It then receives whatever was parsed before the failure,
     * possibly an empty list, which leaves the pager with no pages.
     */
    public void setUmengAdvImagesParams(String imagesjson) {
        ArrayList<Banner> bannerList = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(imagesjson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject tempJson = array.optJSONObject(i);
                String pic_url = tempJson.optString("image");
                String url = tempJson.optString("url");
                String title = tempJson.optString("title");
                int type = tempJson.optInt("type");
                bannerList.add(new Banner(type, 0, url, pic_url, title));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBannerAdapter.setBanners(bannerList);
    }


    /**
     * Like setUmengAdvImagesParams, but reads the array from the "images" key of a config object.
     * Without that key, an empty list is still passed to the adapter.
     */
    public void setUmengAdvImages(JSONObject jsonObject) {
        ArrayList<Banner> bannerList = new ArrayList<>();
        try {
            if (jsonObject.has("images")) {
                String imagestr = jsonObject.optString("images");
                JSONArray array = new JSONArray(imagestr);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tempJson = array.optJSONObject(i);
                    String pic_url = tempJson.optString("image");
                    String url = tempJson.optString("url");
                    String title = tempJson.optString("title");
                    int type = tempJson.optInt("type");
                    bannerList.add(new Banner(type, 0, url, pic_url, title));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mBannerAdapter.setBanners(bannerList);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume rather than once, so the new-tips label follows changes made
        // while another screen was in front.
        mNewTipView.setVisibility(mCallback.hasNewTips() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Matches by view identity against the fields set in onViewCreated. Title text and title
        // icon share one action, and the guide overlay simply hides itself.
        if (v == mPhotoView) {
            onPhotoViewClick();
        } else if (v == mCompositionView) {
            onCompositionViewClick();
        } else if (v == mFavoriteView) {
            onFavoriteViewClick();
        } else if (v == mHistoryView) {
            onHistoryViewClick();
        } else if (v == mTitleView || v == mTitleIconView) {
            mCallback.onTitleViewClick();
        } else if (v == mGuiderView) {
            mGuiderView.setVisibility(View.GONE);
        } else if (v == mSearchPapers) {
            onSearchPapersClick();
        } else if (v == mKeTang) {
            onKeTangClick();
        } else if (v == mLearnCircle) {
            onLearnCircleClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The high bits carry the child fragment index plus one, the low 8 bits the child's request code
        int index = requestCode >> 8;
        if (index != 0) {
            index--;
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (index < 0 || index >= fragments.size()) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Fragment frag = fragments.get(index);
                frag.onActivityResult(requestCode & 0xff, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startActivityFromChildFragment(Fragment child, Intent intent, int requestCode) {
        // Encodes the child's position plus one above an 8-bit request code. Child 1 with code 5
        // gives (2 << 8) + 5 = 517. A child not found gives index -1, so the code passes through
        // unchanged and the result is handled as the fragment's own.
        int index = getChildFragmentManager().getFragments().indexOf(child);
        startActivityForResult(intent, ((index + 1) << 8) + requestCode);
    }

    /**
     * Records the camera entry in the daily report and in three analytics events before opening
     * the camera screen with a slide-in transition.
     */
    private void onPhotoViewClick() {
        DailyReporter.getInstance().getHomeReport().onCameraClick();
        DailyReporter.getInstance().getCameraReport().onEntryFromHome();
        MobclickAgent.onEvent(getActivityContext(), "camera_all", "主页拍照按钮");
        MobclickAgent.onEvent(getActivityContext(), "homepage_button_all", "拍照搜题");
        MobclickAgent.onEvent(getActivityContext(), "homepage_camera");
        startActivity(new Intent(getActivityContext(), CameraActivity.class));
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void onSearchPapersClick() {
        // Without a login, this opens the profile screen instead and records no analytics, because
        // the papers page needs the user's nickname.
        if (!mCallback.isLogin()) {
            Intent intent = new Intent(getActivityContext(), ProfileActivity.class);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            return;
        }

        MobclickAgent.onEvent(getActivityContext(), "homepage_button_all", "找试卷");
        MobclickAgent.onEvent(getActivityContext(), "homepage_peapers");
        Intent intent = new Intent(getActivityContext(), CommonWebActivity.class);
        intent.putExtra("userName", mCallback.getCurrentUser().mNickName);
        intent.putExtra("url", "http://m.papers.example/tk/?partner=wechat");
        // The page_type extra tells CommonWebActivity which entry opened it: "0" papers, "1"
        // classroom, "2" learning circle.
        intent.putExtra("page_type", "0");
        startActivity(intent);
    }

    private void onKeTangClick() {
        MobclickAgent.onEvent(getActivityContext(), "homepage_button_all", "名师课堂");
        MobclickAgent.onEvent(getActivityContext(), "homepage_famous_troops");
        Intent intent = new Intent(getActivityContext(), CommonWebActivity.class);
        intent.putExtra("url", "http://www.yunke.com");
        intent.putExtra("page_type", "1");
        startActivity(intent);
    }

    private void onLearnCircleClick() {
        MobclickAgent.onEvent(getActivityContext(), "homepage_button_all", "学习圈");
        MobclickAgent.onEvent(getActivityContext(), "homepage_leanrn_circle");
        Intent intent = new Intent(getActivityContext(), CommonWebActivity.class);
        intent.putExtra("url", "http://www.yunxiaoyuan.com/CommunityH5/index");
        intent.putExtra("page_type", "2");
        startActivity(intent);
    }


    private void onCompositionViewClick() {
        DailyReporter.getInstance().getHomeReport().onCompositionClick();
        MobclickAgent.onEvent(getActivityContext(), "input_homepage");
        MobclickAgent.onEvent(getActivityContext(), "homepage_button_all", "学作文");
        MobclickAgent.onEvent(getActivityContext(), "homepage_zuowen");
        Intent intent = new Intent(getActivityContext(), WebActivity.class);
        intent.putExtra("URL", "http://mobile.miaobi100.com");
        // The web page opens for guests too; user info is attached only when someone is logged in.
        if (mCallback.isLogin()) {
            intent.putExtra("args-user-info", mCallback.getCurrentUser());
        }
        startActivity(intent);
    }

    private void onFavoriteViewClick() {
        DailyReporter.getInstance().getHomeReport().onFavoriteClick();
        MobclickAgent.onEvent(getActivityContext(), "homepage_button_all", "错题本");
        MobclickAgent.onEvent(getActivityContext(), "homepage_wrong");
        startActivity(new Intent(getActivityContext(), FavoriteActivity.class)
                .putExtra("favorite", true).setAction(Intent.ACTION_SEND));
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void onHistoryViewClick() {
        DailyReporter.getInstance().getHomeReport().onHistoryClick();
        MobclickAgent.onEvent(getActivityContext(), "homepage_button_all", "历史记录");
        MobclickAgent.onEvent(getActivityContext(), "homepage_history");
        startActivity(new Intent(getActivityContext(), HistoryActivity.class));
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public boolean isLogin() {
        return mCallback.isLogin();
    }

    /**
     * Implemented by the host activity and checked in onAttach.
     */
    public interface Callback {
        boolean hasNewTips();

        void onTitleViewClick();

        User getCurrentUser();

        boolean isLogin();
    }

    /**
     * Pages banners as child fragments of this fragment, so their activity results can be routed
     * by onActivityResult.
     */
    class BannerAdapter extends FragmentStatePagerAdapter {

        /**
         * Never empty before the first setBanners call, because the constructor adds a placeholder
         * banner that uses a local drawable.
         */
        private final List<Banner> mBanners = Lists.newArrayList();

        /**
         * Position of the page last bound in setPrimaryItem; -1 means none, so the next call
         * always binds.
         */
        private int mPrimaryItem = -1;

        public BannerAdapter() {
            super(HomeFragment.this.getChildFragmentManager());
            mBanners.add(new Banner(Banner.BANNER_TYPE_NORMAL, R.drawable.tips_place_holder , "http://www.yunxiaoyuan.com/CommunityH5/index", ""));
        }

        @Override
        public Fragment getItem(int i) {
            // Creates each page's fragment from the banner at that position; pages that already
            // exist are updated through setPrimaryItem instead.
            return BannerFragment.newInstance(mBanners.get(i));
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            // Rebinds the banner only when the primary page changes, which avoids rebinding on
            // every layout pass. setBanners resets it, so the visible page is rebound after a swap.
            if (this.mPrimaryItem != position) {
                this.mPrimaryItem = position;
                Banner banner = mBanners.get(position);
                BannerFragment f = (BannerFragment) object;
                f.with(banner);
            }
        }

        @Override
        public int getCount() {
            return mBanners.size();
        }

        /**
         * Replaces the whole list rather than merging, so duplicate entries stay and an empty list
         * empties the pager. Because getItemPosition is not overridden, existing page fragments
         * are kept after notifyDataSetChanged. Resetting mPrimaryItem makes the next
         * setPrimaryItem push the new banner into the visible page.
         */
        void setBanners(ArrayList<Banner> list) {
            mBanners.clear();
            mBanners.addAll(list);
            mPrimaryItem = -1;
            notifyDataSetChanged();
            // Auto-scroll is restarted after each change, so the rotation starts again from the
            // new data after the fixed delay.
            mBannerPager.startAutoScroll(AUTO_SCROLL_DELAYED_MS);
        }

    }
}
