package com.jalrino.RunnerSD;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Call setDataSize, fill the series, set maxSpeed and maxHeight, then computeScales before
 * drawing; onDraw reads every array up to endIndex.
 */
public class GraphView extends View { // view that plots data series as line graphs
    float baseY; // base line of graph, y position
    float axisTop;
    float rightX; // right margin x position
    float leftX; // left margin x position
    int dataWidth = 0;
    int height = 0;
    float margin; // margin from border to graph.
    float plotWidth; // inner rectangle drawing box.
    float plotHeight; // inner rectangle drawing box.
    float tickSpacing; // gap between axes and plot area
    float cursorX; // cursor line X position
    float bottomY; // graph bottom Y position
    float speedScale; // y scaling value
    float distanceScale; // y scaling value
    float heightScale; // y scaling value
    float calorieScale; // y scaling value
    float maxSpeed = 0f; // max value in highSpeeds
    float maxHeight = 0f; // scale reference for heights
    float[] speeds = null;
    float[] lowSpeeds = null;
    float[] highSpeeds = null;
    float[] distances = null; // series to plot
    float[] heights = null; // series to plot
    float[] calories = null; // series to plot
    //
    public boolean showSpeed = true;
    public boolean showDistance = true;
    public boolean showHeight = false;
    public boolean showCalories = false;
    public boolean showCursor = false;
    Paint axisPaint; // axis and range lines
    Paint linePaint; //  writing lines
    int pointCount = 0; // number of data points in each series
    //
    float scrollOffset = 0f; // scrolling start point in offset pixels
    /**
     * Field initializers run after super(context) returns, so getResources() is already usable
     * here.
     */
    int cursorColor = getResources().getColor(R.color.purple);
    int greenColor = getResources().getColor(R.color.green);
    int oliveColor = getResources().getColor(R.color.olive);
    int orangeColor = getResources().getColor(R.color.orange2);
    int skyblueColor = getResources().getColor(R.color.skyblue2);
    int blueColor = Color.BLUE;
    int axisColor = getResources().getColor(R.color.royalBlue1);
    int startIndex = 0; // start data index for window
    int width = 0; // current (zoomed) width
    int endIndex = 0; // 1 point past the last visible point.
    //
    float pointSpacing; // in pixels between data points
    int textSize;

