/*
 * Three seven-segment digits laid out in a row show a number from 0 to 999 with leading zeros
 * blanked. setValue splits the number into digits and hands each one to its own SevenSegmentView.
 * A tap on a digit goes to the DigitClickListener with that digit's position. The value is saved
 * in and restored from the view's instance state, and on and off colors are pushed to all three
 * digits.
 */
package com.zaltefen.safe_speed_free.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltefen.safe_speed_free.AttrStyleables;

/*
 * We compose a component here to display values as an LCD
 */
public class ThreeDigitsLCD extends LinearLayout {
	
	SevenSegmentView hundreds;
	SevenSegmentView tens;
	SevenSegmentView ones;
	int currentValue = 0;
	private boolean enabled = false;
	private DigitClickListener clickListener = null;


	public ThreeDigitsLCD(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ThreeDigitsLCD(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AttrStyleables.styleable.LCD, 0, 0);
		// Attribute index 4 of the LCD styleable gives the right margin after each digit, 20 when
		// unset.
		int digitMargin = ta.getInt(4, 20);
		ta.recycle();

		setOrientation(HORIZONTAL);
		// The background drawable's draw does nothing, so this container paints nothing behind the
		// digits.
		BlankDrawable background = new BlankDrawable();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) { 
			setBackgroundDrawable(background);
		} else {
			setBackground(background);
		}
		setPadding(0, 0, 0, 0);
		
		hundreds = new SevenSegmentView(context, attrs, defStyle);
		tens = new SevenSegmentView(context, attrs, defStyle);
		ones = new SevenSegmentView(context, attrs, defStyle);

		LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		// One params object is shared by all three digits, each with weight 1 and the margin on
		// its right.
		params.setMargins(0, 0, digitMargin, 0);

		hundreds.setLayoutParams(params);
		// addView throws if the child already has a parent, so any existing parent is detached
		// first.
		if (hundreds.getParent() != null)
			((ViewGroup) hundreds.getParent()).removeView(hundreds);
		addView(hundreds);

		tens.setLayoutParams(params);
		if (tens.getParent() != null)
			((ViewGroup) tens.getParent()).removeView(tens);
		addView(tens);

		ones.setLayoutParams(params);
		if (ones.getParent() != null)
			((ViewGroup) ones.getParent()).removeView(ones);
		addView(ones);

		// hundreds
		hundreds.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clickListener != null) {
					// Digits report positions 1, 2, 3 from left to right: hundreds is 1, tens is
					// 2, ones is 3.
					clickListener.onDigitClick(v, 1);
				}
			}
		});

		// tens
		tens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onDigitClick(v, 2);
				}
			}
		});

		// ones
		ones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onDigitClick(v, 3);
				}
			}
		});
	}

	public ThreeDigitsLCD setClickListener(DigitClickListener l) {
		this.clickListener = l;
		return this;
	}
	
	public void setValue(int k) {
		// For 305: hundreds 3, tens (305-300)/10 = 0, ones 305-300-0 = 5, and the tens 0 still
		// shows because hundreds is nonzero. For 47: hundreds 0 gets -1, tens 4, ones 7. For 5:
		// both hundreds and tens get -1.
		if (k >= 0 && k <= 999) {
			int hundredsdigit = k / 100;
			int tensdigit = k - hundredsdigit * 100;
			tensdigit = tensdigit / 10;
			int onesdigit = k - hundredsdigit * 100 - tensdigit * 10;
			if (hundredsdigit == 0) {
				hundreds.setCurrentValue(-1);
			} else {
				hundreds.setCurrentValue(hundredsdigit);
			}
			if (tensdigit == 0 && hundredsdigit == 0) {
				tens.setCurrentValue(-1);
			} else {
				tens.setCurrentValue(tensdigit);
			}
			ones.setCurrentValue(onesdigit);
		} else { // ERROR simply shows every display the same number.
			// Outside 0..999 the raw value goes to every digit unchanged and is still stored in
			// currentValue.
			hundreds.setCurrentValue(k);
			tens.setCurrentValue(k);
			ones.setCurrentValue(k);
		}
		currentValue = k;
	}

	public int getCurrentValue(){
		return currentValue;
	}

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());

        bundle.putInt("saved_current_value", currentValue);

        return bundle;
    }

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// Restoring goes through setValue so the digits update too; a missing key falls back
			// to 0.
			setValue(bundle.getInt("saved_current_value", 0));
			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	public void setOnColor(int c){
		hundreds.setOnColor(c);
		tens.setOnColor(c);
		ones.setOnColor(c);
	}

	public void setOffColor(int c){
		hundreds.setOffColor(c);
		tens.setOffColor(c);
		ones.setOffColor(c);
	}
	
	/**
	 * Background drawable whose draw does nothing and which reports unknown opacity.
	 */
	class BlankDrawable extends Drawable {

		private Paint paint;

		public BlankDrawable() {
			paint = new Paint();
			paint.setColor(Color.WHITE);
		}

		@Override
		public void draw(Canvas canvas) {}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

	}

}
