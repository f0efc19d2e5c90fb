/*
 * Shows a number on four seven-segment digit views laid out in a row. It shows either an integer
 * from 0 to 9999 with leading zeros blanked or, after setDecimalMode(true), a value from 0 to 99
 * with one decimal digit and a lit dot. The constructor builds the digits, reads colors and
 * spacing from the LCD styleable, and wires each digit to report its position to a
 * DigitClickListener. setDecimalMode swaps child views so the dot sits before the last digit, and
 * the two setValue overloads split a number into digits for the SevenSegmentViews, using -1 for
 * blanked positions. The last integer value is saved and restored with the instance state.
 */
package com.zaltefen.safe_speed_free.UI;

import android.annotation.SuppressLint;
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
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zaltefen.safe_speed_free.AttrStyleables;

public class FourDigitsLCD extends LinearLayout {

	/**
	 * Side length in pixels of the square decimal point; it is static, so every instance shares
	 * it.
	 */
	private static int dotSize = 10;

	int currentValue = 0; //Last value set, kept with the instance state

	int spare = 0;

	boolean decimalMode = false;
	/**
	 * True when the last setValue(float) was in range; the color setters use it to decide whether
	 * the dot follows onColor or offColor.
	 */
	boolean valid = false;

	private boolean unusedFlag = false;

	SevenSegmentView digitThousands;
	SevenSegmentView digitHundreds;
	SevenSegmentView digitTens;
	SevenSegmentView digitOnes;

	ImageView decimalPoint;

	/**
	 * Receives digit clicks; while null, clicks are ignored.
	 */
	private DigitClickListener listener = null;

	int onColor;
	int offColor;

	@SuppressLint("NewApi")
	public FourDigitsLCD(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setOrientation(HORIZONTAL);
		// A background that paints nothing; setBackground only exists from API 16, so older
		// releases (and 16 itself here) take the deprecated call.
		BlankDrawable background = new BlankDrawable();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			setBackgroundDrawable(background);
		} else {
			setBackground(background);
		}
		setPadding(0, 0, 0, 0);
		// All four digits and the dot receive the same AttributeSet and style as this layout.
		digitThousands = new SevenSegmentView(context, attrs, defStyleAttr);
		digitHundreds = new SevenSegmentView(context, attrs, defStyleAttr);
		digitTens = new SevenSegmentView(context, attrs, defStyleAttr);
		digitOnes = new SevenSegmentView(context, attrs, defStyleAttr);
		decimalPoint = new ImageView(context, attrs, defStyleAttr);

