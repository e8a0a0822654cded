package com.garbevia.bestring.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base for the app's activities: each subclass that calls super.onCreate runs in sensor landscape,
 * fullscreen, with the screen kept on.
 */
public class BestRingActivity extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // We want all our activities in landscape.
	     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	     // Run fullscreen and keep the screen on.
	     getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | 
                                  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
	}
	
	 public void onDestroy() {
	        super.onDestroy();
	    }
}
