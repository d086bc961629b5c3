/*
 * Caches the typefaces built from asset fonts in a static map keyed by asset path; lookup and
 * store share one class lock, so concurrent first calls build only one typeface per path.
 */
package com.pellaTia.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class FontManager {

	private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	/**
	 * The typeface of an asset font, loaded once.
	 */
	public static synchronized Typeface getTypeface(Context context, String assetPath) {
		Typeface typeface = fonts.get(assetPath);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
			fonts.put(assetPath, typeface);
		}
		return typeface;
	}
}
