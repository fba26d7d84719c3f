/*
 * About screen that shows the app version, closes on back, and opens DataActivity after five taps
 * on the logo within three seconds.
 */
package com.dravivia.icam.sportdv.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravivia.icam.sportdv.app.R;
import com.dravivia.icam.sportdv.app.common.GlobalApp;

import java.util.Timer;
import java.util.TimerTask;

public class MoreAboutActivity extends Activity{
	
	private ImageButton backButton;
	private TextView versionText; 
	private TextView companyInfoText;
	private TextView titleView;
	
	/**data show**/
	int clickCount = 0;
	private long firstTapTime = 0;
	private long lastTapTime = 0;
	private Timer resetTimer = null;
	private ImageView logoView;
	
	/**
	 * The first tap starts a one-shot timer that sets clickCount back to 0 after 3000 ms. Only the
	 * fifth tap in that window opens DataActivity, since later taps push the count past 5.
	 */
	private void handleLogoTap() {
		clickCount++;
		if (clickCount == 1) {
			resetTimer = new Timer();
			resetTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					clickCount = 0;
				}
			}, 3000);
		}
		
		if(clickCount == 5) {
			Intent intent = new Intent();
			intent.setClass(this, DataActivity.class);
			this.startActivity(intent);
		}
	}
	

	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_moreabout);
		
		backButton = (ImageButton) this.findViewById(R.id.img_left_quan);
		backButton.setVisibility(View.VISIBLE);
		logoView = (ImageView) this.findViewById(R.id.img_logo);
		versionText = (TextView) this.findViewById(R.id.number_info);
		companyInfoText = (TextView) this.findViewById(R.id.compay_info);
		
		titleView = (TextView) this.findViewById(R.id.activity_title);
		titleView.setText(R.string.about);
		// Prefixes the version name read through GlobalApp with the fixed app label.
		versionText.setText("Ez iCam(" + GlobalApp.getVersionName(this) + ")");
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		logoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
  				handleLogoTap();
			}
		});
	}
	
	 @Override
	 protected void onStop() {
		    // Leaving the screen resets the tap count and cancels any pending reset timer, so a
		    // new tap sequence starts from zero.
		    clickCount = 0;
			super.onStop();
			if (resetTimer != null) {
				resetTimer.cancel();
			}

		}

}
