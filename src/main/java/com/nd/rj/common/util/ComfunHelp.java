/*
 * Reports whether the device has a network it can use right now. A missing active network counts
 * as none, so it returns false rather than failing.
 */
package com.nd.rj.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ComfunHelp {

	/** True when there is an active, connected network. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
