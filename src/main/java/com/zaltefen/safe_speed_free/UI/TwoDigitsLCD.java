/*
 * Two seven-segment digits in a row show a number from 0 to 99, including a leading zero. setValue
 * splits the number between the tens and ones SevenSegmentView. A tap on either digit goes to the
 * DigitClickListener with its position, and the value is kept across instance-state save and
 * restore. On and off colors are applied to both digits together.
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

public class TwoDigitsLCD extends LinearLayout {
	
	int currentValue = 0;
	private boolean enabled = false;
	SevenSegmentView tens;
	SevenSegmentView ones;
	private DigitClickListener clickListener = null;

	public TwoDigitsLCD(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TwoDigitsLCD(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AttrStyleables.styleable.LCD, 0, 0);
		// Attribute index 4 of the LCD styleable sets the digit margin, 10 when unset.
		int digitMargin = ta.getInt(4, 10);
		ta.recycle();


		setOrientation(HORIZONTAL);
		BlankDrawable background = new BlankDrawable();

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(background);
		} else {
			setBackground(background);
		}
		setPadding(0, 0, 0, 0);

		tens = new SevenSegmentView(context, attrs, defStyle);
		ones = new SevenSegmentView(context, attrs, defStyle);

		LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		// ones receives the same params object as tens, so the margin set on the next line applies
		// to both digits.
		ones.setLayoutParams(params);
		params.setMargins(0, 0, digitMargin, 0);

		tens.setLayoutParams(params);
		if (tens.getParent() != null)
			((ViewGroup) tens.getParent()).removeView(tens);
		addView(tens);

		if (ones.getParent() != null)
			((ViewGroup) ones.getParent()).removeView(ones);
		addView(ones);

		// tens
		tens.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Positions are 1 for tens and 2 for ones.
				if (clickListener != null) {
					clickListener.onDigitClick(v, 1);
				}
			}
		});

		// ones
		ones.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onDigitClick(v, 2);
				}
			}
		});
	}

	public void setValue(int k) {
		// error checking
		if (k >= 0 && k <= 99) {
			int tensdigit = k / 10;
			tens.setCurrentValue(tensdigit);
			int onesdigit = k - tensdigit * 10;
			ones.setCurrentValue(onesdigit);
		} else {
			// ERROR
			tens.setCurrentValue(k);
			ones.setCurrentValue(k);
		}
		currentValue = k;
	}

	public int getCurrentValue() {
		return currentValue;
	}

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());

        bundle.putInt("saved_current_value", currentValue );

        return bundle;
    }

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// A missing key restores 0 through setValue, which also updates both digits.
			setValue(bundle.getInt("saved_current_value", 0));
			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	public void setOnColor(int c){
		tens.setOnColor(c);
		ones.setOnColor(c);
	}

	public void setOffColor(int c){
		tens.setOffColor(c);
		ones.setOffColor(c);
	}
	
	/**
	 * Background drawable whose draw does nothing, so no background is painted behind the digits.
	 */
	class BlankDrawable extends Drawable {

		private Paint paint;

		public BlankDrawable() {
			paint = new Paint();
			paint.setColor(Color.WHITE);
		}
		
		@Override
		public void draw(Canvas canvas) {

		}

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
