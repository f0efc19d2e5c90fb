/*
 * Draws a horizontal bar of fixed-size rectangular segments and lights the share of them that
 * progress is of maxProgress. Callers can add marker segments by id at positions on the progress
 * scale. A marker in state 2 colors the unlit bar segment at its position. A marker in state 1
 * (blinking) or 0 (active) makes updateSegments take that marker's paints to override the bar's
 * own lit and unlit paints. A blinking override lasts five draws, counted down in onDraw, while
 * toggleBlink switches an active override on and off.
 */
package com.zaltefen.safe_speed_free.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.zaltefen.safe_speed_free.AttrStyleables;
import com.zaltefen.safe_speed_free.R;

import java.util.ArrayList;

/**
 * Segmented progress bar for LCDs
 *
 */
public class LCDProgressBar extends View {
	private Path path;
	private Paint onPaint;
	private Paint offPaint;
	private int onColor;
	private int offColor;
	private int outlineColor;
	private Marker listener;
	/**
	 * Current progress, kept between 0 and maxProgress by setProgress and readAttributes.
	 */
	private float progress;
	private float maxProgress = 100;
	private int spareE = 0;
	private int spareF = 0;
	private Rect bounds = new Rect();

	/**
	 * Override paints taken from the first blinking or active segment; both are null when there is
	 * none.
	 */
	private Paint segmentOnPaint = null;
	private Paint segmentOffPaint = null;
	/**
	 * Number of draws left before a blinking override ends.
	 */
	private int blinkTicks = 0;
	private boolean blinking = false;
	/**
	 * Whether an active override is currently in its visible phase; toggleBlink flips it.
	 */
	private boolean blinkOn = false;


	private ArrayList<Segment> segments = new ArrayList<Segment>();


