/*
 * Starts ForegroundService on each broadcast received, unless that service's static isStop flag is
 * set.
 */
package com.talrora.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeartbeatReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, ForegroundService.class);
		if (!ForegroundService.isStop) {
			context.startService(i);
		}
	}

}
