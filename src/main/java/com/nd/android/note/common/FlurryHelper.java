/*
 * Reports one analytics event, always named ChartReport, with the given label as its only Function
 * parameter.
 */
package com.nd.android.note.common;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {

	public static void onEvent(String function){
		Map<String,String> params = new HashMap<String, String>();
		//功能参数		
		params.put(FlurryConst.Function, function);		
		FlurryAgent.onEvent(FlurryConst.ChartReport, params);
	}
}
