/*
 * Builds and holds the views of one expandable list entry, plus data fields that a caller fills in
 * for it. The root stacks a thin top divider and the title. contentLayout, built hidden, stacks a
 * divider, four labels (two of them hidden), a hidden progress bar, an end label and the button
 * row, on a background slightly lighter than the root. contentLayout is not added to the root
 * here, so the caller must attach it and reveal it.
 */
package com.jalrino.RunnerSD;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ListItemHolder
{
	public LinearLayout buttonRow; // labels and buttons
	public LinearLayout rootLayout; // whole item
	public  TextView titleView;
	public  TextView[] labels; //common items after expanded, etc.
	public LinearLayout contentLayout; // extra stuff after expanded.
	public  ProgressBar progressBar;
	public ImageButton leftButton, middleButton, detailButton;
	public byte position;
	public  String title;
	public  double latitude = 0, longitude = 0;
	public  int backColor = 0, textColor = 0, labelColor = 0, totalSeconds = 0;
	public  long timestamp = 0;
	public byte sportType;
	public  float totalDistance = 0, maxSpeed = 0, maxHeight = 0;
	public  String lastRecordDate = "", maxHeightDate, maxSpeedDate, timeText, createDate, distanceText, maxSpeedText, maxHeightText, averageSpeedText; 
	public  float target = 0;
	public  int lighterColor, targetType;

	@SuppressWarnings("deprecation")
	public ListItemHolder( Profile context, String name, byte position,
		                   int backColor, int titleFontSize,	int foreColor, int labelColor,
		                   byte labelFontSize, 	byte sportType, long timeStamp, int orientation)
	{
		View topLine = new View(context);
		topLine.setBackgroundColor(Color.LTGRAY);
		//
		titleView = new TextView(context);
		rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(topLine, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		rootLayout.addView(titleView);
		// The byte position becomes the view id of both rootLayout and titleView.
		rootLayout.setId(position);
		rootLayout.setBackgroundColor(backColor);
		this.position = position;
		this.backColor = backColor;
		textColor = foreColor;
		this.labelColor = labelColor;
		this.sportType = sportType;
		timestamp = timeStamp;
		title = name;
		titleView.setId(position);
		titleView.setTextSize(titleFontSize);
		titleView.setTextColor(foreColor);
		titleView.setPadding(context.density * 5,0,0,0);
		
		// set up the first horizontal line of buttons; add them to buttonRow.
		leftButton = new ImageButton(context);
		leftButton.setBackgroundResource(R.drawable.shap_btn_rect_g);
		leftButton.setImageResource(R.drawable.l1);
		middleButton = new ImageButton(context);
		middleButton.setBackgroundResource(R.drawable.shap_btn_rect_g);
		middleButton.setImageResource(R.drawable.l2);
		detailButton = new ImageButton(context);
		detailButton.setBackgroundResource(R.drawable.shap_btn_rect_g);
		detailButton.setImageResource(R.drawable.detail);
		leftButton.setPadding(0,0,0,0);
		// Ids 100, 101 and 102 tell the three buttons apart. They are the same in every item, so
		// they identify the button but not the entry.
		leftButton.setId(100);
		middleButton.setPadding(0,0,10,0);
		middleButton.setId(101);
		detailButton.setPadding(0,0,0,0);
		detailButton.setId(102);
		// One LayoutParams object is shared by all three buttons, giving each the same
		// wrap-content size and left margin.
		LinearLayout.LayoutParams buttonParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParameters.setMargins(context.density * 5,0,0,0);
		buttonRow = new LinearLayout(context);
		buttonRow.addView(leftButton, buttonParameters);
		buttonRow.addView(middleButton, buttonParameters);
		buttonRow.addView(detailButton, buttonParameters); 
		
		// set up the second horizontal group of items in labels[]
		View bottomLine = new View(context);
		// An orientation of 2 (landscape) gives a light gray divider; any other value gives black.
		if (orientation == 2)	bottomLine.setBackgroundColor(Color.LTGRAY);
		else bottomLine.setBackgroundColor(Color.BLACK);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.addView(bottomLine, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// Progress runs from 0 to 100, so callers set a percentage.
		progressBar.setMax(100);
		// Five labels are created, but only indices 0–3 are added here. Index 4 is added after the
		// progress bar so that it sits below it.
		this.labels = new TextView[5];
		for ( int i = 0; i < 5; i++)
		{
			labels[i] = new TextView(context);
			labels[i].setTextSize(labelFontSize);
			labels[i].setTextColor(labelColor);
			labels[i].setPadding(context.density * 8,0,0,0);
		}
		for ( int i = 0; i < 4; i++)
		{
			contentLayout.addView(labels[i]);
		}
		labels[0].setTextSize(labelFontSize +1); // bigger text for the first label
		labels[3].setTextSize(labelFontSize +10); // big text for the fourth label
		// labels[2], labels[3] and the progress bar start GONE, so they take no space until a
		// caller makes them VISIBLE.
		labels[2].setVisibility(View.GONE);
		labels[3].setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		progressBar.setPadding(context.density * 10,0,10,0);
		contentLayout.addView(progressBar);
		contentLayout.addView(labels[4]); // end label
		// set background to slightly lighter than the background of rootLayout
		int red, green, blue;
		// Each channel is raised by 15 and capped at 255 so Color.rgb stays in range. For example,
		// 250 becomes 255 and 100 becomes 115. The alpha of backColor is dropped and the result is
		// opaque.
		red = Color.red(backColor) + 15;
		green = Color.green(backColor) + 15;
		blue = Color.blue(backColor) + 15;
		if (red > 255) red = 255;
		if (green > 255) green = 255;
		if (blue > 255) blue = 255;	
		lighterColor = Color.rgb(red, green, blue);
		contentLayout.addView(buttonRow);
		contentLayout.setBackgroundColor(lighterColor);
		// The expanded part starts hidden, so a new item shows only its divider and title.
		contentLayout.setVisibility(View.GONE);
	}
}
