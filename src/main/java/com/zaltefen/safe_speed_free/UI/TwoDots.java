/*
 * Draws two square dots stacked vertically, each lit in onColor or dim in offColor. A nonzero
 * value from setCurrentValue lights both dots and zero dims them. The dot shapes are fixed paths
 * built once from a single square outline. onMeasure and onDraw scale them uniformly to fit the
 * view with a margin, and onDraw centers them.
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

public class TwoDots extends View {

	private Paint paint;
	private int offColor;
	private int onColor;
	private int currentValue = SegmentState.ALL_OFF.ordinal();
	private boolean[] activeSegments;
	private Matrix matrix;
	private Path scaledPath;
	
	private static final Path outline;

	static {
		// Define the outline of one dot
		final List<Point> points = Arrays.asList(	new Point(5, 5), new Point(5, -5),
				new Point(-5, -5), new Point(-5, 5));
		// outline must be assigned before bounds is computed below, because building the
		// DotPosition paths reads it; moving the bounds field above this block would leave it
		// null.
		outline = PathUtils.fromPoints(points);
	}

	private static final SegmentState defaultState = SegmentState.ALL_OFF;
	/**
	 * Union of both dot paths: x from -5 to 5 and y from -37 to 37, giving width 10 and height 74.
	 */
	private static final RectF bounds = computeBounds();

	public TwoDots(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TwoDots(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, AttrStyleables.styleable.LCD, 0, 0);
		// Attribute indexes 1 and 2 of the LCD styleable give the off and on colors; off defaults
		// to red at alpha 50 of 255.
		offColor = a.getColor(1, Color.argb(50, Color.red(Color.RED), 0, 0 ));
		onColor = a.getColor(2, Color.RED);
		a.recycle();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		matrix = new Matrix();
		scaledPath = new Path();
		// A copy of the enum constant's array, so each TwoDots instance has its own lit state.
		activeSegments = defaultState.activeSegments.clone();
	}

	public void setCurrentValue(int k) {
		if (k != 0) {
			activeSegments[DotPosition.TOP.ordinal()] = true;
			activeSegments[DotPosition.BOTTOM.ordinal()] = true;
		} else {
			activeSegments[DotPosition.TOP.ordinal()] = false;
			activeSegments[DotPosition.BOTTOM.ordinal()] = false;
		}
		currentValue = k;
		invalidate();
	}
	public int getCurrentValue(){
		return currentValue;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Keep the whole path inside the measured dimensions
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Figure out how big we can make the dots.
		float scale = computeScale(desiredWidth, desiredHeight, bounds.width(),
				bounds.height());

		// For a 100 by 200 spec: scaleX is 10, scaleY is 200/74 ≈ 2.70, and scale ≈ 2.25, so the
		// measured size is 22 by 166. The spec mode is ignored, so only the sizes count.
		setMeasuredDimension((int) (bounds.width() * scale),
				(int) (bounds.height() * scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Scale the path to fill the view
		matrix.reset();

		int cx = canvas.getWidth();
		int cy = canvas.getHeight();
		// The translation goes to the full canvas center while the scale uses the padded size;
		// preScale applies the scale to points before this translation.
		matrix.setTranslate(cx / 2, cy / 2);

		int availableHeight = canvas.getHeight() - getPaddingBottom()
				- getPaddingTop();

		int availableWidth = canvas.getWidth() - getPaddingLeft()
				- getPaddingRight();

		float scale = computeScale(availableWidth, availableHeight,
				bounds.width(), bounds.height());

		matrix.preScale(scale, scale);
		for (DotPosition position : DotPosition.values()) {
			Path path = position.path;
			path.transform(matrix, scaledPath);
			int index = position.ordinal();
			paint.setColor(activeSegments[index] ? onColor : offColor);
			// scaledPath is reused for both dots and reset after each draw so the paths do not
			// accumulate.
			scaledPath.close();
			canvas.drawPath(scaledPath, paint);
			scaledPath.reset();
		}
	}

	private float computeScale(float availableWidth, float availableHeight,
			float width, float height) {
		float scaleX = availableWidth / width;
		float scaleY = availableHeight / height;
		// Dividing by 1.2 makes the shape fill about 83% of the limiting dimension.
		float scale = Math.min(scaleX, scaleY) / 1.2f;
		return scale;
	}
	
	private static RectF computeBounds() {
		RectF bounds = new RectF();
		RectF tempRectF = new RectF();

		DotPosition.TOP.path.computeBounds(tempRectF, true);
		for (DotPosition position : DotPosition.values()) {
			Path path = position.path;
			path.computeBounds(tempRectF, true);
			bounds.union(tempRectF);
		}

		return bounds;
	}

	private enum DotPosition {
		TOP(	0, 0, 32),
		BOTTOM(	0, 0, -32);

		private final Path path;

		DotPosition(int rotation, int tx, int ty) {
			Matrix m = new Matrix();
			// ty is negated, so TOP with ty 32 sits at y = -32, above the center in screen
			// coordinates, and BOTTOM sits at y = 32.
			m.setTranslate(tx, -ty);
			m.preRotate(rotation);

			path = new Path();
			outline.transform(m, path);
		}
	}

	private enum SegmentState {
		ALL_ON(true, true), 
		ALL_OFF(false, false);

		/**
		 * Indexed by DotPosition ordinal: 0 for TOP, 1 for BOTTOM.
		 */
		boolean activeSegments[];

		SegmentState(boolean... activeSegments) {
			this.activeSegments = activeSegments;
		}
	}

	public int getOnColor() {
		return onColor;
	}

	public void setOnColor(int onColor) {
		this.onColor = onColor;
		invalidate();
	}

	public int getOffColor() {
		return offColor;
	}

	public void setOffColor(int offColor) {
		this.offColor = offColor;
		invalidate();
	}
}
