/*
 * Shows an HH:MM clock on four seven-segment digits, with a two-dot colon between hours and
 * minutes. Once start is called, a runnable posted on a handler every 500 ms toggles the colon and
 * passes the current time to setTime. setTime splits hours and minutes into tens and ones digits.
 * The loop ends when the view leaves its window. The last hours and minutes are saved and restored
 * with the instance state, and the color setters pass colors to every digit and to the colon.
 */
package com.zaltefen.safe_speed_free.UI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltefen.safe_speed_free.MainActivity;

public class LCDClock extends LinearLayout {
	SevenSegmentView hoursTens;
	SevenSegmentView hoursOnes;
	SevenSegmentView minutesTens;
	SevenSegmentView minutesOnes;

	TwoDots colon;
	/**
	 * Holds the colon state the ticker last set; it starts true to match the colon lit in the
	 * constructor.
	 */
	boolean colonOn = true;

	int hours = 0;
	int minutes = 0;
	private boolean active = false;
	/**
	 * Handler with no overrides, used only to schedule ticker; its implicit no-argument Handler
	 * constructor binds it to the Looper of the thread that constructs the view.
	 */
	private final TickHandler handler = new TickHandler();
	private DigitClickListener listener = null;
	/**
	 * Reused on every tick and reset to the current time by setToNow.
	 */
	Time time = new Time();
	Activity activity;
	// Blinks the colon and refreshes the time every half second
	private Runnable ticker = new MainActivity.ActivityRunnable(activity){
				@Override
				public void run() {
					// Toggling every 500 ms keeps the colon lit for half a second and dark for
					// half a second.
					if (colonOn) {
						colon.setCurrentValue(0);
						colonOn = false;
					} else {
						colon.setCurrentValue(1);
						colonOn = true;
					}
					// The runnable reposts itself before doing any work, so the 500 ms cycle keeps
					// going until the view is detached from its window.
					handler.postDelayed(this, 500);

					// The digits are refreshed on every tick, so a new minute appears within 500
					// ms.
					time.setToNow();
					setTime(time.hour, time.minute);
				}
			};

	
	@SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public LCDClock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        BlankDrawable background = new BlankDrawable();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(background);
        } else {
            setBackground(background);
        }
        setPadding(0, 0, 0, 0);
        hoursTens = new SevenSegmentView(context, attrs, defStyleAttr);
        hoursOnes = new SevenSegmentView(context, attrs, defStyleAttr);
        minutesTens = new SevenSegmentView(context, attrs, defStyleAttr);
        minutesOnes = new SevenSegmentView(context, attrs, defStyleAttr);
        colon = new TwoDots(context, attrs, defStyleAttr);

        // Right margin in pixels, applied through the shared digitsParams.
        int digitMargin = 10;

        // This one LayoutParams object is shared by all five children, so the margin set below
        // also reaches hoursOnes and minutesOnes, which were given it earlier.
        LayoutParams digitsParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
        digitsParams.gravity = Gravity.CENTER_VERTICAL;

        hoursOnes.setLayoutParams(digitsParams);
        // addView rejects a child that already has a parent, so any parent is detached first.
        if (hoursOnes.getParent() != null)
            ((ViewGroup) hoursOnes.getParent()).removeView(hoursOnes);

        minutesOnes.setLayoutParams(digitsParams);
        if (minutesOnes.getParent() != null)
            ((ViewGroup) minutesOnes.getParent()).removeView(minutesOnes);


        digitsParams.setMargins(0, 0, digitMargin, 0);

        hoursTens.setLayoutParams(digitsParams);
        if (hoursTens.getParent() != null)
            ((ViewGroup) hoursTens.getParent()).removeView(hoursTens);
        addView(hoursTens);

        addView(hoursOnes);

        colon.setLayoutParams(digitsParams);
        if (colon.getParent() != null)
            ((ViewGroup) colon.getParent()).removeView(colon);
        addView(colon);

        minutesTens.setLayoutParams(digitsParams);
        if (minutesTens.getParent() != null)
            ((ViewGroup) minutesTens.getParent()).removeView(minutesTens);
        addView(minutesTens);
        addView(minutesOnes);

        // colonOn starts true, so the colon is lit before the first tick.
        if (colonOn)
            colon.setCurrentValue(1);

    }

	public LCDClock(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * removeCallbacks drops every pending post of ticker, which ends the self-reposting loop once
	 * the view leaves its window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(ticker);
	}

	/**
	 * The first tick runs after 500 ms; each call starts one more self-reposting chain of ticker.
	 */
	public void start(Activity activity) {
		this.activity = activity;
		handler.postDelayed(ticker,500);
	}

	/**
	 * 
	 * @param newHourVal
	 *            - 24 hour value
	 * @param newMinuteVal
	 *            - minute value
	 */
	public void setTime(int newHourVal, int newMinuteVal) {
		// Each pair accepts 0 to 99 and blanks both of its digits with -1 otherwise; within range
		// the leading zero is kept, so 7 hours and 5 minutes show as 07 05.
		if (newHourVal < 0 || newHourVal > 99) {
			hoursTens.setCurrentValue(-1);
			hoursOnes.setCurrentValue(-1);
		} else {
			// Example: 23 gives digit1 23 / 10 = 2 and digit2 23 - 20 = 3.
			int digit1 = newHourVal / 10;
			hoursTens.setCurrentValue(digit1);

			int digit2 = newHourVal - (digit1 * 10);
			hoursOnes.setCurrentValue(digit2);

		}

		if (newMinuteVal < 0 || newMinuteVal > 99) {
			minutesTens.setCurrentValue(-1);
			minutesOnes.setCurrentValue(-1);
		} else {
			int digit1 = newMinuteVal / 10;
			minutesTens.setCurrentValue(digit1);

			int digit2 = newMinuteVal - (digit1 * 10);
			minutesOnes.setCurrentValue(digit2);

		}
		// Raw values are stored even when out of range, and these are what onSaveInstanceState
		// writes.
		hours = newHourVal;
		minutes = newMinuteVal;

	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// The superclass state, hours and minutes are wrapped in one Bundle and read back with the
		// same keys on restore.
		Bundle bundle = new Bundle();
		bundle.putParcelable("superState", super.onSaveInstanceState());
		bundle.putInt("saved_current_value_hours", hours);
		bundle.putInt("saved_current_value_mins", minutes);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// Missing keys fall back to 00:00; once started, the ticker overwrites the restored
			// time on its next run.
			setTime(bundle.getInt("saved_current_value_hours", 0),
					bundle.getInt("saved_current_value_mins", 0));
			state = bundle.getParcelable("superState");
		}
		super.onRestoreInstanceState(state);
	}

	/**
	 * Passes the color to every digit and the colon; nothing is stored here.
	 */
	public void setOnColor(int color) {
		hoursTens.setOnColor(color);
		hoursOnes.setOnColor(color);
		minutesTens.setOnColor(color);
		minutesOnes.setOnColor(color);
		colon.setOnColor(color);
	}

	public void setOffColor(int color) {
		hoursTens.setOffColor(color);
		hoursOnes.setOffColor(color);
		minutesTens.setOffColor(color);
		minutesOnes.setOffColor(color);
		colon.setOffColor(color);
	}

	/**
	 * Background drawable that draws nothing and ignores alpha and color filters.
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

	@SuppressLint("HandlerLeak")
	private static class TickHandler extends Handler {
	}
}
