/*
 * Shows one promotional banner image and opens a destination picked by the banner's type when it
 * is tapped. The banner can arrive before the view exists, through newInstance or with, or after
 * it. displayBanner runs once both the banner and the ImageView are present. onAttach requires the
 * parent fragment to implement Callback. onActivityResult asks that Callback for login state
 * before it opens a browser page whose query carries a key derived from the stored token. Each tap
 * is reported to analytics before any navigation.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.module.Banner;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.Utils;

public class BannerFragment extends BaseFragment implements View.OnClickListener{


    public static final String TAG = BannerFragment.class.getSimpleName();

    public static final int BANNER_FRAGMENT_REQUEST_LOGIN_CODE = 1;

    /**
     * Parent fragment cast in onAttach; only onActivityResult reads it, to ask for login state.
     */
    private Callback mCallback;
    private ImageView mBannerView;
    /**
     * Null means nothing is displayed yet; it may be set before or after the view is created.
     */
    private Banner mBanner;
    /**
     * Built in onAttach, so displayBanner relies on attach having happened before any URL image is
     * loaded.
     */
    private DisplayImageOptions mOptions;

    /**
     * Used twice: in the lottery page path and as the actId query parameter, so both always carry
     * the same value.
     */
    public static final int ACT_ID= 4;
    /**
     * Use factory method to get the instance.
     */
    public static Fragment newInstance(Banner banner) {
        BannerFragment fragment = new BannerFragment();
        // Stored in a field rather than the arguments Bundle, so a fragment re-created by the
        // framework through its default constructor starts with a null banner until with() is
        // called.
        fragment.mBanner = banner;
        return fragment;
    }

    public void with(Banner banner) {
        // Reference comparison: passing the same object again returns early even if its fields
        // changed, so nothing is redrawn.
        if(banner == mBanner) {
            return;
        }

        mBanner = banner;

        // Before onViewCreated the view is null, so display is deferred there; a null banner
        // leaves the current image unchanged.
        if(mBanner != null && mBannerView != null) {
            displayBanner();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checks the parent fragment, not the host activity, so this fragment only works nested
        // inside a fragment implementing Callback; otherwise attaching throws.
        if(!(getParentFragment() instanceof Callback)) {
            throw new IllegalArgumentException("The activity that contains BannerFragment should " +
                    "implements BannerFragment#Callback.");
        }

        mCallback = (Callback) getParentFragment();

        // Starts from the library's simple defaults, decodes with an integer sample size to shrink
        // large images, and uses RGB_565 (2 bytes per pixel instead of 4) to cut memory.
        mOptions = new DisplayImageOptions.Builder()
                .cloneFrom(DisplayImageOptions.createSimple())
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_banner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBannerView = findView(R.id.image);
        mBannerView.setOnClickListener(this);
        // Covers a banner supplied before the view existed, for example through newInstance.
        if(mBanner != null) {
            displayBanner();
        }
    }

    /**
     * Display the banner view.
     */
    private void displayBanner() {
        // A drawable id of 0 means "none"; when both a drawable and a URL are set, the local
        // drawable wins.
        if(mBanner.mDrawable != 0) {      // If the banner is defined by local image.
            mBannerView.setImageResource(mBanner.mDrawable);
        }
        else if(mBanner.mImageUrl != null) {     // If the banner is defined by url.
            ImageLoader.getInstance().displayImage(mBanner.mImageUrl, mBannerView, mOptions);
        }
        else {
            // Thrown from with() or onViewCreated, so a banner must carry at least one image
            // source.
            throw new IllegalArgumentException("The banner has no drawable or image url !");
        }
    }

    @Override
    public void onClick(View v) {
        // Counted before the type switch, so taps on a banner of an unknown type are still
        // reported.
        DailyReporter.getInstance().getHomeReport().onBannerClick();
        MobclickAgent.onEvent(getActivityContext(), "homepage_button_all", "banner点击总数");

        MobclickAgent.onEvent(getActivityContext(), "homepage_banner");

        int type = mBanner.mType;
        String url = mBanner.mUrl;
        String title = mBanner.mTitle;
        // A type matching no case opens nothing.
        switch (type) {
            case Banner.BANNER_TYPE_NORMAL:     // Web page banner.
                Intent intent = new Intent(getActivityContext(), BrowserActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("back_text", title);
                // BrowserActivity reads these: show_title false hides its title and shows
                // back_text in the header, and not_show_share true hides its share button.
                intent.putExtra("show_title",  false);
                intent.putExtra("not_show_share",  true);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case Banner.BANNER_TYPE_INNER:     // Topic banner.
                Uri uri = Uri.parse(url);
                // Opaque URIs, such as a scheme with no "//", cannot be queried with
                // getQueryParameter (Android throws), so the tap does nothing.
                if(uri.isOpaque()) {
                    break;
                }

                // The banner's own title is replaced by the URL's "title" query parameter; it is
                // null when that parameter is absent.
                title = uri.getQueryParameter("title");
                String content = uri.getQueryParameter("cont");

                Intent i = new Intent(getActivityContext(), DetailActivity.class)
                        .putExtra("args-topic",true)
                        .putExtra("title", title)
                        .putExtra("content", content)
                        .putExtra("search_key", "")
                        .putExtra("subjectID", 99)
                        .putExtra("srcUrl", url);
                startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                break;
            case Banner.BANNER_TYPE_OUTER:     // External link banner.
                Intent irect = new Intent();
                irect.setAction(Intent.ACTION_VIEW);
                irect.setData(Uri.parse(url));
                getActivityContext().startActivity(irect);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for the login request code, with the parent reporting a
        // logged-in user, opens the lottery page; every other case goes to super.
        if(requestCode == BANNER_FRAGMENT_REQUEST_LOGIN_CODE && resultCode == Activity.RESULT_OK) {
            if(mCallback.isLogin()) {
                enterLotteryPage();
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void enterLotteryPage() {

        // Without a saved token no key can be built, so the method returns silently and no page
        // opens.
        String token = getPreferences().getString("token", "");
        if(TextUtils.isEmpty(token)) {
            return;
        }

        String keyParams = generateParams(token);
        // The full URL is the base path, then ACT_ID, then "?", then the output of generateParams.
        String url = "http://www.lottery.example/activity/rip/" + ACT_ID + "?" + keyParams;

        Intent i = new Intent(getActivityContext(), BrowserActivity.class)
                .putExtra("url", url)
                .putExtra("back_text", getString(R.string.lottery_title))
                .putExtra("show_title", false)
                .putExtra("not_show_share", true);
        startActivity(i);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Builds "actId=4&deviceId=D&channel=C", encrypts that exact string with the token as key,
     * percent-encodes the result so reserved characters cannot break the query, and appends it as
     * "&key=…". The key covers only the three parameters before it, in that order.
     */
    private String generateParams(String token) {
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("actId=").append(ACT_ID);

        paramsBuilder.append("&deviceId=").append(JalrevexApplication.getInstance().getDeviceId_2());
        paramsBuilder.append("&channel=").append(JalrevexApplication.getInstance().getChannelName());

        String key = Utils.encrypt(paramsBuilder.toString(), token).trim();
        key = Uri.encode(key, "utf-8");

        paramsBuilder.append("&").append("key=").append(key);

        return paramsBuilder.toString();
    }

    /**
     * The parent fragment must implement this; onActivityResult consults isLogin.
     */
    public interface Callback {
        boolean isLogin();
        void startActivityFromChildFragment(Fragment fragment, Intent intent, int requestCode);
    }
}
