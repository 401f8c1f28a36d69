/*
 * Builds one horizontal statistics row of three text views (label, value and extra) that share a
 * text color and a background color. Callers fill them through the public fields.
 */
package com.jalrino.RunnerSD;

import android.annotation.SuppressLint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StatsRow
{
	public TextView labelView;
	public TextView valueView;
	public TextView extraView;
	public LinearLayout rowLayout;
	
	@SuppressLint("RtlHardcoded")
	public StatsRow(RunSD context, int textColor, int lineColor, int width, int height, String label)
	{
		labelView= new TextView(context);
		// Widths scale the width argument: the label gets 3 times it and the value 2.58 times,
		// truncated to int. For example, width 100 gives 300 and 258 pixels. extraView gets no
		// fixed width.
		labelView.setWidth(width * 3);
		labelView.setTextColor(textColor);
		labelView.setBackgroundColor(lineColor);
		labelView.setText(label);
		labelView.setGravity(Gravity.LEFT);
		labelView.setPadding(2,0,0,0);
		//
		valueView = new TextView(context);
		valueView.setWidth((int) (width * 2.58));
		valueView.setTextColor(textColor);
		valueView.setBackgroundColor(lineColor);
		valueView.setPadding(0,0,0,0);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
		valueView.setGravity(Gravity.CENTER);
		//  
		extraView = new TextView(context);
		extraView.setPadding(0,0,0,0);
		extraView.setTextColor(textColor);
		extraView.setBackgroundColor(lineColor);
		extraView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
		//
		rowLayout = new LinearLayout(context);
		rowLayout.setOrientation(LinearLayout.HORIZONTAL);
		rowLayout.setBackgroundColor(lineColor);
		rowLayout.addView(labelView);
		rowLayout.addView(valueView); 
		rowLayout.addView(extraView);
		// A height of 0 leaves the label's height to wrap its content.
		if (height != 0) labelView.setHeight(height);
	}
	
}
