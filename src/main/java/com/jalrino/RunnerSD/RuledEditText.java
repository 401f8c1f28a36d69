/*
 * An EditText that draws a horizontal rule beneath each line of its text, reusing one Rect and one
 * Paint on every draw.
 */
package com.jalrino.RunnerSD;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class RuledEditText extends EditText 
{  // draws a rule under each text line
   private Rect bounds;
   private Paint linePaint;

   public RuledEditText(Context context, AttributeSet attrs) 
   {
      super(context, attrs);
      bounds = new Rect();
      linePaint = new Paint();   
      linePaint.setStyle(Paint.Style.STROKE);
      linePaint.setColor(0x800000fe);
   }

   @Override
   protected void onDraw(Canvas canvas) 
   {
      int baseline;
      int count = getLineCount();
      Rect r = bounds;
      Paint paint = linePaint;
      //
      for (int i = 0; i < count; i++) 
      {
         // getLineBounds fills r with the line's box and returns its baseline; the rule is drawn
         // one pixel below the baseline.
         baseline = getLineBounds(i, r);
         canvas.drawLine(r.left, baseline+1, r.right, baseline+1, paint);
      }
      // The rules are drawn first so the text paints over them.
      super.onDraw(canvas);
   }
}