    public GraphView(Context context, int desiredWidth, int desiredHeight)
    { // constructor
        super(context);
        axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(5);
        //
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);
        //
        textSize = getResources().getDimensionPixelSize(R.dimen.fontSize30);
        axisPaint.setTextSize(textSize);
        dataWidth = desiredWidth;
        width = dataWidth;
        height = desiredHeight;
        //
        computeLayout();
    }

    /**
     * Margins scale with the unzoomed width, so zooming moves only rightX and leaves leftX fixed.
     * E.g. dataWidth 1000, height 800: margin 32, tickSpacing 10, leftX 42, rightX 968, plotWidth
     * 926, baseY 792, plotHeight 738.
     */
    private void computeLayout()
    { //
        margin = dataWidth * 0.032f;
        rightX = width - margin;
        tickSpacing = dataWidth * 0.01f;
        //
        baseY = height * 0.99f; // base line of graph, y position
        axisTop = height * 0.055f;
        plotWidth = rightX - margin - tickSpacing;
        plotHeight = baseY - axisTop - tickSpacing;
        leftX = margin + tickSpacing;
        bottomY = baseY - tickSpacing; // graph bottom is above the base line
    }

    /**
     * Needs at least two points, since pointSpacing divides by pointCount - 1. endIndex counts the
     * points that fit in the screen width dataWidth. E.g. 101 points with plotWidth 1226 after one
     * zoom: spacing 12.26, and 1000 / 12.26 gives 81 gaps that fit, so 82 visible points.
     */
    private void recomputeSpacing()
    { // Redraw operates on new size screen
        rightX = width - margin;
        plotWidth = rightX - margin - tickSpacing;
        pointSpacing = plotWidth / (pointCount - 1);
        endIndex = startIndex + ((int) (dataWidth / pointSpacing)) + 1;
        // endIndex is an exclusive bound for the onDraw loop, so it must never exceed the array
        // length.
        if (endIndex >= pointCount)
        {
            endIndex = pointCount;
        }
    }

    /**
     * Relies on the pointSpacing already set by computeScales or a zoom; call after changing
     * startIndex.
     */
    private void updateVisibleEnd()
    { // last visible point for the current start index
        endIndex = startIndex + ((int) (dataWidth / pointSpacing)) + 1;
        if (endIndex >= pointCount)
        {
            endIndex = pointCount;
        }
    }

    public void zoomIn()
    { // increase width
        // Each step adds 300 px to the virtual plot width, spreading the points further apart.
        width = width + 300;
        recomputeSpacing();
    }

    /**
     * Replaces all six arrays with zeroed ones, discarding earlier data, and shows every point
     * until the spacing next changes.
     */
    public void setDataSize(int size)
    { // called when we know the data size
        speeds = new float[size];
        lowSpeeds = new float[size];
        highSpeeds = new float[size];
        distances = new float[size];
        heights = new float[size];
        calories = new float[size];
        pointCount = size;
        endIndex = size;
    }

    public void zoomOut()
    { // decrease width down to smallest
        width = width - 300;
        if (width < dataWidth)
        {
            width = dataWidth; //don't go smaller than we started
        }
        recomputeSpacing();
    }

    /**
     * distances and calories are scaled by their last value, so the last point reaches the top
     * and larger earlier values draw above the plot area. A zero maximum gives scale 0 rather
     * than an infinite scale, so that line lies flat on bottomY. Throws if pointCount is 0.
     */
    public void computeScales()
    { // we must have maxSpeed and maxHeight before we call this
        speedScale = maxSpeed == 0 ? 0 : plotHeight / maxSpeed;
        distanceScale = distances[pointCount - 1] == 0 ? 0 : plotHeight / distances[pointCount - 1];
        heightScale = maxHeight == 0 ? 0 : plotHeight / maxHeight;
        calorieScale = calories[pointCount - 1] == 0 ? 0 : plotHeight / calories[pointCount - 1];
        pointSpacing = plotWidth / (pointCount - 1);
    }

    /**
     * Also clamps cursorX into the plot as a side effect. E.g. leftX 42, spacing 9.26, cursorX 90:
     * round(5.18) = 5, plus startIndex.
     */
    public int getArrayIndex()
    { // what is the array index wrt to cursor position
        if (cursorX < leftX)
        {
            cursorX = leftX;
        }
        if (cursorX > rightX)
        {
            cursorX = rightX;
        }
        return (Math.round((cursorX - leftX) / pointSpacing)) + startIndex;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        axisPaint.setColor(axisColor);
        canvas.drawLine(margin, baseY, rightX, baseY, axisPaint); // X axis line
        canvas.drawLine(margin, baseY * 1.005f, margin, axisTop, axisPaint); // Y axis line
        // An endIndex below 2 leaves no segment to draw, so only the placeholder text is shown.
        if (endIndex > 1)
        { // allow for one line at least
            float x = leftX;
            axisPaint.setColor(skyblueColor);
            // Drawn first so the series lines paint over the cursor.
            if (showCursor)
            {
                linePaint.setColor(cursorColor);
                canvas.drawLine(cursorX, bottomY, cursorX, bottomY - plotHeight, linePaint);
            }
            if (showSpeed)
            {
                // Canvas y grows downward, so values are subtracted from bottomY. The range bars
                // for lowSpeeds and highSpeeds share speedScale.
                canvas.drawLine(x, bottomY - lowSpeeds[startIndex] * speedScale, x,
                        bottomY - highSpeeds[startIndex] * speedScale, axisPaint);
            }
            // Each pass draws the segment from point c - 1 at x to point c at x + pointSpacing;
            // startIndex sits at leftX.
            for (int c = startIndex + 1; c < endIndex; c++)
            {
                if (showSpeed)
                {
                    linePaint.setColor(blueColor);
                    canvas.drawLine(x + pointSpacing, bottomY - lowSpeeds[c] * speedScale, x
                            + pointSpacing, bottomY - highSpeeds[c] * speedScale, axisPaint);

                    canvas.drawLine(x, bottomY - speeds[c - 1] * speedScale, x + pointSpacing, bottomY
                            - speeds[c] * speedScale, linePaint);
                }
                if (showDistance)
                {
                    linePaint.setColor(greenColor);
                    canvas.drawLine(x, bottomY - distances[c - 1] * distanceScale, x + pointSpacing, bottomY
                            - distances[c] * distanceScale, linePaint);
                }
                if (showHeight)
                {
                    linePaint.setColor(oliveColor);
                    canvas.drawLine(x, bottomY - heights[c - 1] * heightScale, x + pointSpacing, bottomY
                            - heights[c] * heightScale, linePaint);
                }
                if (showCalories)
                {
                    linePaint.setColor(orangeColor);
                    canvas.drawLine(x, bottomY - calories[c - 1] * calorieScale, x + pointSpacing, bottomY
                            - calories[c] * calorieScale, linePaint);
                }
                x = x + pointSpacing;
            }
        }
        else
        {
            canvas.drawText("N/A", (width / 2), (height / 2), axisPaint);
        }
    }

    public void setStartingDataPoint(float x)
    { // where start plotting
        // Converts a screen x in pixels to a data index. Near the end it is pulled back so at
        // least four points remain, e.g. with 100 points, 97 becomes 96. Anything below 1 resets
        // both startIndex and scrollOffset to 0.
        startIndex = (int) ((x + scrollOffset) / pointSpacing);
        if (startIndex > pointCount - 5)
        {
            startIndex = pointCount - 4;
        }
        if (startIndex < 1)
        {
            startIndex = 0;
            scrollOffset = 0;
        }
        updateVisibleEnd();
    }
}
