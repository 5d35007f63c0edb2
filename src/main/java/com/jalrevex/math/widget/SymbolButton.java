/*
 * Button that draws a bitmap centered behind its text and handles touches itself: pressing darkens
 * the bitmap through a color filter and darkens the text color, and lifting restores both and
 * fires the click.
 */
package com.jalrevex.math.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class SymbolButton extends Button{
	private Bitmap mImage;
	private Paint mPaint;
	private ColorMatrix mMatrix;
	
	public SymbolButton(Context context) {
		super(context);
		setFocusable(true);
		setClickable(true);
		mMatrix = new ColorMatrix();
		// Scales red, green and blue by 0.4 and keeps alpha, so a channel of 200 draws as 80.
		mMatrix.set(new float[] {
				0.40f, 0, 0, 0, 0,
				0, 0.40f, 0, 0, 0,
				0, 0, 0.40f, 0, 0,
				0, 0, 0, 1, 0});
		mPaint = new Paint();
		initListeners();
	}
	

	private void initListeners() {
		this.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Every event is consumed, so the button's own touch handling does not run; the
				// click fires on any ACTION_UP, wherever the finger lifts.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mPaint.setColorFilter(new ColorMatrixColorFilter(mMatrix));
					SymbolButton.this.setTextColor(Color.argb(255, 42, 42, 42));
					break;
				case MotionEvent.ACTION_UP:
					v.performClick();
					mPaint.reset();
					mPaint.setColorFilter(null);
					SymbolButton.this.setTextColor(Color.argb(255, 105, 105, 105));
					break;
				case MotionEvent.ACTION_CANCEL:
					mPaint.reset();
					mPaint.setColorFilter(null);
					SymbolButton.this.setTextColor(Color.argb(255, 105, 105, 105));
					break;
				default:
					break;
				}
				invalidate();
				return true;
			}
		});
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (mImage != null) {
			// Centers the bitmap: a 48-wide image on a 120-wide button starts at x 36. It is drawn
			// before the text, so the text lies over it.
			int x = (getWidth() - mImage.getWidth()) / 2;
			int y = (getHeight() - mImage.getHeight()) / 2;
			canvas.drawBitmap(mImage,x,y,mPaint);
		}
		super.onDraw(canvas);
	}
	
	public void setImageResId(int resId) {
		// Clears the background and text so only the bitmap shows.
		this.setBackgroundColor(Color.argb(0, 0, 0, 0));
		mImage = BitmapFactory.decodeResource(this.getContext().getResources(), resId);
		this.setText("");
	}

}
