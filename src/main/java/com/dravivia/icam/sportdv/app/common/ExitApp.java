/*
 * Tracks activities added through addActivity so that exitApp can call finish on each of them,
 * write a log line, and end the process with System.exit(0).
 */
package com.dravivia.icam.sportdv.app.common;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class ExitApp extends Application {

	private List<Activity> activityList = new LinkedList<>();
	private static ExitApp instance;
	/**
	 * Lazily creates a plain instance on first call; the activity list belongs to whichever object
	 * this method returns.
	 */
	public static ExitApp getInstance() {
		if (instance == null)
			instance = new ExitApp();
		return instance;
	}
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
	public void exitApp() {
		// Each registered activity gets finish before the process ends, in the order it was added.
		for (Activity activity : activityList)
			activity.finish();
		FileLogger.logInfo("[Normal] -- ExitApp: ", "start System.exit");
		System.exit(0);
		FileLogger.logInfo("[Normal] -- ExitApp: ", "end System.exit");
	}
}
