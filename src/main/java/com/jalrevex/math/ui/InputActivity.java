/*
 * Search-entry screen with two modes, article text and math. mIsArtical holds the mode and later
 * picks the subject ID sent with each search: 99 for article, 0 for math. onCreate must read the
 * screen width before initMoveLine and the keypad setup, because both are sized from it, and it
 * fills the search box before initListeners, so the prefill triggers no text watcher. Math keypad
 * keys edit the box at the cursor. A search opens ErrorActivity when offline; otherwise it saves a
 * History row on a background task, hands the text to ResultActivity and closes this screen.
 */
package com.jalrevex.math.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.math.JalrevexApplication;
import com.jalrevex.math.R;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.History;
import com.jalrevex.math.module.Language;
import com.jalrevex.math.push.MessageReceiver;
import com.jalrevex.math.push.XGNotification;
import com.jalrevex.math.ui.listeners.DrawableOnTouchListener;
import com.jalrevex.math.ui.listeners.MessageReceiverListener;
import com.jalrevex.math.util.DensityUtil;
import com.jalrevex.math.widget.MathKeypad;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.content.TrackAsyncTask;

import java.util.HashMap;

@SuppressLint("NewApi")
/*
 * 已经不用这个界面了
 */
@Deprecated
public class InputActivity extends SwipableActivity implements MessageReceiverListener {
	/**
	 * Intent extra key; when true, the search box starts with both the magnifier and clear icons
	 * shown.
	 */
	public static final String ARGS_FROM_RESULT = "isFromResult";
	private MathKeypad mMathKeypadView;
	private FrameLayout mFlLine;
    private View mMoveLine;
	private View mSearchBtn;
	private EditText mSearchBox;
	/**
	 * When true, tapping the header closes this screen; set from the "floating" extra and forced
	 * on whenever a prefilled search key arrives.
	 */
	private boolean mIsFloating = false;
	private View mBackBtn;
	private int mScreenWidth;
	
