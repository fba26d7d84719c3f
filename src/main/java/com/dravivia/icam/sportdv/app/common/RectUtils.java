/*
 * Computes the largest centred rectangle with the image's aspect ratio that fits inside a view,
 * leaving bars top and bottom or left and right.
 */
package com.dravivia.icam.sportdv.app.common;

import android.graphics.Rect;

public class RectUtils {
	public static Rect computeFitRect(int imgWidth, int imgHeight, int viewWidth,
			int viewHeight) {
		Rect rect = new Rect();
		int left = 0;
		int top = 0;
		int bottom = viewHeight;
		int right = viewWidth;
		// Comparing cross products avoids division; a 1920x1080 image in a 1000x1000 view gives
		// top (1000 - 562) / 2 = 219 and bottom 781, and equal ratios fill the whole view.
		if (viewWidth * imgHeight < viewHeight * imgWidth) {
			// wide 
			top = (viewHeight - viewWidth * imgHeight / imgWidth) / 2;
			bottom = viewHeight - top;
		} else if (viewWidth * imgHeight > viewHeight * imgWidth) {
			// high
			left = (viewWidth - viewHeight * imgWidth / imgHeight) / 2;
			right = viewWidth - left;
		}
		rect.left = left;
		rect.right = right;
		rect.top = top;
		rect.bottom = bottom;
		return rect;
	}
}
