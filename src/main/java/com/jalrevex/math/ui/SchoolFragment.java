/*
 * Shows the schools of the located area as three pager tabs for primary, junior and senior level,
 * with one SchoolItemFragment per tab. The host activity must implement Callback; it supplies the
 * located area, stores the chosen school and performs the navigation. The adapter records each
 * child page in the three fragment fields, which stay null until the pager creates that page. When
 * the located code changes, every created child is cleared, and only the visible one is told to
 * reload; the others reload when their page is selected. Search text is passed on to every created
 * child, and a picked school is saved together with its tab title as category.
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
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.MessageBox;
import com.viewpagerindicator.UnderlinePageIndicator;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Strings;

public class SchoolFragment extends BaseFragment implements SchoolItemFragment.Callback, View.OnClickListener,
        ViewPager.OnPageChangeListener, HeaderSearchView.TextChangedListener {
    /**
     * The tab constants double as pager positions and as the tab index each child receives in
     * newInstance.
     */
    public static final String TAG = "SchoolFragment";
    public static final int PRIMARY_SCHOOL_INDEX = 0;
    public static final int JUNIOR_SCHOOL_INDEX = 1;
    public static final int SENIOR_SCHOOL_INDEX = 2;

    /**
     * When true, a pick leads to the profile screen and going back returns to the activity's back
     * handling; when false, both lead to the grade screen.
     */
    public static final String ARGS_CHANGE_FLAG = "args-change-flag";

    /**
     * Set in onAttach; every other method relies on it being non-null.
     */
    private Callback mCallback;
    /**
     * Located code the child lists were last loaded for; null until the first onFragmentResume,
     * and read by the children through getCode.
     */
    private String mCode;
    private ViewPager mPager;

    private HeaderSearchView mSearchView;
    private View mTabPrimaryView;
    private View mTabJuniorView;
    private View mTabSeniorView;
    private TextView mLocationView;

    /**
     * Assigned in SchoolAdapter.instantiateItem, so each of these three is null until its page has
     * been created.
     */
    private SchoolItemFragment mPrimaryFragment;
    private SchoolItemFragment mJuniorFragment;
    private SchoolItemFragment mSeniorFragment;

    private SchoolAdapter mAdapter;

    /**
     * The fragment must be built here, since changeFlag reads the argument bundle and fails
     * without one.
     */
    public static SchoolFragment newInstance(boolean changeFlag) {
        SchoolFragment fragment = new SchoolFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_CHANGE_FLAG, changeFlag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Attaching to an activity that lacks Callback fails at once, rather than at the first
        // callback use.
        if (!(activity instanceof Callback)) {
            throw new IllegalArgumentException("The activity that contains SchoolFragment " +
                    "should implements SchoolFragment#Callback.");
        }

        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPager = findView(R.id.pager);
        // With three tab positions, each page stays within two of the current one, so once
        // created, pages are not destroyed by swiping.
        mPager.setOffscreenPageLimit(2);

        UnderlinePageIndicator indicator = findView(R.id.indicator);
        indicator.setFades(false);
        mAdapter = new SchoolAdapter(getChildFragmentManager(), getActivityContext());
        mPager.setAdapter(mAdapter);

        // The listener is set on the indicator after binding it to the pager, and the indicator
        // passes page changes on to this fragment.
        indicator.setViewPager(mPager);
        indicator.setOnPageChangeListener(this);

        mSearchView = findView(R.id.header);
        // The header's left button runs the same back logic as the system back key.
        mSearchView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView v, boolean isFullMode) {
                super.onLeftViewClick(v, isFullMode);
                onFragmentBackPressed();
            }
        });

        HeaderSearchView searchHeader = findView(R.id.header_search);
        searchHeader.setTextChangedListener(this);
        // Moving focus to the tab area keeps the search field from starting focused.
        searchHeader.clearFocus();
        findView(R.id.tab_content).requestFocus();

        mTabPrimaryView = findView(R.id.primary);
        mTabJuniorView = findView(R.id.junior);
        mTabSeniorView = findView(R.id.senior);

        mTabPrimaryView.setOnClickListener(this);
        mTabJuniorView.setOnClickListener(this);
        mTabSeniorView.setOnClickListener(this);

        mLocationView = findView(R.id.location);
        mLocationView.setOnClickListener(this);

        // The first call fills the location label and sets mCode; children are not yet created at
        // this point, so no list is cleared.
        onFragmentResume();
    }

    @Override
    public void onFragmentResume() {
        String city = mCallback.getLocatedCity();

        // For a city value equal to either of these two strings, the province name is shown in its
        // place.
        if (getString(R.string.city_area).equals(city) || getString(R.string.town).equals(city)) {
            city = mCallback.getLocatedProvince();
        }

        mLocationView.setText(city + " " + mCallback.getLocatedDistrict());

        // Lists are reset only when the code differs; the first call always enters because mCode
        // is null.
        if (mCode == null || !mCode.equals(mCallback.getLocatedCode())) {
            mCode = mCallback.getLocatedCode();

            SchoolItemFragment fragment;
            // Each existing child is emptied so that it loads again, but only the page now on
            // screen is resumed immediately.
            int currentItem = mPager.getCurrentItem();

            if ((fragment = mPrimaryFragment) != null) {
                fragment.clearSchools();

                if (currentItem == PRIMARY_SCHOOL_INDEX) {
                    fragment.onFragmentResume();
                }
            }

            if ((fragment = mJuniorFragment) != null) {
                fragment.clearSchools();
                if (currentItem == JUNIOR_SCHOOL_INDEX) {
                    fragment.onFragmentResume();
                }
            }

            if ((fragment = mSeniorFragment) != null) {
                fragment.clearSchools();

                if (currentItem == SENIOR_SCHOOL_INDEX) {
                    fragment.onFragmentResume();
                }
            }
        }
    }

    /**
     * Called by the child whose tab matches the stored category. If the pager is elsewhere,
     * clicking that tab moves it there, and onPageSelected then resumes the child; this returns
     * true. For example, with the default index 1 while the pager shows 0, the junior tab is
     * clicked. Otherwise the child is resumed directly and false is returned.
     */
    @Override
    public boolean init(SchoolItemFragment fragment, int tabIndex) {
        if (tabIndex != mPager.getCurrentItem()) {
            switch (tabIndex) {
                case PRIMARY_SCHOOL_INDEX: {
                    mTabPrimaryView.performClick();
                }
                break;
                case JUNIOR_SCHOOL_INDEX: {
                    mTabJuniorView.performClick();
                }
                break;
                case SENIOR_SCHOOL_INDEX: {
                    mTabSeniorView.performClick();
                }
                break;
            }
            return true;
        } else {
            fragment.onFragmentResume();
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == mTabPrimaryView) {
            mPager.setCurrentItem(PRIMARY_SCHOOL_INDEX);
        } else if (v == mTabJuniorView) {
            mPager.setCurrentItem(JUNIOR_SCHOOL_INDEX);
        } else if (v == mTabSeniorView) {
            mPager.setCurrentItem(SENIOR_SCHOOL_INDEX);
        } else if (v == mLocationView) {
            mCallback.showLocationFragment(true);
        }
    }

    @Override
    public void onSearchTextChanged(String text) {
        if (mPrimaryFragment != null) {
            mPrimaryFragment.onSearchTextChanged(text);
        }

        if (mJuniorFragment != null) {
            mJuniorFragment.onSearchTextChanged(text);
        }

        if (mSeniorFragment != null) {
            mSeniorFragment.onSearchTextChanged(text);
        }
    }

    @Override
    public boolean onFragmentBackPressed() {
        mSearchView.showSystemKeypad(false);

        if (Strings.isEmpty(mCallback.getSchool())) {
            MessageBox box = new MessageBox(getActivityContext(),
                    MessageBox.ButtonStyle.CANCEL_OK, getString(R.string.tips),
                    getString(R.string.please_choose_school),
                    new MessageBox.OnButtonClickListener() {
                        @Override
                        public void positiveClicked() {
                            if (!changeFlag()) {
                                mCallback.showGradeFragment(true, false);
                            } else {
                                onActivityBackPressed();
                            }
                        }

                        @Override
                        public void negativeClicked() {
                        }
                    });

            box.setPositive(R.string.choose_next_time);
            box.setNegative(R.string.sure);
            box.show();
            return true;
        }

        if (!changeFlag()) {
            mCallback.showGradeFragment(true, false);
        } else {
            onActivityBackPressed();
        }

        return true;
    }

    public boolean changeFlag() {
        return getArguments().getBoolean(ARGS_CHANGE_FLAG);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (position == PRIMARY_SCHOOL_INDEX) {
            if (mPrimaryFragment == null) {
                return;
            }

            mPrimaryFragment.onFragmentResume();
        } else if (position == JUNIOR_SCHOOL_INDEX) {
            if (mJuniorFragment == null) {
                return;
            }

            mJuniorFragment.onFragmentResume();
        } else if (position == SENIOR_SCHOOL_INDEX) {
            if (mSeniorFragment == null) {
                return;
            }

            mSeniorFragment.onFragmentResume();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public SchoolItemFragment.School getDefaultSchool() {
        if (!Strings.isEmpty(mCallback.getSchool())) {
            return new SchoolItemFragment.School(mCallback.getSchool(), "");
        }
        return null;
    }

    @Override
    public int getDefaultSchoolIndex() {
        String category = mCallback.getCategory();
        return mAdapter.getTabIndex(category);
    }

    @Override
    public String getCode() {
        return mCode;
    }

    @Override
    public void onCheckedSchool(int tabIndex, SchoolItemFragment.School item) {
        String category = (String) mAdapter.getPageTitle(tabIndex);
        mCallback.setSchool(item.name, category);
        if (changeFlag()) {
            mCallback.showProfileFragment(true);
        } else {
            mCallback.showGradeFragment(true, false);
        }
    }

   /**
    * Inner class so instantiateItem can record each child in the outer fields, one getItem made or
    * one the FragmentManager restored.
    */
   class SchoolAdapter extends FragmentPagerAdapter {
        /**
         * Tab titles from the resource array; the length gives the page count, and the order gives
         * the tab positions.
         */
        String[] schools;

        public SchoolAdapter(FragmentManager fm, Context context) {
            super(fm);
            schools = context.getResources().getStringArray(R.array.schools);
        }

        /**
         * Linear search returning the first equal title's position, e.g. a category equal to
         * schools[2] gives 2, and no match falls back to 1.
         */
        int getTabIndex(String category) {
            int index = 0;
            for (String name : schools) {
                if (name.equals(category)) {
                    return index;
                }
                index++;
            }

            return JUNIOR_SCHOOL_INDEX;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for a new page only when its manager holds none for that
            // position, and the position becomes the child's tab index.
            return SchoolItemFragment.newInstance(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The result is either a newly made child or one the fragment manager already held,
            // and both must be recorded below.
            SchoolItemFragment fragment = (SchoolItemFragment) super.instantiateItem(container, position);

            if (position == SchoolFragment.PRIMARY_SCHOOL_INDEX) {
                mPrimaryFragment = fragment;
            } else if (position == SchoolFragment.JUNIOR_SCHOOL_INDEX) {
                mJuniorFragment = fragment;
            } else if (position == SchoolFragment.SENIOR_SCHOOL_INDEX) {
                mSeniorFragment = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return schools.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return schools[position];
        }
    }

    /**
     * Implemented by the host activity and checked in onAttach.
     */
    public interface Callback {
        /**
         * Called with false for addBackStack both after a pick and when leaving without a change
         * flag.
         */
        void showGradeFragment(boolean isAnim, boolean addBackStack);

        void showLocationFragment(boolean addBackStack);

        void showProfileFragment(boolean addBackStack);

        void setSchool(String school, String category);

        String getSchool();

        String getCategory();

        String getLocatedProvince();

        String getLocatedCity();

        String getLocatedDistrict();

        String getLocatedCode();
    }
}
