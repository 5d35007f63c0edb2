/*
 * Lets the user pick one school grade from twelve options and hands the choice to the host
 * activity through Callback. onViewCreated collects the three senior, three junior and six primary
 * views into one list, in that order, and highlights any option whose label ends the current
 * grade. A click highlights the option, clears the previous one and, after a short delay, saves
 * the grade and moves on to the profile screen or the main activity depending on the change flag.
 * Back presses are always consumed; with no grade chosen, a dialog lets the user leave without one
 * or stay.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.MessageBox;
import com.zyt.common.BaseFragment;
import com.zyt.common.util.Lists;
import com.zyt.common.util.Strings;

import java.util.List;

public class GradeFragment extends BaseFragment implements View.OnClickListener {

    public static final String ARGS_CHANGE_FLAG = "args-change-flag";
    public static final boolean CHECKED = true;
    public static final String TAG = "GradeFragment";

    private Callback mCallback;
    /**
     * Index into lists of the highlighted option, or -1 when none is highlighted yet.
     */
    private int mCheckedItem = -1;

    /**
     * The change flag marks a grade change made from the profile screen; it decides where onClick
     * and back navigation go.
     */
    public static GradeFragment newInstance(boolean changeFlag) {
        GradeFragment chooseGradeFragment = new GradeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_CHANGE_FLAG, changeFlag);
        chooseGradeFragment.setArguments(args);
        return chooseGradeFragment;
    }

    /**
     * Requires the fragment to have been created through newInstance so the arguments bundle
     * exists.
     */
    public boolean changeFlag() {
        return getArguments().getBoolean(ARGS_CHANGE_FLAG);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement Callback; any other activity makes attaching fail with an
        // IllegalArgumentException.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The activity that contains GradeFragment should implements GradeFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_grade, container, false);
    }

    /**
     * 年级
     */
    private List<View> lists;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        HeaderSearchView headerSearchView = findView(R.id.grade_header);
        headerSearchView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView view, boolean isSelected) {
                GradeFragment.this.onFragmentBackPressed();
            }
        });
        CheckedTextView seniorGrade1, seniorGrade2, seniorGrade3, primaryGrade1, primaryGrade2,
                primaryGrade3, primaryGrade4, primaryGrade5, primaryGrade6;
        LinearLayout juniorGrade1, juniorGrade2, juniorGrade3;
        //初中 
        juniorGrade1 = findView(R.id.ll_junior_1);
        juniorGrade2 = findView(R.id.ll_junior_2);
        juniorGrade3 = findView(R.id.ll_junior_3);

        //小学
        primaryGrade1 = findView(R.id.primary1);
        primaryGrade2 = findView(R.id.primary2);
        primaryGrade3 = findView(R.id.primary3);
        primaryGrade4 = findView(R.id.primary4);
        primaryGrade5 = findView(R.id.primary5);
        primaryGrade6 = findView(R.id.primary6);
        //高中
        seniorGrade1 = findView(R.id.senior1);
        seniorGrade2 = findView(R.id.senior2);
        seniorGrade3 = findView(R.id.senior3);
        seniorGrade1.setOnClickListener(this);
        seniorGrade2.setOnClickListener(this);
        seniorGrade3.setOnClickListener(this);

        juniorGrade1.setOnClickListener(this);
        juniorGrade2.setOnClickListener(this);
        juniorGrade3.setOnClickListener(this);

        primaryGrade1.setOnClickListener(this);
        primaryGrade2.setOnClickListener(this);
        primaryGrade3.setOnClickListener(this);
        primaryGrade4.setOnClickListener(this);
        primaryGrade5.setOnClickListener(this);
        primaryGrade6.setOnClickListener(this);

        // The order here fixes the indexes held in mCheckedItem: 0 to 2 senior, 3 to 5 junior, 6
        // to 11 primary.
        lists = Lists.newArrayList();
        lists.add(seniorGrade1);
        lists.add(seniorGrade2);
        lists.add(seniorGrade3);

        lists.add(juniorGrade1);
        lists.add(juniorGrade2);
        lists.add(juniorGrade3);

        lists.add(primaryGrade1);
        lists.add(primaryGrade2);
        lists.add(primaryGrade3);
        lists.add(primaryGrade4);
        lists.add(primaryGrade5);
        lists.add(primaryGrade6);

        String grade = mCallback.getGrade();
        if (!Strings.isEmpty(grade)) {
            for (int i = 0; i < lists.size(); i++) {
                View v = lists.get(i);
                if (v instanceof LinearLayout) {
                    LinearLayout gradeLayout = (LinearLayout) v;
                    // An option matches when the grade string ends with its label; setChecked also
                    // records its index in mCheckedItem, so the first click on another option
                    // un-highlights it.
                    if (grade.endsWith(gradeLayout.getContentDescription().toString()))
                        setChecked(gradeLayout, CHECKED, R.color.app_color, android.R.color.white);
                } else {
                    if (grade.endsWith(((CheckedTextView) v).getText().toString()))
                        setChecked(v, CHECKED, R.color.app_color, android.R.color.white);
                }
            }
        }
    }

    /**
     * 忽略已选中项的重复点击
     */
    @Override
    public void onClick(final View v) {
        // The tag holds the Boolean written by setChecked; a view never checked has no tag and
        // counts as unchecked.
        boolean isChecked = v.getTag() != null ? (Boolean) v.getTag() : false;

        if (isChecked) return;

        // Un-highlighting the previous option resets it to a white background and black text.
        if (mCheckedItem != -1) {
            setChecked(lists.get(mCheckedItem), !CHECKED, android.R.color.white, android.R.color.black);
        }

        mCheckedItem = lists.indexOf(v);
        setChecked(v, CHECKED, R.color.app_color, android.R.color.white);

        // The 500 ms delay lets the highlight be seen before the grade is saved and the screen
        // changes. A quick tap on another option within that time replaces the pending callback.
        mUiHandler.removeCallbacksAndMessages(null);
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The saved grade is the same label used for matching in onViewCreated: content
                // description for junior layouts, text otherwise.
                mCallback.setGrade(v instanceof LinearLayout ?
                        (String) v.getContentDescription() : (String) ((CheckedTextView) v).getText());
                // For a grade change the profile screen is shown with true; otherwise the app goes
                // to the main activity.
                if (changeFlag()) {
                    mCallback.showProfileFragment(true);
                } else {
                    mCallback.showMainActivity();
                }
            }
        }, 500);
    }

    /**
     * Stores the checked state as the view's tag and recolours it; for a junior layout both
     * children get the background, the first child gets textColorRes and the second gets
     * textColorRes only when checked, else the hint colour. It also sets mCheckedItem to this
     * view's index, so unchecking the old option points it back there until onClick reassigns it.
     */
    private void setChecked(View v, boolean isChecked, int backgroundRes, int textColorRes) {
        v.setTag(isChecked);
        if (v instanceof LinearLayout) {
            LinearLayout tempLayout = (LinearLayout) v;
            ((CheckedTextView) tempLayout.getChildAt(0)).setTextColor(getResources().getColor(textColorRes));
            tempLayout.getChildAt(0).setBackgroundColor(getResources().getColor(backgroundRes));
            ((CheckedTextView) tempLayout.getChildAt(1)).setTextColor(
                    getResources().getColor(isChecked ? textColorRes : R.color.choose_grade_hint));
            tempLayout.getChildAt(1).setBackgroundColor(getResources().getColor(backgroundRes));
        } else {
            v.setBackgroundColor(getResources().getColor(backgroundRes));
            ((CheckedTextView) v).setTextColor(getResources().getColor(textColorRes));
        }
        mCheckedItem = lists.indexOf(v);
    }

    @Override
    public boolean onFragmentBackPressed() {
        String grade = mCallback.getGrade();
        // With no grade chosen, the positive button (R.string.choose_next_time) leaves without a
        // grade and the negative one (R.string.sure) only closes the dialog, keeping the user
        // here.
        if (Strings.isEmpty(grade)) {
            MessageBox box = new MessageBox(getActivityContext(), MessageBox.ButtonStyle.CANCEL_OK,
                    getString(R.string.tips), getString(R.string.please_choose_grade), new MessageBox.OnButtonClickListener() {
                @Override
                public void positiveClicked() {
                    // Same routing as after a pick, except that a grade change returns through the
                    // activity's back handling instead of opening the profile screen.
                    if (!changeFlag()) {
                        mCallback.showMainActivity();
                    } else
                        GradeFragment.this.onActivityBackPressed();
                }

                @Override
                public void negativeClicked() {
                }
            });
            box.setPositive(R.string.choose_next_time);
            box.setNegative(R.string.sure);
            box.show();
            return true;
        } else {
            if (!changeFlag())
                mCallback.showMainActivity();
            else
                GradeFragment.this.onActivityBackPressed();
        }
        // Returns true in every branch, so the host never applies its own back handling to this
        // press.
        return true;
    }

    /**
     * Implemented by the host: getGrade and setGrade read and store the current grade, and the two
     * show methods are the exits taken after a pick or a back press.
     */
    public interface Callback {
        String getGrade();

        void setGrade(String grade);

        void showMainActivity();

        void showProfileFragment(boolean isFromChangedGrade);
    }

}