	private RelativeLayout mRlTabArtical;
	private TextView mTvTabArtical, mTvTabMath;
	/**
	 * True for article search, false for math; the button and editor handlers pass it into
	 * textSearch, and showResult uses it to choose the subject ID.
	 */
	private boolean mIsArtical = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input);
		
		super.initGestures();
		
		mBackBtn = findViewById(R.id.back);
		mSearchBtn = findViewById(R.id.btn_search);
		mSearchBox = findViewById(R.id.search);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		mScreenWidth = displayMetrics.widthPixels;
        int densityDpi = displayMetrics.densityDpi;
        mFlLine = findViewById(R.id.fl_line_container);
        initMoveLine();
        
        mRlTabArtical = findViewById(R.id.rl_tab_search_artical);
        mTvTabArtical = findViewById(R.id.tv_tab_search_artical);
        mTvTabMath = findViewById(R.id.tv_tab_search_math);
        
        mMathKeypadView = findViewById(R.id.mathkeyboardview);
        mMathKeypadView.setScreenWidth(mScreenWidth);
        mMathKeypadView.setDensityDpi(densityDpi);
        
		Intent intent = getIntent();
        boolean isShowMathKeypad = intent.getBooleanExtra("isShowMathKeypad", false);
        // The math tab is selected before loadKeypad runs, and mIsArtical is then set to the
        // opposite of the flag.
        if(isShowMathKeypad){
        	change2Math();
        }
        mIsArtical = !isShowMathKeypad;
        try {
        	mMathKeypadView.loadKeypad(isShowMathKeypad);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mIsFloating = intent.getBooleanExtra("floating", false);
		String search = "";
		if (intent.getExtras() != null) {
			// A search_key extra prefills the box and forces floating mode, whatever the
			// "floating" extra said.
			if (intent.getExtras().containsKey("search_key")) {
				search = intent.getExtras().get("search_key").toString();
				mIsFloating = true;
			}
			
			if (intent.getExtras().containsKey(InputActivity.ARGS_FROM_RESULT)) {
				// The text watcher is not registered yet at this point, so the icons for the
				// prefilled state are set by hand here.
				if (intent.getBooleanExtra(InputActivity.ARGS_FROM_RESULT, false)) {
					// 左侧放大镜
					Drawable leftSearch = getResources().getDrawable(R.drawable.search_icon);
					leftSearch.setBounds(0, 0, leftSearch.getMinimumWidth(), leftSearch.getMinimumHeight());

					// 右侧清空输入内容
					Drawable rightDelete = getResources().getDrawable(R.drawable.normal_cleaninput);
					rightDelete.setBounds(0, 0, rightDelete.getMinimumWidth(), rightDelete.getMinimumHeight());
					mSearchBox.setCompoundDrawables(leftSearch, null, rightDelete, null);
					
				}
			}
		}
		mSearchBox.setText(search);
		// Puts the cursor after the prefilled text so keypad input continues from there.
		mSearchBox.setSelection(search.length());
		
		initListeners();
	}

	/**
	 * Builds the underline beneath the two tabs: a quarter of the screen wide, 2 dp tall, offset
	 * by an eighth. On a 1080 px screen it is 270 px wide starting at 135, centred at 270, the
	 * middle of the left half; moveLine later shifts it by half the width.
	 */
	private void initMoveLine(){
		mMoveLine = new View(this);
		mMoveLine.setBackgroundColor(getResources().getColor(R.color.app_color));
        mFlLine.addView(mMoveLine);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mMoveLine
                .getLayoutParams();
        lp.height = DensityUtil.dip2px(this, 2.0f);
        lp.width = (int) (mScreenWidth * 0.25f);
        mMoveLine.setLayoutParams(lp);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mMoveLine.getLayoutParams();
        mlp.setMargins((int) (mScreenWidth * 0.125f), 0, 0, 0);
        mMoveLine.setLayoutParams(mlp);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Hides the soft keyboard whenever the screen leaves the foreground; onResume refocuses
		// the box and shows the keyboard again.
		showSystemKeypad(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		mSearchBox.requestFocus();
		MobclickAgent.onResume(this);
		showSystemKeypad(true);
	}

	@Override
	protected void onDestroy() {
		// Unregisters from MessageReceiver before the activity is torn down.
		MessageReceiver.removeMessageListener(this);
		super.onDestroy();
		showSystemKeypad(false);
	}
	
	public EditText getSearchBox(){
		return mSearchBox;
	}

	private void initListeners() {
		mBackBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				textSearch(mIsArtical);
			}
		});
		
		// Only afterTextChanged acts: an empty box shows just the magnifier, and any text adds the
		// clear icon on the right.
		mSearchBox.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 左侧放大镜
				Drawable leftSearch = getResources().getDrawable(R.drawable.search_icon);
				leftSearch.setBounds(0, 0, leftSearch.getMinimumWidth(), leftSearch.getMinimumHeight());

				if ("".equals(s.toString())) {
					mSearchBox.setCompoundDrawables(leftSearch, null, null, null);
				} else {
					// 右侧清空输入内容
					Drawable rightDelete = getResources().getDrawable(R.drawable.normal_cleaninput);
					rightDelete.setBounds(0, 0, rightDelete.getMinimumWidth(), rightDelete.getMinimumHeight());
					mSearchBox.setCompoundDrawables(leftSearch, null, rightDelete, null);
				}
			}
		});
		
		mSearchBox.setOnTouchListener(new DrawableOnTouchListener(mSearchBox) { 
			@Override 
			public boolean onDrawableRightTouch(final MotionEvent event) { 
				// 左侧放大镜
				final Drawable leftSearch = getResources().getDrawable(R.drawable.search_icon);
				leftSearch.setBounds(0, 0, leftSearch.getMinimumWidth(), leftSearch.getMinimumHeight());
				Drawable rightDelete;
				// Down swaps in the pressed clear icon and logs the tap; up clears the text and
				// then falls through to the cancel case, so both end with only the magnifier
				// showing.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// 右侧清空输入内容
					rightDelete = getResources().getDrawable(R.drawable.push_cleaninput);
					rightDelete.setBounds(0, 0, rightDelete.getMinimumWidth(), rightDelete.getMinimumHeight());
					mSearchBox.setCompoundDrawables(leftSearch, null, rightDelete, null);
					MobclickAgent.onEvent(InputActivity.this, "common_click", "清空按钮");
					break;
				case MotionEvent.ACTION_UP:
					mSearchBox.getEditableText().clear();
				case MotionEvent.ACTION_CANCEL:
					mSearchBox.setCompoundDrawables(leftSearch, null, null, null);
					break;
				}
				return true;
			} 
			
			@Override
			public boolean onDrawableLeftTouch(final MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP) return true; // one tap searches once, on release
				MobclickAgent.onEvent(InputActivity.this, "input_click", "键盘页搜索按钮");
				textSearch(mIsArtical);
				return true;
			}
			
			@Override
			public boolean onDrawableBottomTouch(final MotionEvent event) {
				return false;
			}
			
			@Override
			public boolean onDrawableTopTouch(final MotionEvent event) {
				return false;
			}
		}); 
		
		mSearchBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(InputActivity.this, "input_click", "输入界面输入框");
				// Tapping the box shows the soft keyboard again, since hiding it moves focus to
				// the math keypad.
				showSystemKeypad(true);
			}
		});
		mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action runs a search; returning false also leaves the action to the
				// default handling.
				textSearch(mIsArtical);
				return false;
			}
		});
		
		MathKeypad.OnJalrevexKeyListener keyListener = new MathKeypad.OnJalrevexKeyListener() {
            
            @Override
            public void onMathSymbol(final String str, final boolean replaceAll) {
            	// The analytics event records the symbol, with a single space logged under a
            	// readable label instead.
            	HashMap<String, String> map = new HashMap<String, String>();
				if(" ".equals(str)){
					map.put("symbol", "空白");
				}else{
					map.put("symbol", str);
				}
				MobclickAgent.onEvent(InputActivity.this, "keyboard_click", map);
				
				final int selectionStart = mSearchBox.getSelectionStart();
				final int selectionEnd = mSearchBox.getSelectionEnd();
				// With replaceAll the whole text becomes str. Otherwise any selected range is
				// removed first and str goes in at the selection start, or is appended when that
				// start is negative or at the end. Example: "x+1" with "+" selected (1..2) and str
				// "-" becomes "x1", then 1 < 2, so the insert gives "x-1".
				if (replaceAll) {
					mSearchBox.setText(str);
				} else {
					Editable editable = mSearchBox.getEditableText();
					if (selectionEnd > selectionStart) {
						editable.replace(selectionStart, selectionEnd, "");
					}
					// The length checked here is taken after the removal, so a selection reaching
					// the end, such as 1..2 in "ab", leaves "a" and then appends.
					if (selectionStart < 0 || selectionStart >= editable.length()) {
						editable.append(str);
					} else {
						editable.insert(selectionStart, str);
					}
				}
			}
        };
        mMathKeypadView.setOnJalrevexKeyListener(keyListener);
        mMathKeypadView.setOnArticalClickListener(new MathKeypad.OnArticalClickListener() {
			
			@Override
			public void onArticalClick(boolean isChangedKeypad) {
				// The keypad reports which mode to search in, and that becomes the screen's mode
				// before the search runs.
				mIsArtical = isChangedKeypad;
				textSearch(isChangedKeypad);
			}
		});
        
        mRlTabArtical.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                change2Artical();
            }
        });
        
        mTvTabMath.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                change2Math();
            }
        });
        
	}
    
    /**
     * change2Math and change2Artical mirror each other: each sets mIsArtical, the hint, the keypad
     * and the tab colours, then animates the underline.
     */
    private void change2Math(){
        mIsArtical = false;
        mSearchBox.setHint(getResources().getString(R.string.search_math_hint));
        mMathKeypadView.selectKeypad(true);
        mTvTabArtical.setTextColor(getResources().getColor(R.color.input_text_color));
        mTvTabMath.setTextColor(getResources().getColor(R.color.app_color));
        moveLine(true);
    }
    
    private void change2Artical(){
        mIsArtical = true;
        mSearchBox.setHint(getResources().getString(R.string.search_artical_hint));
        mMathKeypadView.selectKeypad(false);
        mTvTabArtical.setTextColor(getResources().getColor(R.color.app_color));
        mTvTabMath.setTextColor(getResources().getColor(R.color.input_text_color));
        moveLine(false);
    }

    /**
     * Animates translationX over 200 ms: half the screen width for math (540 px on a 1080 px
     * screen, centring the line in the right half), and back to 0 for article.
     */
    private void moveLine(boolean isMath) {
        ObjectAnimator animator = null;
        if (isMath) {
            animator = ObjectAnimator.ofFloat(mMoveLine, "translationX", mScreenWidth * 0.5f);
        } else {
            animator = ObjectAnimator.ofFloat(mMoveLine, "translationX", 0f);
        }
        animator.setDuration(200);
        animator.start();
    }
	
	/**
	 * Records the requested mode and hides the keyboard first, in both branches.
	 */
	private void textSearch(boolean isArtical){
		mIsArtical = isArtical;
		MobclickAgent.onEvent(InputActivity.this, "input_click", "文字搜索按钮");
		showSystemKeypad(false);
		// Offline, ErrorActivity gets a History parcel of the current text, even when it is blank.
		// Online, a blank or whitespace-only query does nothing and the screen stays open.
		if(!JalrevexApplication.getInstance().hasNetwork()){
			Intent intent = new Intent(this, ErrorActivity.class);
			intent.putExtra("error_code", "no_network");
			intent.putExtra("HistoryEntity", (android.os.Parcelable) new History(History.HISTORY_TEXT_TYPE, mSearchBox.getText().toString(), "", "", 0, System.currentTimeMillis(), mIsArtical ? 99 : 0, Language.NONE));
			startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}else{
			String text = mSearchBox.getText().toString();
			if (text.trim().length() > 0) {
				showResult(text);
			}
		}
	}
	
	/**
	 * The "flag-new-result" extra chooses between starting the result in a separate task and
	 * clearing above an existing one; the key and subject ID travel as extras.
	 */
	protected void showResult(String key) {
		Intent intent = new Intent(getActivityContext(), ResultActivity.class);
		int subjectID = 0;
		boolean isAnotherResult = getIntent().getBooleanExtra("flag-new-result", false);
		if(mIsArtical){
			subjectID = 99;
		}else{
			subjectID = 0;
		}
		if (isAnotherResult) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		intent.putExtra("search_key", key);
		intent.putExtra("subjectID", subjectID);
		// 保存历史
		History history = new History(History.HISTORY_TEXT_TYPE, key, "", "", 0, System.currentTimeMillis(), subjectID, Language.NONE);
		// The history row is saved on a background task, so startActivity and finish do not wait
		// for the insert.
		new SaveHistoryTask().executeParallel(history);
		intent.setAction(Intent.ACTION_SEND);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	@Override
	protected void onHeaderClick() {
		// Only a floating screen closes on a header tap, sliding out to the right.
		if(mIsFloating){
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	/**
	 * Inserts the first History passed to it into the histories content provider off the main
	 * thread; any further arguments are ignored.
	 */
	class SaveHistoryTask extends TrackAsyncTask<History, Void, Void> {

		@Override
		protected Void doInBackground(History... params) {
			History history = params[0];
			getContentResolver().insert(JYContract.Histories.CONTENT_URI, history.contentValues());
			return null;
		}
	}
	
	/**
	 * Showing forces the soft keyboard up, toggling it when the box is not the active input
	 * target. Hiding first moves focus to the math keypad, then closes the keyboard for the box's
	 * window.
	 */
	private void showSystemKeypad(boolean show) {
		if (show) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (!imm.isActive(mSearchBox)) {
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			} else {
				imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_FORCED);
			}
		} else {
			mMathKeypadView.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	/**
	 * Swipe and push-message callbacks are accepted but do nothing on this screen.
	 */
	@Override
	protected void onSwipeRight() {
		
	}
	
	@Override
	protected void onSwipeLeft() {
		
	}

	@Override
	public void onMessageReceiver(XGNotification notification) {
	    
	}
}
