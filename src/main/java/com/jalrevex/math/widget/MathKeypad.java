/*
 * Builds a two-mode input keypad inside an existing RelativeLayout. One mode is a grid of math
 * symbol buttons, created from SYMBOLS into rows defined in layout XML; the other is a pad of
 * eight topic words for compositions. Callers set the screen width and density and register
 * listeners, then call loadKeypad once the layout children exist; after that, selectKeypad only
 * swaps visibility. Every tap goes through handleKeyClick, which turns image keys into text with
 * getSymbol and forwards the result to the key listener. The change link replaces the default
 * words with eight random picks from HOT_TEXT_MORE and rebuilds the word pad.
 */
package com.jalrevex.math.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.math.R;
import com.jalrevex.math.util.DensityUtil;

import java.util.Random;

public class MathKeypad extends RelativeLayout{
	protected OnJalrevexKeyListener mJalrevexKeyListener;
	/**
	 * Each inner array is one row of the symbol grid, in order, and loadKeypad requires the XML
	 * container to have exactly as many child rows as this outer array. Entries containing "IMG"
	 * are drawn as images and turned into text on tap; all others are shown and sent exactly as
	 * written.
	 */
	private static final String[][] SYMBOLS = new String[][]{
		{"+", "-", "×", "÷", "=", "²", "³", "IMG-sqrtroot"},
		{"IMG-onehalf", "IMG-onethird", "IMG-fraction", "°", "'", "·", "π", "%", "[]"},
		{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"},
		{"<", ">", "≤", "≥", "≠", "≈", "//", "⊥", "|"},
		{"±", "≌", "～", "△", "∠", "⊙", "α", "β", "γ", "λ"},
		{"∫", "θ", "φ", "μ", "∵", "∴", "IMG-limit", "∞", "Ø"},
		{"∪", "∩", "⊆", "⊇", "⊄", "⊅", "⊂", "⊃", "∈", "∉"},
		{"IMG-arrowLeft", "IMG-arrowRight", "IMG-arrowUp", "IMG-arrowDown", "IMG-equalLeft", "IMG-equalRight", "IMG-equal-L&R", "IMG-equal-U&D", "ρ"},
		{"ω", "η", "ζ ", "Ω", "Σ", "①", "②", "③"}
	};

	/**
	 * Two rows of four words, shown until the change link is first tapped; initArticalPad reads
	 * only rows 0 and 1.
	 */
	private static final String[][] HOT_TEXT_DEFAULT = {
			{"梦想", "寒假", "童年趣事", "中国梦"},
			{"感恩", "环保", "春天", "雾霾"}
	};
	
	public interface OnArticalClickListener{
		void onArticalClick(boolean isArtical);
	}

	public interface OnJalrevexKeyListener{
		void onMathSymbol(String symbol, boolean fromArtical);
	}

	public OnArticalClickListener articalClickListener;

	public void setOnArticalClickListener(OnArticalClickListener listener){
		articalClickListener = listener;
	}
	
	/**
	 * Pool for changeHotText, split on the ideographic comma; entries keep any surrounding spaces.
	 */
	private static final String HOT_TEXT_MORE = "祖国、母亲、友情、申请书、老师、检讨书、春节、爱国、寒假生活、童年、自我介绍、 理想、家乡、诗歌、散文、小说、议论文、说明文、记述文、书信、周记、日记、观后感、读后感、演讲稿、父亲节、父爱、母爱、妈妈、亲情、暑假、春游、友谊、幸福、运动会、难忘、看图写话、冬天、中考、满分、作文、运动会、高考、素材、感动、名人、故事、诚信、爱、水、青春、哲理、动物、田园、成长、大海、夏天、秋天 ";
	
	/**
	 * Null until changeHotText fills it; initArticalPad reads it only when mIsDefault is false,
	 * and the change link sets that flag just before filling it.
	 */
	private String[][] mHotTextTemp;
	private LinearLayout mContainer;
	private RelativeLayout mCompositionContainer;
	private LinearLayout mLlArticalContainer;
	private Context mContext;
	
	/**
	 * Starts true and is only ever set false, by the change link, so once changed the word pad
	 * keeps using mHotTextTemp, even if loadKeypad runs again.
	 */
	private boolean mIsDefault = true;
	private int mDensityDpi;
	private int mScreenWidth;
	public MathKeypad(Context context, AttributeSet attr) throws Exception{
		super(context, attr);
		mContext = context;
	}
	/**
	 * Read only by loadKeypad to size the buttons, so it must be set before that call.
	 */
	public void setScreenWidth(int screenWidth) {
		mScreenWidth = screenWidth;
	}
	
	/**
	 * Below DENSITY_XHIGH, keys and words get 14sp text and smaller padding and margins; set it
	 * before loadKeypad.
	 */
	public void setDensityDpi(int densityDpi) {
		mDensityDpi = densityDpi;
	}
	public void setOnJalrevexKeyListener(OnJalrevexKeyListener jalrevexKeyListener){
		mJalrevexKeyListener = jalrevexKeyListener;
	}
	/**
	 * Does nothing without a key listener, not even the article callback. Image keys are replaced
	 * by their text form, e.g. "IMG-sqrtroot" becomes "√", and an IMG name with no mapping is sent
	 * as an empty string. Word taps (fromArtical true) also notify the article listener after the
	 * symbol is delivered.
	 */
	public void handleKeyClick(String str, boolean fromArtical){
		if (mJalrevexKeyListener == null){
			return;
		}
		if (str.contains("IMG")){
			str = getSymbol(str);
		}
		mJalrevexKeyListener.onMathSymbol(str, fromArtical);
		if(fromArtical && articalClickListener != null){
			articalClickListener.onArticalClick(fromArtical);
		}
	}
	/**
	 * Only toggles visibility; before loadKeypad has looked up the containers, it silently does
	 * nothing.
	 */
	public void selectKeypad(boolean isQuestion){
		if(mContainer== null||mCompositionContainer==null){
			return;
		}
		if (isQuestion) {
			mCompositionContainer.setVisibility(View.INVISIBLE);
			mContainer.setVisibility(View.VISIBLE);
		} else{
			mContainer.setVisibility(View.INVISIBLE);
			mCompositionContainer.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Needs the inflated children button_container, composition_container and
	 * ll_artical_container. It appends buttons to the existing rows without clearing them, so each
	 * call adds another set of keys to every row.
	 */
	public void loadKeypad(boolean isQuestion) throws Exception{
		mContainer = findViewById(R.id.button_container);
		mCompositionContainer = findViewById(R.id.composition_container);
		mLlArticalContainer = findViewById(R.id.ll_artical_container);
		if (isQuestion) {
			mContainer.setVisibility(View.VISIBLE);
			mCompositionContainer.setVisibility(View.INVISIBLE);
		} else{
			mContainer.setVisibility(View.INVISIBLE);
			mCompositionContainer.setVisibility(View.VISIBLE);
		}
		// This check backs the getChildAt(i) casts below; a mismatch aborts before any button is
		// added.
		if (mContainer.getChildCount() != SYMBOLS.length){
			throw new Exception("Column defined in math_keypad.xml does not match that in MathKeypad.java!");
		}
		// ten buttons per row, minus the side margins
		int buttonWidth = (mScreenWidth - 6 * 2) / 10;
		// Fallback 3:4 shape; for example, a 1080 px width gives (1080 - 12) / 10 = 106 px wide
		// and 106 * 4 / 3 = 141 px high.
		int buttonHeight = buttonWidth * 4 / 3;

		Drawable drawable = getResources().getDrawable(R.drawable.num_background);
		if (drawable != null) {
			// When the key background drawable loads, its intrinsic height replaces the 3:4
			// estimate, so every key matches the image height.
			buttonHeight = drawable.getIntrinsicHeight();
		}
		for(int i =0; i < SYMBOLS.length; i++){
			LinearLayout row = (LinearLayout)mContainer.getChildAt(i);
			
			for(int j =0; j < SYMBOLS[i].length; j++){
				SymbolButton button = new SymbolButton(mContext);
				if (SYMBOLS[i][j].contains("IMG")) {
					button.setImageResId(getImgResId(SYMBOLS[i][j]));
				}
				else {
					button.setImageResId(R.drawable.num_background);
					button.setText(SYMBOLS[i][j]);
				}
				// The raw table entry, not the displayed text, is kept as the tag, so the click
				// handler can still recognise IMG keys.
				button.setTag(SYMBOLS[i][j]);

				button.setHeight(buttonHeight);

				// Width is set on the view here and again on its layout params below, both as
				// buttonWidth - 2, which is 104 px in the 1080 px example.
				button.setWidth(buttonWidth - 2);
				button.setGravity(Gravity.CENTER);
				button.setBackgroundColor(Color.argb(0, 0, 0, 0));
				button.setTextColor(Color.argb(255, 105, 105, 105));
				// On addView the row supplies default layout params, which is why getLayoutParams
				// below is non-null and castable to MarginLayoutParams; the layout steps below
				// must stay after this call.
				row.addView(button);
				if (mDensityDpi < DisplayMetrics.DENSITY_XHIGH) {
					button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

				}
				ViewGroup.LayoutParams lp = button.getLayoutParams();
				lp.width = buttonWidth - 2;
				button.setLayoutParams(lp);

				ViewGroup.MarginLayoutParams marginLayoutParams = (MarginLayoutParams)button.getLayoutParams();
				marginLayoutParams.setMargins(2, 2, 2, 2);
				button.setLayoutParams(marginLayoutParams);
				button.setPadding(0, 0, 0, 0);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Symbol keys always report fromArtical false, so the article listener is
						// not told.
						handleKeyClick(v.getTag().toString(), false);
					}
				});
			}
		}

		TextView changeArtical = findViewById(R.id.tv_artical_change);
		changeArtical.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cleared before changeHotText so that its call to initArticalPad reads the random
				// words instead of the defaults.
				mIsDefault = false;
				changeHotText();
			}
		});
		initArticalPad(mIsDefault);
	}

	/**
	 * Rebuilds the first two child rows of the word container from scratch, removing old views
	 * first, so it can run every time the words change. The context must be an Activity, because
	 * the display metrics are read through a cast.
	 */
	private void initArticalPad(boolean isDefault) {
		int paddingTextView = DensityUtil.dip2px(mContext, 2);
		for (int i = 0; i < 2; i++) {
			LinearLayout linearLayout = (LinearLayout)mLlArticalContainer.getChildAt(i);
			linearLayout.removeAllViews();
			String[][] hotText = HOT_TEXT_DEFAULT;
			if (!isDefault) {
				hotText = mHotTextTemp;
			}
			for (int j = 0; j < hotText[i].length; j++) {
				TextView textView = new TextView(mContext);
				textView.setText(hotText[i][j]);
				textView.setTag(hotText[i][j]);
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(getResources().getColor(R.color.input_btn_artical));
				textView.setBackgroundResource(R.drawable.bg_textview);
				linearLayout.addView(textView);

				// On low-density screens, pixel width picks a size class. Above 540 px, words get
				// 14sp text, 2 dp vertical and 4 dp horizontal padding, and 8 px side margins;
				// otherwise 4 dp by 8 dp padding and 12 px margins. XHIGH and above get 6 dp by 12
				// dp padding and 20 px margins.
				DisplayMetrics dm = DensityUtil.getDisplayMetrics((Activity) mContext);

				if (mDensityDpi < DisplayMetrics.DENSITY_XHIGH) {
					if (dm.widthPixels > 540) {
						textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
						textView.setPadding(paddingTextView * 2, paddingTextView,
								paddingTextView * 2, paddingTextView);
					}
					else {
						textView.setPadding(paddingTextView * 4, paddingTextView * 2,
								paddingTextView * 4, paddingTextView * 2);
					}

				}
				else {
					textView.setPadding(paddingTextView * 6, paddingTextView * 3,
							paddingTextView * 6, paddingTextView * 3);
				}
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)textView.getLayoutParams();
				layoutParams.width = LayoutParams.WRAP_CONTENT;
				textView.setLayoutParams(layoutParams);

				MarginLayoutParams marginLayoutParams = (MarginLayoutParams)textView.getLayoutParams();
				if (mDensityDpi < DisplayMetrics.DENSITY_XHIGH) {
					if (dm.widthPixels > 540) {
						marginLayoutParams.setMargins(8, 2, 8, 2);
					}
					else {
						marginLayoutParams.setMargins(12, 2, 12, 2);
					}
				} else {
					marginLayoutParams.setMargins(20, 2, 20, 2);
				}
				textView.setLayoutParams(marginLayoutParams);
				textView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Word taps report fromArtical true, which also fires the article listener
						// in handleKeyClick.
						handleKeyClick(v.getTag().toString(), true);
					}
				});
			}
		}
	}
	/**
	 * Gives the text sent for each image key, covering more names than SYMBOLS uses; IMG-super,
	 * IMG-sub and any unmatched name yield an empty string.
	 */
	private String getSymbol(String symbol){
		if ("IMG-onehalf".equals(symbol))
			return "1/2";
		else if ("IMG-onethird".equals(symbol))
			return "1/3";
		else if ("IMG-super".equals(symbol))
			return "";
		else if ("IMG-sub".equals(symbol))
			return "";
		else if ("IMG-fraction".equals(symbol))
			return "/";
		else if ("IMG-sqrtroot".equals(symbol))
			return "√";
		else if ("IMG-limit".equals(symbol))
			return "lim";
		else if ("IMG-not".equals(symbol))
			return "┐";
		else if ("IMG-x".equals(symbol))
			return "x";
		else if ("IMG-arrowLeft".equals(symbol))
			return "←";
		else if ("IMG-arrowRight".equals(symbol))
			return "→";
		else if ("IMG-arrowUp".equals(symbol))
			return "↑";
		else if ("IMG-arrowDown".equals(symbol))
			return "↓";
		else if ("IMG-equalLeft".equals(symbol))
			return "⇐";
		else if ("IMG-equalRight".equals(symbol))
			return "⇒";
		else if ("IMG-equal-L&R".equals(symbol))
			return "⇔";
		else if ("IMG-equal-U&D".equals(symbol))
			return "⇌";
		
		
		return "";
	}

	/**
	 * Gives the image for each IMG key, using the same names as getSymbol. An unmatched name falls
	 * back to the one-half image, so a new IMG entry needs a case in both methods.
	 */
	private int getImgResId(String imgStr){

		if ("IMG-onehalf".equals(imgStr))
			return R.drawable.num_onehalf;
		else if ("IMG-onethird".equals(imgStr))
			return R.drawable.num_onethird;
		else if ("IMG-super".equals(imgStr))
			return R.drawable.num_separ1;
		else if ("IMG-sub".equals(imgStr))
			return R.drawable.num_separ2;
		else if ("IMG-fraction".equals(imgStr))
			return R.drawable.num_separ;
		else if ("IMG-sqrtroot".equals(imgStr))
			return R.drawable.num_square_root;
		else if ("IMG-limit".equals(imgStr))
			return R.drawable.num_lim;
		else if ("IMG-not".equals(imgStr))
			return R.drawable.num_none; 
		else if ("IMG-x".equals(imgStr))
			return R.drawable.num_x;
		else if ("IMG-arrowLeft".equals(imgStr))
			return R.drawable.num_arrow_left;
		else if ("IMG-arrowRight".equals(imgStr))
			return R.drawable.num_arrow_right;
		else if ("IMG-arrowUp".equals(imgStr))
			return R.drawable.num_arrow_up;
		else if ("IMG-arrowDown".equals(imgStr))
			return R.drawable.num_arrow_down;
		else if ("IMG-equalLeft".equals(imgStr))
			return R.drawable.num_equal_left;
		else if ("IMG-equalRight".equals(imgStr))
			return R.drawable.num_equal_right;
		else if ("IMG-equal-L&R".equals(imgStr))
			return R.drawable.num_equal_lr;
		else if ("IMG-equal-U&D".equals(imgStr))
			return R.drawable.num_equal_ud;
		return R.drawable.num_onehalf;
	}
	/**
	 * Fills a fresh 2 by 4 grid by drawing independently from the split pool, so the same word can
	 * appear more than once; the pad is then rebuilt with mIsDefault already false.
	 */
	private void changeHotText() {
		String[] split = HOT_TEXT_MORE.split("、");
		int hotText_row = 2;
		int hotText_col = 4;
		mHotTextTemp = new String[hotText_row][hotText_col];
		for (int i = 0; i < hotText_row; i++) {
			for (int j = 0; j < hotText_col; j++) {
				Random random = new Random();
				int wordIndex = random.nextInt(split.length);
				mHotTextTemp[i][j] = split[wordIndex];
			}
		}
		initArticalPad(mIsDefault);
	}
}
