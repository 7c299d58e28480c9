package com.nd.android.note.common;

import android.app.Activity;

import java.util.Stack;

/**
 * Stack of the app's open activities: each one pushes itself in onCreate and pops itself in
 * onDestroy, so the top is the screen in front and the whole app can be closed at once.
 */
public class ScreenManager {
	private static ScreenManager instance;
	private Stack<Activity> activityStack = new Stack<Activity>();

	public static ScreenManager getScreenManager() {
		if (instance == null)
			instance = new ScreenManager();
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	/** Only removes it; callers pop from onDestroy, when the activity is already finishing. */
	public void popActivity(Activity activity) {
		if (activity != null)
			activityStack.remove(activity);
	}

	/** The activity on top, or null when none is open. */
	public Activity currentActivity() {
		if (activityStack.empty())
			return null;
		return activityStack.lastElement();
	}

	/** Finishes every open activity, top first. */
	public void killAllActivity() {
		while (!activityStack.empty()) {
			Activity activity = activityStack.pop();
			if (activity != null && !activity.isFinishing())
				activity.finish();
		}
	}
}
