/*
 * Takes the added package's name from the broadcast's data URI and passes it to package_added on
 * the shared AppConnect instance.
 */
package com.waps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports a package that was added after a download from the offer wall.
 */
public class AppTracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's data is package:NAME
		AppConnect.getInstance(context).package_added(intent.getData().getSchemeSpecificPart());
	}
}