	public LCDProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public LCDProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}


	/**
	 * Appends a marker in state 2, so it is drawn at pos on the next redraw; list order decides
	 * which segment updateSegments picks. Nothing is invalidated here.
	 */
	public void addSegment(int id, float pos, int onColor, int offColor, int group)
	{
		Segment seg = new Segment();
		seg.id = id;
		seg.position = pos;
		seg.onPaint = new Paint();
		seg.onPaint.setStyle(Paint.Style.FILL);
		seg.onPaint.setColor(onColor);
		seg.onPaint.setStrokeWidth(1f);
		seg.onPaint.setAntiAlias(true);

		seg.offPaint = new Paint();
		seg.offPaint.setStyle(Paint.Style.FILL);
		seg.offPaint.setColor(offColor);
		seg.offPaint.setStrokeWidth(1f);
		seg.offPaint.setAntiAlias(true);
		seg.state = 2; //On
		seg.group = group;
		segments.add(seg);
	}

	public void clear()
	{
		// Emptying the list lets updateSegments drop any override paints.
		this.segments.clear();
		updateSegments();
	}

	public void setSegmentBlinking(int id, boolean turnBlinkOn)
	{

		// Every segment with a matching id is changed, so segments sharing an id change together;
		// true sets state 1 (blinking) and false sets state 0 (active).
		for (Segment seg : this.segments) {
			if(seg.id == id) {
				if(turnBlinkOn)
					seg.state = 1;
				else
					seg.state = 0;
			}
		}
		updateSegments();
	}

	public void setSegmentOn(int id)
	{

		for (Segment seg : this.segments) {
			if(seg.id == id) {
				// State 2 turns the segment back into a plain marker and removes it as an override
				// candidate.
				seg.state = 2;
			}
		}
		updateSegments();
	}

	private void updateSegments()//Called when Blink state changes
	{
		//Scan through segments and take the paints of the first blinking or active one.

		boolean segmentFound = false;
		// The state is reset first, so no override and no countdown remain when no segment is
		// blinking or active.
		blinkTicks = 0;
		this.blinking = false;
		for (Segment seg : this.segments) {
			if (seg.state == 1) {// Blinking
				segmentOffPaint = seg.offPaint;
				segmentOnPaint = seg.onPaint;
				segmentFound = true;
				blinkTicks = 5;
				this.blinking = true;
				// Only the first matching segment in list order is used; later ones are ignored
				// until it changes state.
				break;
			} else if (seg.state == 0) { // Active
				segmentFound = true;
				blinkTicks = 0;
				this.blinking = false;
				segmentOffPaint = seg.offPaint;
				segmentOnPaint = seg.onPaint;
				break;
			}

		}
		if(!segmentFound) {//None were active
			segmentOffPaint = null;
			segmentOnPaint = null;
		} else {
			// A new override starts in its visible phase.
			blinkOn = true;
		}
		invalidate();
	}

	public void toggleBlink() {
		// With no override there is nothing to toggle; the bar's own paints never blink.
		if(segmentOnPaint == null) return;
		if(blinkOn)
			blinkOn = false;
		else
			blinkOn = true;
		invalidate();

	}

	/**
	 * Attributes must be read before the paints are built, because the paints take onColor and
	 * offColor from them.
	 */
	private void init(Context context, AttributeSet attrs) {
		readAttributes(context, attrs);

		onPaint = new Paint();
		offPaint = new Paint();
		path = new Path();

		onPaint.setStyle(Paint.Style.FILL);
		onPaint.setColor(onColor);
		onPaint.setStrokeWidth(1f);
		onPaint.setAntiAlias(true);

		offPaint.setStyle(Paint.Style.FILL);
		offPaint.setColor(offColor);
		offPaint.setStrokeWidth(1f);
		offPaint.setAntiAlias(true);

	}

	private TypedArray obtainAttributes(Context context, AttributeSet attrs, int[] styleable) {
		return context.obtainStyledAttributes(attrs, styleable, 0,0);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		// Index 2 is the lit color and index 1 the unlit color, both defaulting to app color
		// resources; index 0 is the outline color, index 4 the starting progress and index 3 the
		// maximum, and the progress is then clamped to that maximum.
		TypedArray array = obtainAttributes(context, attrs, AttrStyleables.LcdStyleable.LCDProgressBar);

		if (array == null) {
			return;
		}
		try {
			onColor = array.getColor(2,
					this.getContext().getResources().getColor(R.color.LCDGreenOnColor));
			offColor = array.getColor(1,
					this.getContext().getResources().getColor(R.color.LCDGreenOffColor));
			outlineColor = array.getColor(0, Color.BLACK);
			progress = array.getInt(4, 0);
			maxProgress = array.getInt(3, 100);
			if (progress < 0.0f) {
				progress = 0.0f;
			} else if (progress > maxProgress) {
				progress = maxProgress;
			}
		} finally {
			// Recycled in finally, so the array is returned even if a read throws.
			array.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	/**
	 * Set the maximum progress to this value
	 *
	 * @param maxProgress
	 * 		The maximum progress
	 */
	public void setMaxProgress(final int maxProgress) {
		// Progress is not clamped again; a progress above the new maximum lights every segment,
		// since the draw loop stops at totalSegments.
		this.maxProgress = maxProgress;
		invalidate();
	}

	public void setMaxProgress(final float maxProgress) {
		this.maxProgress = maxProgress;
		invalidate();
	}


	public void setOnColor(int color) {
		// Changes only the bar's default paint; segment and override paints keep their own colors.
		onPaint.setColor(color);
		invalidate();
	}

	public void setOffColor(int color) {
		offPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The whole canvas is filled first, so the gaps between segments show the background
		// color.
		canvas.drawColor(this.getResources().getColor(R.color.backgroundColor));

		int segmentWidth = 10;
		int segmentSpacing = 3;
		// Segments are 10 px wide with 3 px gaps, so a 260 px wide canvas holds 260 / 13 = 20
		// segments; any leftover width stays empty.
		int totalSegments = canvas.getWidth() / (segmentWidth + segmentSpacing);

		float percentageProgress = progress;

		int segmentsOn = 0;
		// Zero progress leaves every segment unlit. Example: 20 segments at progress 50 of 100
		// give multiplier 2 and 10 lit segments; the cast to int rounds down.
		if (percentageProgress != 0) {
			float multiplier = maxProgress/percentageProgress;
			segmentsOn = (int) (totalSegments/multiplier);
		}

		int x = 0;
		int y = 0;

		int drawHeight = canvas.getHeight();

		for (int i = 0; i < totalSegments; i++) {
			// Update the path
			path.reset();

			// Each segment is a full-height rectangle starting at x.
			path.moveTo(x, y);
			path.lineTo(x + segmentWidth, y);
			path.lineTo(x + segmentWidth, y + drawHeight);
			path.lineTo(x, y + drawHeight);
			path.lineTo(x, y);

			x += segmentWidth + segmentSpacing;

			if (i < segmentsOn) {
				// During a blink the override paint is used regardless of blinkOn; an active
				// override is used only in the visible phase set by toggleBlink.
				if(segmentOnPaint != null && (blinkOn || blinking)){
					canvas.drawPath(path, segmentOnPaint);

				} else {
					canvas.drawPath(path, onPaint);
				}
			} else { // Segment is off; draw any marker placed here instead
				boolean pathDrawn = false;
				// Only state-2 markers are drawn, and only on unlit segments. Example: with 20
				// segments and maxProgress 100, a marker at 25 maps to index 20 / (100 / 25) = 5.
				for (Segment seg : this.segments) {
					if(seg.state == 2){
						int markerIndex = (int) (totalSegments/(maxProgress/seg.position));
						if(markerIndex == i) {
							canvas.drawPath(path, seg.onPaint);
							pathDrawn = true;
						}
					}

				}
				// An unlit segment without a marker falls back to the override unlit paint, or
				// else the default unlit paint.
				if(!pathDrawn) {
					if(segmentOffPaint != null && (blinkOn || blinking)){
						canvas.drawPath(path, segmentOffPaint);
					} else {
						canvas.drawPath(path, offPaint);
					}
				}

			}
		}

		// Count down the blink ticks and stop blinking when they run out
		if(blinking) {
			// Each draw during a blink uses one tick, so an override started with 5 ticks lasts
			// five draws before both override paints are dropped.
			if(blinkTicks > 0)
				blinkTicks--;
			if(blinkTicks <= 0) {
				blinking = false;
				segmentOffPaint = null;
				segmentOnPaint = null;
			}
		}
	}

	/**
	 * Set the progress bar listener
	 */
	public void setOnProgressBarListener(Marker listener) {
		this.listener = listener;
	}
	
	public float getProgress() {
		return progress;
	}
	
	/**
	 * Clamped into the range 0 to maxProgress; postInvalidate lets this be called from a thread
	 * other than the UI thread.
	 */
	public void setProgress(float prog) {
		if (prog < 0.0f) {
			progress = 0.0f;
		} else if (prog > maxProgress) {
			progress = maxProgress;
		} else {
			progress = prog;
		}
		postInvalidate();
	}


	/**
	 * Marker record: state 2 is a plain marker, 1 blinking and 0 active, as read by updateSegments
	 * and onDraw.
	 */
	private class Segment
	{
		int id = 0;
		float position = 0.0f;// position on the bar's progress scale
		Paint onPaint = null;
		Paint offPaint = null;
		int state = 2; //On
		int spare = 0;
		int group = 0;
	}
}
