/*
 * Builds a horizontal row pairing a title label with a detail label, both in one color and a text
 * size of fontSize + 1 clamped to 21–26 dip. Callers reach the views through the public fields.
 */
package com.jalrino.RunnerSD;

import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InfoRow
{
	public TextView titleView, detailView;
	public LinearLayout rowLayout;
	
	public InfoRow(RunSD context, int x, int textColor, int width, int fontSize, String title)
	{
		int textSize = fontSize;
		textSize++;
		if (textSize < 21) textSize = 21;
		if (textSize > 26) textSize = 26;
		//
		titleView= new TextView(context);
		titleView.setText(title);
		titleView.setTextColor(textColor);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		//
		detailView = new TextView(context);
		detailView.setTextColor(textColor);
		detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,textSize);
		// The left padding is width × 50 pixels, which pushes the detail text away from the title.
		detailView.setPadding(width * 50,0,0,0);
		//
		rowLayout = new LinearLayout(context);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.addView(titleView);
		rowLayout.addView(detailView); 
	}
}
