/*
 * Broadcast receiver that, on each broadcast, reads the "key_lockscreen" flag through
 * SharePreferenceUtils with true as its fallback and checks isCharging; when both hold it posts a
 * task to a Handler with a 200 ms delay. isCharging reads the current battery state straight from
 * the sticky battery broadcast.
 */
package com.dalravel.alertonfleshlight.callalert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;

public class ScreenOnOff extends BroadcastReceiver {
	public static ScreenOnOff screenOn;

	/**
	 * Returns one lazily created instance kept in the static field, built on the first call.
	 */
	public static ScreenOnOff newInstance() {
		if (screenOn == null) {
			screenOn = new ScreenOnOff();
		}
		
		return screenOn;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		SharePreferenceUtils prefs = SharePreferenceUtils
				.getInstance(context);
		boolean runfirst = prefs.getBoolean("key_lockscreen", true);
		if (runfirst && isCharging(context)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 200);

		}

		
	}
	
	/*
	 * Check charging
	 */
	public static boolean isCharging(Context context) {
	    // Passing a null receiver returns the current sticky battery intent without registering
	    // anything.
	    Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	    // EXTRA_PLUGGED is 0 on battery and falls back to -1 when absent; only AC, USB or wireless
	    // counts as charging.
	    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    boolean isCharging = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
	    return isCharging;
	}
	
}
