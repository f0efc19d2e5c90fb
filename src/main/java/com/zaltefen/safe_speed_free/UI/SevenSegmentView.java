/*
 * Draws a single seven-segment digit scaled to fit its view. Each SegmentPosition builds its path
 * once from the shared six-point outline by rotating it and moving it into place. The static
 * bounds is the union of those paths, and both onMeasure and onDraw derive one scale from it.
 * setCurrentValue picks a DIGITS row and invalidates. onDraw then paints every segment, lit ones
 * in onColor and the rest in offColor, so unlit segments stay visible as a faint shape.
 */
package com.zaltefen.safe_speed_free.UI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zaltefen.safe_speed_free.AttrStyleables;

import java.util.Arrays;
import java.util.List;

/**
 * One seven-segment digit. 0 to 9 light that digit, -1 leaves it blank, and any other value shows
 * a dash as an error sign.
 */
public class SevenSegmentView extends View {

	private Paint paint;
	private int offColor;
	private int onColor;
	/**
	 * Holds the raw value passed to setCurrentValue, even one outside 0 to 9 that shows as a dash;
	 * it starts as -1, the blank digit.
	 */
	int currentValue = -1;
	private boolean[] activeSegments = DIGITS[BLANK];
	private Matrix matrix;
	private Path scaledPath;

	private static final Path outline;

	static {
		// Define the outline of one horizontal segment, centred on the origin
		final List<Point> points = Arrays.asList(new Point(-20, 0), new Point(-14, -6),
				new Point(14, -6), new Point(20, 0), new Point(14, 6), new Point(-14, 6));
		// The hexagon spans x -20 to 20 and y -6 to 6, so a vertical copy centred 20 from the
		// middle exactly spans the 40 between two horizontal segment centres.
		outline = PathUtils.fromPoints(points);
	}

	/**
	 * Segments in SegmentPosition order A to G; rows 0 to 9 are the digits, then blank and dash.
	 */
	private static final boolean[][] DIGITS = {
			{true, true, true, true, true, true, false},
			{false, true, true, false, false, false, false},
			{true, true, false, true, true, false, true},
			{true, true, true, true, false, false, true},
			{false, true, true, false, false, true, true},
			{true, false, true, true, false, true, true},
			{true, false, true, true, true, true, true},
			{true, true, true, false, false, false, false},
			{true, true, true, true, true, true, true},
			{true, true, true, true, false, true, true},
			{false, false, false, false, false, false, false},
			{false, false, false, false, false, false, true}
	};
	/**
	 * Row indexes just past the ten digits.
	 */
	private static final int BLANK = 10;
	private static final int DASH = 11;

	/**
	 * Must stay after the static block and DIGITS: computing it transforms outline.
	 */
	private static final RectF bounds = computeBounds();

	public SevenSegmentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SevenSegmentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AttrStyleables.styleable.LCD, 0, 0);
		// Indices follow AttrStyleables.styleable.LCD: 1 is the off colour, defaulting to red at
		// alpha 50, and 2 is the on colour, defaulting to opaque red.
		offColor = a.getColor(1, Color.argb(50, Color.red(Color.RED), 0, 0));
		onColor = a.getColor(2, Color.RED);
		// recycle must come after the last read from the array.
		a.recycle();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		matrix = new Matrix();
		scaledPath = new Path();
	}

	public void setCurrentValue(int k) {
		if (k >= 0 && k <= 9) {
			activeSegments = DIGITS[k];
		} else if (k == -1) {
			activeSegments = DIGITS[BLANK];
		} else {
			activeSegments = DIGITS[DASH];
		}
		currentValue = k;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keep the whole digit inside the measured dimensions
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// bounds is 52 wide and 92 high, since segments reach x ±26 and y ±46. For a 120 by 184
		// spec, 120/52 ≈ 2.31 and 184/92 = 2, so the scale is 2/1.2 ≈ 1.67 and the view measures
		// 86 by 153. The spec mode is not consulted, so a size of 0 gives a 0 by 0 view.
		float scale = computeScale(desiredWidth, desiredHeight, bounds.width(), bounds.height());

		setMeasuredDimension((int) (bounds.width() * scale), (int) (bounds.height() * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		matrix.reset();
		// Centres on the whole view, not the padded area, using integer halves.
		matrix.setTranslate(getWidth() / 2, getHeight() / 2);

		int availableHeight = getHeight() - getPaddingBottom() - getPaddingTop();
		int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		// Recomputed from the laid-out size less padding and divided by 1.2 again. The 86 by 153
		// view above draws at about 1.65/1.2 ≈ 1.38, a digit about 72 wide.
		float scale = computeScale(availableWidth, availableHeight, bounds.width(), bounds.height());

		// Pre-applied, so each point is scaled about the origin before being moved to the centre,
		// and the digit stays centred at any scale.
		matrix.preScale(scale, scale);
		for (SegmentPosition position : SegmentPosition.values()) {
			position.path.transform(matrix, scaledPath);
			// ordinal indexes the DIGITS columns, so the enum's A to G declaration order must not
			// change.
			paint.setColor(activeSegments[position.ordinal()] ? onColor : offColor);
			canvas.drawPath(scaledPath, paint);
			scaledPath.reset();
		}
	}

	private float computeScale(float availableWidth, float availableHeight, float width, float height) {
		// The 1.2 divisor leaves a margin: the digit covers 1/1.2, about 83 %, of the tighter
		// dimension.
		float scale = Math.min(availableWidth / width, availableHeight / height) / 1.2f;
		return scale;
	}

	private static RectF computeBounds() {
		RectF bounds = new RectF();
		RectF tempRectF = new RectF();
		for (SegmentPosition position : SegmentPosition.values()) {
			position.path.computeBounds(tempRectF, true);
			bounds.union(tempRectF);
		}
		return bounds;
	}

	/**
	 * Offsets are in outline units with y up: A is 40 above the centre, D is 40 below and G is at
	 * the centre. B, C, E and F are the outline turned 90 degrees, placed 20 right or left and 20
	 * up or down.
	 */
	private enum SegmentPosition {
		A(0, 0, 40),
		B(90, 20, 20),
		C(90, 20, -20),
		D(0, 0, -40),
		E(90, -20, -20),
		F(90, -20, 20),
		G(0, 0, 0);

		private final Path path;

		SegmentPosition(int rotation, int tx, int ty) {
			Matrix m = new Matrix();
			// ty is negated because screen y grows downward
			m.setTranslate(tx, -ty);
			// preRotate makes the rotation act first, about the outline's own centre, and the
			// translation then moves it. In the other order the segment would swing around the
			// origin.
			m.preRotate(rotation);

			path = new Path();
			outline.transform(m, path);
		}
	}

	public void setOnColor(int onColor) {
		this.onColor = onColor;
		invalidate();
	}

	public void setOffColor(int offColor) {
		this.offColor = offColor;
		invalidate();
	}
}
