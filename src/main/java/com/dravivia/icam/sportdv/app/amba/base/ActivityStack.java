/*
 * Keeps a static list of live activities; BaseActivity adds each on creation and removes it on
 * destruction.
 */
package com.dravivia.icam.sportdv.app.amba.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityStack {

	public static List<Activity> activities = new ArrayList<Activity>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}
	public static void removeActivity(Activity activity){
		if (activities.contains(activity)) {
			activities.remove(activity);
		}
	}
}
