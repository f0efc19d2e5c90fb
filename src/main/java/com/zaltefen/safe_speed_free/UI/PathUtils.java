/*
 * Builds a polygon Path from a point list: the first point starts the contour, each later one adds
 * a straight edge, and close joins the last point back to the first.
 */
package com.zaltefen.safe_speed_free.UI;

import android.graphics.Path;
import android.graphics.Point;

import java.util.List;

public class PathUtils {

	/**
	 * A closed path through the points in list order.
	 */
	public static Path fromPoints(List<Point> points) {
		Path path = new Path();
		for (int i = 0; i < points.size(); i++) {
			Point p = points.get(i);
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		path.close();
		return path;
	}
}
