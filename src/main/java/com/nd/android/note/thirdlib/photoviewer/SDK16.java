/*
 * Wraps the API 16 View.postOnAnimation call, running the Runnable on the next animation frame.
 */
package com.nd.android.note.thirdlib.photoviewer;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SDK16 {
	public static void postOnAnimation(View view, Runnable r) {
		view.postOnAnimation(r);
	}
}
