/*
 * Converts dp to pixels by display density, rounded; 10 dp at density 1.5 gives 15.
 */
package com.mivenex.Utils;

import android.content.Context;

public class DensityUtil {
	/**
	 * dp转像素
	 */
	public static int dip2px(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
