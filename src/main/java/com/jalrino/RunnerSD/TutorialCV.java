/*
 * Shows a full-screen splash whose logo is pushed down by the screen height divided by 3.8, e.g.
 * 500 px on a 1900 px screen. A tap anywhere on the frame starts Test with the measured screen
 * size and fixed extras, then finishes so Back won't return here.
 */
package com.jalrino.RunnerSD;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TutorialCV extends BaseActivity implements View.OnClickListener{
	
	int screenHeight, screenWidth;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_tcv);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        TextView cvLogo = (TextView) findViewById(R.id.cvLogo);
        Display dis = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        screenWidth = dis.getWidth();
        screenHeight = dis.getHeight();
        int jumper = (int) (screenHeight / 3.8);
        cvLogo.setPadding(10, jumper, 0, 0);
        FrameLayout rLO = (FrameLayout) findViewById(R.id.frame1);
       	rLO.setOnClickListener(this);
	}

	@Override 
	   public void onClick(View v) { 
			// Width and height are read once in onCreate, so onClick forwards the size measured at
			// start-up.
			Intent in = new Intent(getApplicationContext(), Test.class);
			in.putExtra("bgc", 0xff85c1ff);
			in.putExtra("scH", screenHeight);
			in.putExtra("scW", screenWidth);
			in.putExtra("ori", 11);
			startActivity(in);
			finish();
	   }
}
