/*
 * Flashes when a notification is posted by a package in the saved app list, using the notification
 * listener API. onBind loads the preferences and the app list into static fields that
 * onNotificationPosted reads, so posting relies on an earlier bind, while onRebind only sets the
 * active flag. Each match checks the ringer-mode switch, the master switch and the battery
 * threshold, then starts the SMS flash pattern on a new thread.
 */
package com.example.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.dalravel.alertonfleshlight.callalert.ApplicationInfo;
import com.dalravel.alertonfleshlight.callalert.ApplicationInfoToShow;
import com.dalravel.alertonfleshlight.callalert.FlashManager;
import com.dalravel.alertonfleshlight.callalert.SharePreferenceUtils;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class NotificationService extends NotificationListenerService {
    private FlashManager flashManager;
    /**
     * True from bind or rebind until unbind or destroy.
     */
    private static boolean isActive;
    /**
     * Filled in onBind from preferences, and until then addAppList and removeAppList do nothing.
     */
    public static ArrayList<ApplicationInfo> appList;
    private AudioManager am;
    private static SharePreferenceUtils pre;

    public static boolean isActive() {
        return isActive;
    }

    public static void addAppList(ApplicationInfoToShow ai) {
        if (appList != null) {
            appList.add(ai.toApplicationInfo());
            Log.e("TEST", "Add applist: " + appList.size());
        }
    }

    /**
     * Removes the first element equal to the converted entry, as ArrayList.remove does, then logs
     * the new size.
     */
    public static void removeAppList(ApplicationInfoToShow ai) {
        if (appList != null) {
            appList.remove(ai.toApplicationInfo());
            Log.e("TEST", "Remove applist: " + appList.size());
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        String sourcePackageName = sbn.getPackageName();
        Log.d("TEST", "Noti from " + sourcePackageName);
            // Each matching entry triggers its own check, so a duplicated package flashes once per
            // copy.
            for (ApplicationInfo app : appList) {
                if (sourcePackageName.equals(app.getPackageName())) {
                    am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                    boolean turnOn = false;
                    switch (am.getRingerMode()) {
                        case AudioManager.RINGER_MODE_NORMAL:
                            if (pre.isNormalMode()) {
                                turnOn = true;
                            }
                            break;
                        case AudioManager.RINGER_MODE_SILENT:
                            if (pre.isSilentMode()) {
                                turnOn = true;
                            }
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            if (pre.isVibrateMode()) {
                                turnOn = true;
                            }
                            break;
                        default:
                            break;
                    }
                    // The battery is read for each match and must be strictly above the saved
                    // level, so 75 percent with a threshold of 80 starts nothing.
                    if (turnOn && pre.isFlashOnOff() && (getBatteryLevel(this) > pre.getBattery())) {
                        flashManager = FlashManager.getInstance(pre.getSMSOnLength(), pre.getSMSOffLength(), pre.getTimes(), false);
                        new Thread(flashManager).start();
                    }
                }
            }
    }

    /**
     * Removing a notification leaves any running flash as it is.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        isActive = true;
        // The static preferences and list are set here and not in onRebind, so a rebound service
        // keeps the values from its earlier bind.
        pre = SharePreferenceUtils.getInstance(this);
        appList = pre.getAppList();
        return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        isActive = true;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isActive = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        isActive = false;
        super.onDestroy();
    }

    /**
     * Returns a truncated level-over-scale percentage, or 50 if either extra is missing.
     */
    public int getBatteryLevel(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Log.d("TEST", "Get battery " + level + " / " + scale);
        if (level == -1 || scale == -1) {
            return 50;
        }

        return (int) (((float) level / (float) scale) * 100.0f);
    }
}
