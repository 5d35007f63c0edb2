/*
 * Builds a header bar from an inflated layout with a left label, a right label, a search field and
 * a clear button, and routes their clicks and the Enter key to a HeadViewListener. Styled
 * attributes are read in the constructor and stored in fields, because the child view references
 * are looked up only in onFinishInflate, which then reapplies every stored value. When searching
 * is disabled the field acts as a button that reports clicks; when enabled, the right label and
 * Enter trigger doSearch with the current text. Text edits toggle the clear button and reach a
 * TextChangedListener.
 */
package com.jalrevex.math.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.umeng.analytics.MobclickAgent;

public class HeaderSearchView extends RelativeLayout implements
        View.OnClickListener, View.OnKeyListener, TextWatcher {

    private TextView mLeftView, mRightView;

    private EditText mSearchView;
    private ImageView mClearView;

    private HeadViewListener mListener;
    private TextChangedListener mTextChangedListener;

    private String mLeftText, mRightText;
    private int mLeftIcon, mRightIcon, mSearchRightIcon;
    private String mTips;
    private String mSearchKeyword;
    /**
     * Decides whether the field takes focus and typing, and is passed to every listener callback
     * as isEdit.
     */
    private boolean mSearchEnabled;
    private boolean mHideEdit;
    private boolean mClearEnable = true;
    private boolean mAutoShowKeypad = true;

    public static final String ARGS_COUNT = "args-count";
    public static final String ARGS_RESULT = "args-result";

    public HeaderSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HeaderSearchView(Context context, AttributeSet attrs,
                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Assumes the view was inflated with an Activity context; any other context makes the cast
     * throw ClassCastException.
     */
    public Activity getActivity() {
        return (Activity) getContext();
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.header_search_view, this,
                true);

        // Only resource ids above zero are applied; the child fields are still null here, so each
        // setter just records its value for onFinishInflate.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.HeaderSearchView, defStyle, 0);

        int res;

        res = a.getResourceId(R.styleable.HeaderSearchView_searchLeftIcon, 0);
        if (res > 0) {
            setLeftIcon(res);
        }

        res = a.getResourceId(R.styleable.HeaderSearchView_searchLeftText, 0);
        if (res > 0) {
            setLeftText(res);
        }

        res = a.getResourceId(R.styleable.HeaderSearchView_searchRightIcon, 0);
        if (res > 0) {
            setRightIcon(res);
        }

        res = a.getResourceId(R.styleable.HeaderSearchView_searchRightText, 0);
        if (res > 0) {
            setRightText(res);
        }

        res = a.getResourceId(R.styleable.HeaderSearchView_searchTips, 0);
        if (res > 0) {
            setTips(res);
        }

        res = a.getResourceId(R.styleable.HeaderSearchView_searchRightIcon2, 0);
        if (res > 0) {
            setSearchRightIcon(res);
        }

        mHideEdit = a.getBoolean(R.styleable.HeaderSearchView_hideEdit, false);
        // Only stores the flag here since mSearchView is null; the height change happens when
        // onFinishInflate calls it again.
        hideSearchView(mHideEdit);

        setSearchEnabled(a.getBoolean(R.styleable.HeaderSearchView_searchEnabled, false));

        setClearEnable(a.getBoolean(R.styleable.HeaderSearchView_searchClearEnabled, false));

        mAutoShowKeypad = a.getBoolean(R.styleable.HeaderSearchView_autoShowKeypad, true);

        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mLeftView = findViewById(R.id.left_view);
        mRightView = findViewById(R.id.right_view);

        mSearchView = findViewById(R.id.search);
        mClearView = findViewById(R.id.clear);

        // Reapplies the values captured in init, now that the child views exist and each setter
        // can reach them.
        setLeftText(mLeftText);
        setLeftIcon(mLeftIcon);
        setRightText(mRightText);
        setRightIcon(mRightIcon);
        setTips(mTips);
        setSearchKeyword(mSearchKeyword);
        hideSearchView(mHideEdit);
        setClearEnable(mClearEnable);
        setSearchRightIcon(mSearchRightIcon);//after hideSearchView

        // A disabled field gets no cursor or focus, so a tap reaches onClick and is reported as
        // onSearchViewClick instead of opening the keypad.
        if (!mSearchEnabled) {
            mSearchView.setCursorVisible(false);
            mSearchView.setFocusable(false);
        } else if (mAutoShowKeypad) {
            mSearchView.requestFocus();
            showSystemKeypad(true);
        }

        // Listeners are attached after setSearchKeyword, so the initial keyword does not reach
        // afterTextChanged or the TextChangedListener.
        mSearchView.setOnClickListener(this);
        mSearchView.setOnKeyListener(this);
        mSearchView.addTextChangedListener(this);

        mLeftView.setOnClickListener(this);
        mRightView.setOnClickListener(this);
        mClearView.setOnClickListener(this);
    }

    /**
     * Setting the text also fires afterTextChanged once listeners are attached; the clear button
     * shows only for non-empty text with clearing enabled, and focusability is refreshed from
     * mSearchEnabled.
     */
    public HeaderSearchView setSearchKeyword(String keyword) {
        mSearchKeyword = keyword;

        if (mSearchView != null) {
            mSearchView.setText(keyword);

            if (!TextUtils.isEmpty(keyword) && mClearEnable) {
                mClearView.setVisibility(VISIBLE);
            } else {
                mClearView.setVisibility(GONE);
            }

            mSearchView.setCursorVisible(mSearchEnabled);
            mSearchView.setFocusable(mSearchEnabled);
        }
        return this;
    }

    /**
     * Reads the live field text when the view exists, so the cached keyword follows what the user
     * typed; before inflation it returns the last value set.
     */
    public String getSearchKeyword() {
        if (mSearchView != null) {
            mSearchKeyword = mSearchView.getText().toString();
        }
        return mSearchKeyword;
    }

    /**
     * Only records the flag; cursor and focus follow it on the next setSearchKeyword call or in
     * onFinishInflate.
     */
    public HeaderSearchView setSearchEnabled(boolean enabled) {
        mSearchEnabled = enabled;
        return this;
    }

    /**
     * Only records the flag; it is checked the next time the keyword is set or the text changes.
     */
    public HeaderSearchView setClearEnable(boolean enable) {
        mClearEnable = enable;
        return this;
    }

    /**
     * An id of zero or less sets the label to an empty string.
     */
    public HeaderSearchView setLeftText(int res) {
        return setLeftText(res > 0 ? getResources().getString(res) : "");
    }

    public HeaderSearchView setLeftText(String text) {
        mLeftText = text;

        if (mLeftView != null) {
            mLeftView.setText(text);
        }

        return this;
    }

    public HeaderSearchView setRightText(int res) {
        return setRightText(res > 0 ? getResources().getString(res) : "");
    }

    public HeaderSearchView setRightText(String text) {
        mRightText = text;

        if (mRightView != null) {
            mRightView.setText(text);
        }

        return this;
    }

    public HeaderSearchView setLeftIcon(int res) {
        mLeftIcon = res;

        if (mLeftView != null) {
            // The icon goes on the left side; an id of 0 removes any drawable there.
            mLeftView.setCompoundDrawablesWithIntrinsicBounds(res, 0, 0, 0);
        }

        return this;
    }

    public HeaderSearchView setRightIcon(int res) {
        mRightIcon = res;

        if (mRightView != null) {
            mRightView.setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0);
        }

        return this;
    }

    public HeaderSearchView setTips(int res) {
        return setTips(res > 0 ? getResources().getString(res) : "");
    }

    public HeaderSearchView setTips(String tips) {
        mTips = tips;

        if (mSearchView != null) {
            mSearchView.setHint(tips);
        }

        return this;
    }

    /**
     * Hiding the field also shrinks the whole header to the plain header height, and showing it
     * restores the taller search height; when no layout params exist yet, new ones are made from
     * the current size.
     */
    public HeaderSearchView hideSearchView(boolean hide) {
        mHideEdit = hide;

        if (mSearchView != null) {
            mSearchView.setVisibility(hide ? View.GONE : View.VISIBLE);
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params == null) {
                params = new ViewGroup.LayoutParams(getWidth(), getHeight());
            }
            params.height = getResources().getDimensionPixelSize(
                    hide ? R.dimen.top_header_height
                            : R.dimen.top_header_search_height);
            setLayoutParams(params);
        }
        return this;
    }

    public HeaderSearchView setListener(HeadViewListener l) {
        mListener = l;
        return this;
    }

    public HeaderSearchView setTextChangedListener(TextChangedListener l) {
        mTextChangedListener = l;
        return this;
    }

    /**
     * A right drawable on the field turns off the clear-button toggling in afterTextChanged, which
     * checks that slot.
     */
    public HeaderSearchView setSearchRightIcon(int resId) {
        mSearchRightIcon = resId;
        if (mSearchView != null) {
            mSearchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
        }
        return this;
    }

    @Override
    public void onClick(View v) {
        // With searching disabled, a clear tap is forwarded as a tap on the field, so the listener
        // gets onSearchViewClick; without a listener it does nothing.
        if (v == mClearView) {
            if (mSearchEnabled) {
                setSearchKeyword("");
            } else {
                if (mListener != null) {
                    mSearchView.performClick();
                }
            }
        } else if (v == mSearchView) {
            if (mSearchEnabled) {
                showSystemKeypad(true);
            }

            if (mListener != null) {
                mListener.onSearchViewClick(mSearchView, mSearchEnabled);
            }
        } else if (v == mLeftView) {
            // Left and right taps hide the keypad first when searching is enabled.
            if (mSearchEnabled) {
                showSystemKeypad(false);
            }

            if (mListener != null) {
                mListener.onLeftViewClick(mLeftView, mSearchEnabled);
            }
        } else if (v == mRightView) {
            if (mSearchEnabled) {
                showSystemKeypad(false);
            }

            if (mListener != null) {
                mListener.onRightViewClick(mRightView, mSearchEnabled);

                // With searching enabled the right label doubles as the search button, passing the
                // current field text to doSearch after onRightViewClick.
                if (mSearchEnabled) {
                    mListener.doSearch(this, getSearchKeyword());
                }
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The key listener runs for both key down and key up of Enter. Both return true, but only
        // key down starts a search.
        if (mListener != null && keyCode == KeyEvent.KEYCODE_ENTER) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            // Key down logs an analytics event, tells the listener a keyboard search happened,
            // then clicks the right label so the keypad hides and doSearch runs when searching is
            // enabled.
            MobclickAgent.onEvent(getContext(), "search_keyboard");

            mListener.onKeyboardSearchClick(mSearchEnabled);
            mRightView.performClick();
            return true;
        }

        // Other keys, or any key with no listener set, fall through to default handling.
        return false;
    }

    public void showSystemKeypad(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm == null) {
            return;
        }

        if (show) {
            // When the input method is not yet active for the field it toggles the soft input,
            // otherwise it shows it for the field directly; the field is focused in both cases.
            if (!imm.isActive(mSearchView)) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } else {
                imm.showSoftInput(mSearchView, InputMethodManager.SHOW_FORCED);
            }
            mSearchView.requestFocus();
        } else {
            // Hides through the field's window token rather than through a specific view.
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    /**
     * No-op implementation so callers override only the callbacks they need.
     */
    public static class SimpleHeadViewListener implements
            HeadViewListener {

        @Override
        public void onLeftViewClick(TextView leftView, boolean isEdit) {
        }

        @Override
        public void onRightViewClick(TextView rightView, boolean isEdit) {
        }

        @Override
        public void onSearchViewClick(EditText searchView, boolean isEdit) {
        }

        @Override
        public void onKeyboardSearchClick(boolean isEdit) {
        }

        @Override
        public void doSearch(HeaderSearchView view, String keyword) {
        }
    }

    /**
     * Receives header events; every isEdit argument carries the mSearchEnabled value at the time
     * of the event.
     */
    public interface HeadViewListener {
        void onLeftViewClick(TextView leftView, boolean isEdit);

        void onRightViewClick(TextView rightView, boolean isEdit);

        void onSearchViewClick(EditText searchView, boolean isEdit);

        void onKeyboardSearchClick(boolean isEdit);

        void doSearch(HeaderSearchView view, String keyword);
    }

    public interface TextChangedListener {

        /**
         * 搜索输入框字符发生改变
         *
         * @param searchKeyword 当前输入值
         */
        void onSearchTextChanged(String searchKeyword);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Index 2 is the right drawable; when the field shows a right icon the clear button is
        // left alone, otherwise it shows for non-empty text with clearing enabled and hides in
        // every other case.
        if (mSearchView.getCompoundDrawables()[2] == null) {
            if (!TextUtils.isEmpty(s.toString()) && mClearEnable) {
                if (mClearView.getVisibility() == GONE) {
                    mClearView.setVisibility(VISIBLE);
                }
            } else {
                if (mClearView.getVisibility() == VISIBLE) {
                    mClearView.setVisibility(GONE);
                }
            }
        }

        // Fires for every change, including text set through setSearchKeyword.
        if (mTextChangedListener != null) {
            mTextChangedListener.onSearchTextChanged(s.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
