/*
 * Holds one shared accent color, parsed once when the class loads.
 */
package com.jalrino.RunnerSD;

import android.graphics.Color;

public class ColorPalette
{
	public static final int accentColor = Color.parseColor("#8aacb8");
	
}
