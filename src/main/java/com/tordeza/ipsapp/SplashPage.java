/*
 * Shows a splash layout with the action bar hidden, then starts HomePageActivity after 3000 ms and
 * finishes itself. Pressing back before then suppresses that delayed start.
 */
package com.tordeza.ipsapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashPage extends Activity {
	private final int SPLASH_DISPLAY_LENGTH = 3000;
	// Cleared on back press so the delayed start of the home page is skipped
	private boolean mHandlerFlag=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
      setContentView(R.layout.activity_main);
      super.onCreate(savedInstanceState);
			getActionBar().hide();
		// handler and mrun are field initializers, so they already exist by the time onCreate
		// runs.
		handler.postDelayed(mrun, SPLASH_DISPLAY_LENGTH);
	}
	@Override
	public void onBackPressed() {
		mHandlerFlag=false;
		super.onBackPressed();
	}
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(mrun);
		super.onDestroy();
	}
	
	Handler handler=new Handler();

	Runnable mrun = new Runnable() {
		@Override
		public void run() {
			// onDestroy removes the posted runnable; this check also stops the home page from
			// opening after back.
			if(mHandlerFlag){		
			Intent home = new Intent(SplashPage.this,
					HomePageActivity.class);
			startActivity(home);
			finish();
			}
		}
	};
	

}