		// Index 2 gives the lit color (default green), index 1 the unlit color (default black) and
		// index 4 the spacing after each digit (default 20); the array is recycled once these are
		// read.
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AttrStyleables.styleable.LCD, 0, 0);
		onColor = ta.getColor(2, Color.GREEN);
		offColor = ta.getColor(1, Color.BLACK);
		int digitMargin = ta.getInt(4, 20);
		ta.recycle();

		decimalPoint.setMaxHeight(dotSize);
		decimalPoint.setMinimumHeight(dotSize);
		decimalPoint.setMaxWidth(dotSize);
		decimalPoint.setMinimumWidth(dotSize);
		// The dot starts unlit and is lit only once an in-range decimal value is shown.
		decimalPoint.setBackgroundColor(offColor);

		//Set up weight for two digit mode
		LayoutParams digitsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		LayoutParams dotPointParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		//Set up margins so the dot point is between two digits at the bottom
		dotPointParams.setMargins(0,0, digitMargin+(digitOnes.getWidth()/2), (digitOnes.getWidth()/2) );
		// Bottom gravity keeps the dot level with the base of the digits in the horizontal row.
		dotPointParams.gravity = Gravity.BOTTOM;
		decimalPoint.setLayoutParams(dotPointParams);

		// The right margin spaces each digit from the next; all four digits share this one
		// LayoutParams object, so any later change applies to all of them.
		digitsParams.setMargins(0, 0, digitMargin, 0);

		digitThousands.setLayoutParams(digitsParams);
		// addView rejects a child that already has a parent, so any parent is detached first.
		if (digitThousands.getParent() != null) ((ViewGroup) digitThousands.getParent()).removeView(digitThousands);
		addView(digitThousands);

		digitHundreds.setLayoutParams(digitsParams);
		if (digitHundreds.getParent() != null) ((ViewGroup) digitHundreds.getParent()).removeView(digitHundreds);
		addView(digitHundreds);

		digitTens.setLayoutParams(digitsParams);
		if (digitTens.getParent() != null) ((ViewGroup) digitTens.getParent()).removeView(digitTens);
		addView(digitTens);

		digitOnes.setLayoutParams(digitsParams);
		if (digitOnes.getParent() != null) ((ViewGroup) digitOnes.getParent()).removeView(digitOnes);
		addView(digitOnes);

		// Positions are reported left to right, 1 for thousands through 4 for ones, in both modes.
		digitThousands.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null)
					listener.onDigitClick(view, 1);
			}
		});

		digitHundreds.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null)
					listener.onDigitClick(view, 2);
			}
		});

		digitTens.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null)
					listener.onDigitClick(view, 3);
			}
		});

		digitOnes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(listener != null)
					listener.onDigitClick(view, 4);
			}
		});

	}

	public FourDigitsLCD(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * In decimal mode the row becomes thousands, hundreds, dot, ones, with the tens digit removed;
	 * leaving decimal mode restores thousands, hundreds, tens, ones. Call only when the mode
	 * actually changes, since the swaps assume the children match the opposite mode.
	 */
	public void setDecimalMode(boolean mode) {
		decimalMode = mode;
		if(mode) {
			//Switch to two digit mode
			removeView(digitTens);
			removeView(digitOnes);
			addView(decimalPoint);
			addView(digitOnes);
		} else {
			//Switch back to normal four digit mode
			removeView(digitOnes);
			removeView(decimalPoint);
			addView(digitTens);
			addView(digitOnes);
		}
		invalidate();
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public FourDigitsLCD setOnDigitClickListener(DigitClickListener newListener) {
		listener = newListener;
		return this;
	}

	/**
	 * Shows a value from 0 to 99 with one decimal digit; only used in decimal mode.
	 */
	public void setValue(float newValue) {
		// Ignored outside decimal mode, where the tens digit is shown instead of the dot.
		if(!decimalMode) return;
		// The check is written as a negated range test, so NaN, which fails every comparison, also
		// takes the out-of-range branch and blanks the display.
		if (!(newValue >= 0 && newValue <= 99)) {//Out of range
			decimalPoint.setBackgroundColor(offColor);
			valid = false;
			digitThousands.setCurrentValue(-1);
			digitHundreds.setCurrentValue(-1);
			digitOnes.setCurrentValue(-1);
		} else {
			decimalPoint.setBackgroundColor(onColor);
			valid = true;
			//Round value to integer to avoid floating point inaccuracies
			int value = Math.round(newValue * 10f);
			// Example: 12.34 gives value 123, digit1 1, digit2 23, digit3 2 and digit4 3, shown as
			// 12.3; 5.0 gives value 50 and shows a blank, 5, dot, 0.
			int digit1 = value / 100;
			int digit2 = value - (digit1 * 100);
			int digit3 = digit2 / 10;
			int digit4 = digit2 - (digit3 * 10);

			// Only the leading digit is blanked; digit3 is always shown, so 0.5 reads as 0.5.
			if (digit1 == 0) {
				digitThousands.setCurrentValue(-1);
			} else {
				digitThousands.setCurrentValue(digit1);

			}

			digitHundreds.setCurrentValue(digit3);

			digitOnes.setCurrentValue(digit4);
		}

		invalidate();
	}

	/**
	 * Splits 0 to 9999 into four digits and blanks leading zeros; the ones digit is always shown,
	 * so 0 displays as a single 0. When the value is out of range or the view is in decimal mode,
	 * the raw value goes unchanged to every digit view.
	 */
	public void setValue(int newValue) {
		if (newValue < 0 || newValue > 9999 || decimalMode) {
			digitThousands.setCurrentValue(newValue);
			digitHundreds.setCurrentValue(newValue);
			digitTens.setCurrentValue(newValue);
			digitOnes.setCurrentValue(newValue);
		} else {
			// Example: 305 gives digit1 0, digit2 305, digit3 3, digit4 5, digit5 0 and digit6 5,
			// shown as blank, 3, 0, 5; the tens zero stays lit because a higher digit is nonzero.
			int digit1 = newValue / 1000;
			int digit2 = newValue - (digit1 * 1000);
			int digit3 = digit2 / 100;
			int digit4 = digit2 - (digit3 * 100);
			int digit5 = digit4 / 10;
			int digit6 = digit4 - (digit5 * 10);

			if (digit1 == 0) {
				digitThousands.setCurrentValue(-1);

			} else {
				digitThousands.setCurrentValue(digit1);

			}

			if (digit3 == 0 && digit1 == 0) {
				digitHundreds.setCurrentValue(-1);

			} else {
				digitHundreds.setCurrentValue(digit3);

			}

			if (digit5 == 0 && digit3 == 0 && digit1 == 0) {
				digitTens.setCurrentValue(-1);

			} else {
				digitTens.setCurrentValue(digit5);

			}

			digitOnes.setCurrentValue(digit6);
		}
		// Stored even when out of range; only this overload updates it, so decimal values are not
		// saved.
		currentValue = newValue;

	}

	public int getCurrentValue() {
		return currentValue;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// The superclass state is wrapped in a Bundle together with the current value;
		// onRestoreInstanceState unwraps it with the same keys.
		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putInt("saved_current_value", currentValue);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// Restoring goes through setValue(int), so the digits are redrawn; the unwrapped
			// superclass state is then passed on, because the superclass expects its own state
			// rather than the Bundle.
			setValue(bundle.getInt("saved_current_value", 0));
			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	public void setOnColor(int color) {
		onColor = color;
		digitThousands.setOnColor(color);
		digitHundreds.setOnColor(color);
		digitTens.setOnColor(color);
		digitOnes.setOnColor(color);
		// The dot takes the lit color only while a valid decimal value is displayed.
		if(valid) decimalPoint.setBackgroundColor(color);
	}

	public void setOffColor(int color) {
		offColor = color;
		digitThousands.setOffColor(color);
		digitHundreds.setOffColor(color);
		digitTens.setOffColor(color);
		digitOnes.setOffColor(color);
		// The dot takes the unlit color only while no valid decimal value is shown.
		if(!valid) decimalPoint.setBackgroundColor(color);
	}

	/**
	 * Background drawable that draws nothing, ignores alpha and color filters, and reports UNKNOWN
	 * opacity.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	class BlankDrawable extends Drawable {

		private Paint paint = new Paint();

		public BlankDrawable() {
			paint.setColor(Color.WHITE);
		}

		@Override
		public void draw(Canvas canvas) {
			//Draw Nothing

		}

		@Override
		public void setAlpha(int alpha) {

		}

		@Override
		public void setColorFilter(ColorFilter cf) {

		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
	}

}
