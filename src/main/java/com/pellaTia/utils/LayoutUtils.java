/*
 * Converts dp to pixels using the display density and truncates the result: 3 dp at density 1.5
 * gives 4.
 */
package com.pellaTia.utils;

import android.content.Context;
import android.util.TypedValue;

public class LayoutUtils {

	public static int getPixelFromDp(Context context, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
}
