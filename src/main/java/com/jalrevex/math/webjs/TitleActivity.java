/*
 * Adds a title bar on top of BaseActivity. Returning true from hasTitle makes the base inflate the
 * title layout. Only after super.onCreate has already run onInitData and onInitView does this
 * class find the six title-bar views, attach one shared click listener and call onInitTitle.
 * Because of that order, setters called from onInitData or onInitView find null fields and, where
 * they check for null, do nothing. The left and right setters each show either an image button or
 * a text view and hide the other. Clicks are routed by view id to overridable handlers, and both
 * left handlers finish the activity by default.
 */
package com.jalrevex.math.webjs;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.util.DensityUtil;
import com.jalrevex.math.webjs.utils.ViewUtil;

public abstract class TitleActivity extends BaseActivity {

    //返回按钮
    private ImageButton mLeftBtn;

    //关闭按钮
    private TextView mLeftCloseView;

    //标题
    private TextView mTitleView;
    //标题右侧按钮
    private ImageButton mRightBtn;

    //标题右侧文字
    private TextView mRightText;

    private TextView  mLeftText;


    @Override
    public boolean hasTitle() {
        return true;
    }
    @Override
    public boolean isEnableBarTint() {
        return true;
    }
    /**
     * 初始化TitleBar
     */
    public abstract void onInitTitle();

    @Override
    public void onInitData(Bundle savedInstanceState) {

    }

    @Override
    public void onInitView() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getRootView() != null) {
            mLeftBtn = findViewById(R.id.titleBar_left_btn);

            mLeftCloseView = findViewById(R.id.titleBar_left_close_btn);

            mTitleView = findViewById(R.id.titleBar_title);

            mRightBtn = findViewById(R.id.titleBar_right_btn);

            mRightText = findViewById(R.id.titleBar_right_text);
            mLeftText = findViewById(R.id.titleBar_left_text);
            mLeftBtn.setOnClickListener(clickListener);
            mLeftCloseView.setOnClickListener(clickListener);
            mTitleView.setOnClickListener(clickListener);
            mRightBtn.setOnClickListener(clickListener);
            mRightText.setOnClickListener(clickListener);
            mLeftText.setOnClickListener(clickListener);

            // setOnClickListener also makes a view clickable, so clickability has to be turned off
            // after the listeners are attached; the close view is left clickable.
            mLeftBtn.setClickable(false);
            mTitleView.setClickable(false);
            mRightBtn.setClickable(false);
            mRightText.setClickable(false);
            mLeftText.setClickable(false);
            // Subclasses set up the title bar here, when all the view fields are already assigned.
            onInitTitle();
        }
    }


    // 标题栏点击事件
    private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.titleBar_left_btn:
                // The left image button and the left text both lead to onLeftClick, because only
                // one of them is shown at a time.
                case R.id.titleBar_left_text:
                    onLeftClick(v);
                    break;
                case R.id.titleBar_left_close_btn:
                    onLeftCloseClick(v);
                    break;
                case R.id.titleBar_title:
                    onTitleClick(v);
                    break;
                case R.id.titleBar_right_btn:
                // The right image button and the right text both lead to onRightClick.
                case R.id.titleBar_right_text:
                    onRightClick(v);
                    break;
            }
        }
    };

    public void setTitleID(int id) {
        if (mTitleView != null)
            mTitleView.setText(id);
    }
    public void setTitleText(String text){
        if(mTitleView != null)
            mTitleView.setText(text);
    }

    public void enableTitleBtn(){
        if(mTitleView != null) {
            Drawable drawable= getResources().getDrawable(R.drawable.ic_launcher_new);
            if (drawable!=null) {
                // setCompoundDrawables draws nothing unless the drawable has bounds, so they are
                // set to its minimum size first.
                drawable.setBounds(0, 0,
                        drawable.getMinimumWidth(), drawable.getMinimumHeight());
            }
            mTitleView.setCompoundDrawables(null, null, drawable, null);
            // Without this the title stays non-clickable as set in onCreate, and onTitleClick
            // would never fire.
            mTitleView.setClickable(true);
        }
    }

    public void setLeftBtn(int id) {
        if (mLeftBtn != null) {
            // The resource is used as the button's background, not as its image.
            mLeftBtn.setBackgroundResource(id);
            mLeftBtn.setVisibility(View.VISIBLE);
            mLeftBtn.setClickable(true);
            if (mLeftText != null) {
                // Hiding the left text leaves only one left control visible and clickable.
                mLeftText.setVisibility(View.GONE);
                mLeftText.setClickable(false);
            }
        }

    }

    protected void clickableRightText(boolean clickable) {
        mRightText.setClickable(clickable);
        // White when the text is clickable, grey when it is not.
        mRightText.setTextColor(clickable ? getResources().getColor(R.color.white) :
                getResources().getColor(R.color.text_grey));
    }

    public void setBackBtn() {
        setLeftBtn(R.drawable.back);
    }

    public void setLeftCloseBtn(boolean show) {
        mLeftCloseView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setRightBtn(int id) {
        if (mRightBtn != null) {
            mRightBtn.setImageResource(id);
            mRightBtn.setVisibility(View.VISIBLE);
            mRightBtn.setClickable(true);
            // Widens the button's touch area through ViewUtil.expandViewTouchDelegate by 44 dp,
            // converted to pixels for this screen's density.
            expandRightBtnTouchRect(mRightBtn);
            if (mRightText != null) {
                mRightText.setVisibility(View.GONE);
                mRightText.setClickable(false);
            }
        }
    }
    private void expandRightBtnTouchRect(View btn) {
        ViewUtil.expandViewTouchDelegate(btn,
                0,0, DensityUtil.dip2px(this, 44.0F),0);
    }

    public void setRightText(int id) {
        // Resolves the string resource and hands it to the String overload.
        CharSequence text = getResources().getText(id);
        setRightText(text.toString());
    }

    public void setLeftText(int id) {
        CharSequence text = getResources().getText(id);
        setLeftText(text.toString());
    }

    public void setRightText(String text) {
        if (mRightText != null) {
            mRightText.setText(text);
            mRightText.setVisibility(View.VISIBLE);
            mRightText.setClickable(true);
            expandRightBtnTouchRect(mRightText);
            if (mRightBtn != null) {
                mRightBtn.setVisibility(View.GONE);
                mRightBtn.setClickable(false);
            }
        }
    }

    public void setLeftText(String text) {
        if (mLeftText != null) {
            mLeftText.setText(text);
            mLeftText.setVisibility(View.VISIBLE);
            mLeftText.setClickable(true);
            // The left text uses the same 44 dp touch-area helper as the right-side views.
            expandRightBtnTouchRect(mLeftText);
            if (mLeftBtn != null) {
                mLeftBtn.setVisibility(View.GONE);
                mLeftBtn.setClickable(false);
            }
        }
    }

    public void setRightTextColor(int color) {
        mRightText.setTextColor(color);
    }

    public void setLeftTextColor(int color) {
        mLeftText.setTextColor(color);
    }

    public void onLeftClick(View view) {
        finish();
    }

    public void onLeftCloseClick(View view) {
        finish();
    }

    /**
     * Does nothing by default; subclasses override it to react to the right button or right text.
     */
    public void onRightClick(View view) {

    }

    /**
     * Only reachable after enableTitleBtn has made the title clickable.
     */
    public void onTitleClick(View view) {

    }


}
