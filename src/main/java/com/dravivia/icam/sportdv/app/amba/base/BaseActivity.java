/*
 * Registers the activity in ActivityStack from onCreate until onDestroy and keeps a public
 * foreground flag.
 */
package com.dravivia.icam.sportdv.app.amba.base;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

	/**
	 * True after onStart or onResume, false after onPause or onStop, so a paused but visible
	 * activity reads false.
	 */
	public boolean active = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		active = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		active = false;
	}

}
