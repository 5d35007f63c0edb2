/*
 * Runs a three-step picker for province, city and district over a ViewPager whose tabs are
 * LocationItemFragment pages. The item fragments call asyncGetLocations to load their lists and
 * showChildLocation when a row is tapped. One Volley request is kept at a time, and its answer
 * goes to the tab named by mRequestIndex. Choosing a province or a city clears the lower levels
 * and moves the pager on; onPageSelected then loads the next list from the row checked in the tab
 * before it. Choosing a district hands all three names and the district code to the host activity.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalrevex.math.R;
import com.jalrevex.math.request.JYVolley;
import com.jalrevex.math.ui.LocationItemFragment.Location;
import com.jalrevex.math.widget.HeaderSearchView;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Lists;
import com.zyt.common.util.Strings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationFragment extends BaseFragment implements View.OnClickListener, ViewPager.OnPageChangeListener, LocationItemFragment.Callback,
        Response.ResponseListener<JSONObject> {

    public static final String TAG = "LocationManager";

    /**
     * The tab indexes double as pager positions and as mRequestIndex values (0, 1, 2).
     */
    public static final int CITY_TAB_INDEX = 1;
    public static final int DISTRICT_TAB_INDEX = 2;
    public static final int PROVINCE_TAB_INDEX = 0;

    private HeaderSearchView mHeaderView;
    private CheckedTextView mCityView;
    private CheckedTextView mDistrictView;
    private CheckedTextView mProvinceView;

    private UnderlinePageIndicator mIndicator;
    private ViewPager mPager;

    /**
     * The host activity, set in onAttach; it supplies the already located names and receives the
     * final choice.
     */
    private Callback mCallback;

    /**
     * The current choice for each level. After reloadContent these are placeholders that hold only
     * a located name; showChildLocation replaces them with checked rows and sets the lower levels
     * to null. They decide which row is checked when a list arrives, and they give the tab titles.
     */
    private Location mProvince;
    private Location mCity;
    private Location mDistrict;
    /**
     * Set by LocationAdapter.instantiateItem, so each stays null until the pager has created that
     * page.
     */
    private LocationItemFragment mProvinceFragment;
    private LocationItemFragment mCityFragment;
    private LocationItemFragment mDistrictFragment;

    /**
     * The pending request, or null once it is answered or has failed; mRequestIndex names the tab
     * it belongs to and starts at 0, the province tab.
     */
    private Request mRequest;
    private int mRequestIndex;

    /**
     * The selection step that has been posted but has not run yet, kept so a newer tap can remove
     * it.
     */
    private FragmentRunnable mShowLocationRunnable;

    public LocationFragment() {
    }

    public static LocationFragment newInstance() {
        return new LocationFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement Callback; any other activity fails here, at attach time, rather
        // than at the first callback.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException(
                    "The activity that contains LocationFragment should implements LocationFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProvinceView = findView(R.id.province);
        mCityView = findView(R.id.city);
        mDistrictView = findView(R.id.district);
        mProvinceView.setOnClickListener(this);
        mCityView.setOnClickListener(this);
        mDistrictView.setOnClickListener(this);

        mHeaderView = findView(R.id.header);
        mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView view, boolean isSearch) {
                super.onLeftViewClick(view, isSearch);
                // Back in the header runs the activity's back handling, which leaves the picker.
                getActivity().onBackPressed();
            }
        });

        mPager = findView(R.id.pager);
        // A limit of 2 keeps pages up to two positions away alive, so tabs 0, 1 and 2 all stay
        // created and their fragment fields stay usable while the user moves among them.
        mPager.setOffscreenPageLimit(2);
        mPager.setAdapter(new LocationAdapter(getChildFragmentManager(), getActivityContext()));

        mIndicator = findView(R.id.indicator);
        mIndicator.setFades(false);
        // The listener is set on the indicator, which passes the pager's page events on, so
        // onPageSelected runs whenever the tab changes.
        mIndicator.setOnPageChangeListener(this);
        mIndicator.setViewPager(mPager, 0);

        // The tab titles need the views found above, so this runs last.
        reloadContent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An answer that comes after the picker has gone has no tabs to fill.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    public void reloadContent() {
        // Placeholders with negative ids and codes -1, -2 and -3 that carry only the located names
        // from the host. When a list arrives, showContentView looks the placeholder up through
        // Location.equals, which also matches by name, so the row with the located name comes back
        // checked.
        mProvince = new Location(-1, "-1", mCallback.getLocatedProvince());
        mCity = new Location(-2, "-2", mCallback.getLocatedCity());
        mDistrict = new Location(-3, "-3", mCallback.getLocatedDistrict());
        resetTabTitle();
    }

    public void resetTabTitle() {
        // province
        if (mProvince == null || Strings.isEmpty(mProvince.name)) {
            // A level with no choice, or a choice with an empty name, shows the generic label.
            // After a new province is chosen, city and district are null and fall back this way.
            mProvinceView.setText(R.string.province);
        } else {
            mProvinceView.setText(mProvince.name);
        }
        // city
        if (mCity == null || Strings.isEmpty(mCity.name)) {
            mCityView.setText(R.string.city);
        } else {
            mCityView.setText(mCity.name);
        }
        // district
        if (mDistrict == null || Strings.isEmpty(mDistrict.name)) {
            mDistrictView.setText(R.string.district);
        } else {
            mDistrictView.setText(mDistrict.name);
        }

        resetTitle();
    }

    public void resetTitle() {
        // The header text follows the current page; a position outside 0 to 2 leaves it unchanged.
        int current = mPager.getCurrentItem();
        if (current == PROVINCE_TAB_INDEX) {
            mHeaderView.setLeftText(R.string.select_loc_province);
        } else if (current == CITY_TAB_INDEX) {
            mHeaderView.setLeftText(R.string.select_loc_city);
        } else if (current == DISTRICT_TAB_INDEX) {
            mHeaderView.setLeftText(R.string.select_loc_district);
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping a tab title moves the pager through the indicator, which in turn leads to
        // onPageSelected.
        if (view == mProvinceView) {
            mIndicator.setCurrentItem(PROVINCE_TAB_INDEX);
        } else if (view == mCityView) {
            mIndicator.setCurrentItem(CITY_TAB_INDEX);
        } else if (view == mDistrictView) {
            mIndicator.setCurrentItem(DISTRICT_TAB_INDEX);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        final Location location;
        // A fragment that is still null has not been created by the adapter yet, so nothing is
        // shown.
        if (position == PROVINCE_TAB_INDEX) {
            if (mProvinceFragment == null) return;
            // An empty province list is requested again, whether it has not loaded yet or was
            // cleared; a filled list is only shown.
            if (mProvinceFragment.getLocationCount() <= 0) {
                mProvinceFragment.showLoadingView(position, null);
            } else {
                mProvinceFragment.showContentView();
            }
        } else if (position == CITY_TAB_INDEX) {
            if (mCityFragment == null) return;
            // An empty city list is requested only when a province row is checked, because the
            // request needs that row's code; with no checked row the tab shows its empty view.
            // Example: choosing a province empties this tab, so landing here sends getCitiesInfo
            // with that province's code.
            if (mCityFragment.getLocationCount() <= 0) {
                if (mProvinceFragment != null) {
                    location = mProvinceFragment.getCheckedItem();
                } else {
                    location = null;
                }
                if (location == null) {
                    mCityFragment.showEmptyView();
                } else {
                    mCityFragment.showLoadingView(position, location);
                }
            } else {
                mCityFragment.showContentView();
            }
        } else if (position == DISTRICT_TAB_INDEX) {
            // The same rule one level down: the district list needs a checked city row.
            if (mDistrictFragment == null) return;
            if (mDistrictFragment.getLocationCount() <= 0) {
                if (mCityFragment != null) {
                    location = mCityFragment.getCheckedItem();
                } else {
                    location = null;
                }
                if (location == null) {
                    mDistrictFragment.showEmptyView();
                } else {
                    mDistrictFragment.showLoadingView(position, location);
                }
            } else {
                mDistrictFragment.showContentView();
            }
        }

        resetTitle();
    }

    /**
     * Only one request is kept at a time. A repeat call for the same tab is ignored while that
     * request is pending; its answer or error clears it. A call for another tab cancels the pending
     * one, so its callbacks are not applied to the wrong tab.
     */
    @Override
    public void asyncGetLocations(int index, Location parent) {
        if (mRequestIndex == index && mRequest != null) {
            return;
        }
        if (mRequest != null) {
            mRequest.cancel();
        }

        if (index == PROVINCE_TAB_INDEX) {
            mRequestIndex = PROVINCE_TAB_INDEX;
            mRequest = JYVolley.getInstance().getProvincesInfo(this);
        } else if (index == CITY_TAB_INDEX) {
            mRequestIndex = CITY_TAB_INDEX;
            // parent must be non-null for the city and district tabs, since its code selects the
            // list; onPageSelected calls with a checked row.
            mRequest = JYVolley.getInstance().getCitiesInfo(parent.code, this);
        } else if (index == DISTRICT_TAB_INDEX) {
            mRequestIndex = DISTRICT_TAB_INDEX;
            mRequest = JYVolley.getInstance().getDistrictsInfo(parent.code, this);
        } else {
            // Any index other than 0, 1 and 2 is refused before a request is queued.
            throw new IllegalArgumentException("Unsupported Operation.");
        }
        // Building the request does not send it; it runs only once it is added to the shared
        // queue.
        JYVolley.getInstance().getRequestQueue().add(mRequest);
    }

    @Override
    public void showChildLocation(final int index, boolean defer) {
        // Only the latest tap is applied: a step still waiting from an earlier tap is removed
        // before the new one is posted.
        if (mShowLocationRunnable != null) {
            mUiHandler.removeCallbacks(mShowLocationRunnable);
        }
        mShowLocationRunnable = new FragmentRunnable("Show Location", this) {
            @Override
            public void go() {
                // Cleared when the step runs, so the field only ever holds a step that is still
                // waiting.
                mShowLocationRunnable = null;
                if (index == PROVINCE_TAB_INDEX) {
                    // set province.
                    mProvince = mProvinceFragment.getCheckedItem();
                    // The province fragment's checked row has just become the choice. The lower
                    // levels and their lists are reset so that cities or districts of the previous
                    // province are not shown.
                    mCity = null;
                    mDistrict = null;
                    mCityFragment.showEmptyView();
                    mDistrictFragment.showEmptyView();

                    // switch page for city tab.
                    mIndicator.setCurrentItem(CITY_TAB_INDEX);
                } else if (index == CITY_TAB_INDEX) {
                    // A new city clears only the district level.
                    mCity = mCityFragment.getCheckedItem();
                    mDistrict = null;
                    mDistrictFragment.showEmptyView();

                    // switch page for district tab.
                    mIndicator.setCurrentItem(DISTRICT_TAB_INDEX);
                } else if (index == DISTRICT_TAB_INDEX) {
                    // The last level ends the picker: the names of all three levels and the
                    // district's code go to the host, which then shows the school screen.
                    mDistrict = mDistrictFragment.getCheckedItem();
                    mCallback.setLocated(mProvince.name, mCity.name, mDistrict.name, mDistrict.code);
                    mCallback.showSchoolFragment(true, false);
                }
                // Titles are refreshed for every level, including the levels that were cleared.
                resetTabTitle();
            }
        };
        // With defer true the choice is applied after 300 ms (onItemClick always asks for this);
        // with false it runs on the next pass of the UI handler's queue.
        mUiHandler.postDelayed(mShowLocationRunnable, defer ? 300 : 0);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The request is finished, so a later call for the same tab may send a new one.
        mRequest = null;
        // The error goes to the tab that sent the request; onResponse also comes here, passing a
        // null error that is not read.
        if (mRequestIndex == PROVINCE_TAB_INDEX) {
            mProvinceFragment.showErrorView();
        } else if (mRequestIndex == CITY_TAB_INDEX) {
            mCityFragment.showErrorView();
        } else if (mRequestIndex == DISTRICT_TAB_INDEX) {
            mDistrictFragment.showErrorView();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        mRequest = null;
        // A reply without a "data" array is handled like a failed request.
        JSONArray array = response.optJSONArray("data");
        if (array == null) {
            onErrorResponse(null);
            return;
        }

        int length = array.length();
        List<Location> locations = Lists.newArrayList(length);
        JSONObject object;
        // Entries that are not JSON objects are skipped, and missing fields fall back to 0 and an
        // empty string. Example: data [{"id":5,"code":"A","name":"B"}, 7] gives one Location (5,
        // "A", "B").
        for (int i = 0; i < length; i++) {
            object = array.optJSONObject(i);
            if (object != null) {
                int id = object.optInt("id");
                String code = object.optString("code");
                String name = object.optString("name");
                Location element = new Location(id, code, name);
                locations.add(element);
            }
        }

        // The current choice for that level is passed so its row comes back checked; it is null
        // right after a higher level changes, and then no row is checked.
        if (mRequestIndex == PROVINCE_TAB_INDEX) {
            mProvinceFragment.showContentView(locations, mProvince);
        } else if (mRequestIndex == CITY_TAB_INDEX) {
            mCityFragment.showContentView(locations, mCity);
        } else if (mRequestIndex == DISTRICT_TAB_INDEX) {
            mDistrictFragment.showContentView(locations, mDistrict);
        }
    }

    /**
     * Implemented by the host activity. The three getLocated methods seed the placeholders, and
     * setLocated receives the district's code as its last argument.
     */
    public static interface Callback {
        public void setLocated(String province, String city, String district, String cityCode);

        public SchoolFragment getSchoolFragment();

        public String getLocatedProvince();

        public String getLocatedCity();

        public String getLocatedDistrict();

        public void showSchoolFragment(boolean addToBackStack, boolean animate);
    }

    /**
     * Records each tab fragment in the outer fields, a new one from getItem or one the fragment
     * manager restored.
     */
    class LocationAdapter extends FragmentPagerAdapter {
        /**
         * Page titles from a string array resource; its length is also the page count.
         */
        private final String[] mLocations;

        public LocationAdapter(FragmentManager fm, Context context) {
            super(fm);
            mLocations = context.getResources().getStringArray(R.array.locations);
        }

        @Override
        public Fragment getItem(int i) {
            // Each page gets its position as its tab index, which tells the item fragment which
            // level it lists and whether to load at once.
            return LocationItemFragment.newInstance(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            LocationItemFragment fragment = (LocationItemFragment) super.instantiateItem(container, i);
            if (i == PROVINCE_TAB_INDEX) {
                mProvinceFragment = fragment;
            } else if (i == CITY_TAB_INDEX) {
                mCityFragment = fragment;
            } else if (i == DISTRICT_TAB_INDEX) {
                mDistrictFragment = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mLocations.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mLocations[position];
        }
    }

}
