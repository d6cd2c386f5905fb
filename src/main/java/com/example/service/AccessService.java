/*
 * Watches notifications through the accessibility framework and flashes when one comes from a
 * package in the saved app list. onServiceConnected must run first, because it loads the
 * preferences and the app list and limits the service to notification-state events.
 * onAccessibilityEvent then checks the source package, the ringer-mode switch, the master switch
 * and the battery threshold before starting the SMS flash pattern on a new thread. The static
 * appList and isActive flag are shared with the rest of the app, which edits the list through
 * addAppList and removeAppList and checks the system setting through isAccessibilitySettingsOn.
 */
package com.example.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.dalravel.alertonfleshlight.callalert.ApplicationInfo;
import com.dalravel.alertonfleshlight.callalert.ApplicationInfoToShow;
import com.dalravel.alertonfleshlight.callalert.FlashManager;
import com.dalravel.alertonfleshlight.callalert.SharePreferenceUtils;

import java.util.ArrayList;

public class AccessService extends AccessibilityService {
    private static final String TAG = "TEST";
    /**
     * Set true on connection and on every notification event, and false on unbind and destroy. It
     * tracks this process's view of the service, while isAccessibilitySettingsOn reads the system
     * setting separately.
     */
    private static boolean isActive;
    /**
     * Stays null until onServiceConnected loads it from preferences, so the null checks below drop
     * any list edits made before then.
     */
    public static ArrayList<ApplicationInfo> appList;
    private AudioManager am;
    private SharePreferenceUtils sharePreferenceUtils;
    private FlashManager flashManager;

    public static boolean isActive() {
        return isActive;
    }

    public static void addAppList(ApplicationInfoToShow ai) {
        if (appList != null) {
            appList.add(ai.toApplicationInfo());
        }
    }

    /**
     * ArrayList.remove deletes the first element equal to the converted entry, so this depends on
     * ApplicationInfo equality. When no equal element exists, the list stays unchanged.
     */
    public static void removeAppList(ApplicationInfoToShow ai) {
        if (appList != null) {
            appList.remove(ai.toApplicationInfo());
        }
    }

    /**
     * A single configuration object, filled in and applied in onServiceConnected.
     */
    private final AccessibilityServiceInfo info = new AccessibilityServiceInfo();

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        int eventType = event.getEventType();
        if (eventType == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
            String sourcePackageName = (String) event.getPackageName();
            isActive = true;
            try {
                // Events of this type whose data is not a Notification are ignored.
                if (event.getParcelableData() instanceof Notification) {
                    Log.d(TAG, "Access from " + sourcePackageName);
                    // Every matching list entry runs the check, so a package listed twice starts
                    // the flash twice for one notification.
                    for (ApplicationInfo app : appList) {
                        if (sourcePackageName.equals(app.getPackageName())) {
                            am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                            boolean turnOn = false;
                            switch (am.getRingerMode()) {
                                case AudioManager.RINGER_MODE_NORMAL:
                                    if (sharePreferenceUtils.isNormalMode()) {
                                        turnOn = true;
                                    }
                                    break;
                                case AudioManager.RINGER_MODE_SILENT:
                                    if (sharePreferenceUtils.isSilentMode()) {
                                        turnOn = true;
                                    }
                                    break;
                                case AudioManager.RINGER_MODE_VIBRATE:
                                    if (sharePreferenceUtils.isVibrateMode()) {
                                        turnOn = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The battery is read fresh for each match and must be strictly above
                            // the saved threshold.
                            if (turnOn && sharePreferenceUtils.isFlashOnOff() && (getBatteryLevel(this) > sharePreferenceUtils.getBattery())) {
                                flashManager = FlashManager.getInstance(sharePreferenceUtils.getSMSOnLength(), sharePreferenceUtils.getSMSOffLength(), sharePreferenceUtils.getTimes(), false);
                                new Thread(flashManager).start();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns level over scale as a truncated percentage, such as 75 for level 150 of scale 200,
     * or 50 when either extra is missing.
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

    @Override
    public void onInterrupt() {

    }

    @Override
    public boolean onUnbind(Intent intent) {
        isActive = false;
        return super.onUnbind(intent);
    }

    @Override
    protected void onServiceConnected() {
        isActive = true;
        sharePreferenceUtils = SharePreferenceUtils.getInstance(this);
        appList = sharePreferenceUtils.getAppList();
        // Limits delivery to notification-state events with a 100 ms notification timeout, and
        // declares haptic feedback.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;
        info.notificationTimeout = 100;
        this.setServiceInfo(info);
    }

    /**
     * Returns true only when accessibility is enabled and this app's AccessService component
     * appears in the enabled-services list.
     */
    public static boolean isAccessibilitySettingsOn(Context mContext) {
        // Stays 0 if the setting cannot be found, which leads to a result of false.
        int accessibilityEnabled = 0;
        // The expected entry is the package name, a slash and the full class name. It is matched
        // case-insensitively against each colon-separated item of the enabled-services setting.
        final String service = mContext.getPackageName() + "/" + AccessService.class.getName();
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            Log.v(TAG, "accessibilityEnabled = " + accessibilityEnabled);
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "Error finding setting, default accessibility to not found: "
                    + e.getMessage());
        }
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

        if (accessibilityEnabled == 1) {
            Log.v(TAG, "***ACCESSIBILIY IS ENABLED*** -----------------");
            String settingValue = Settings.Secure.getString(
                    mContext.getApplicationContext().getContentResolver(),
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue);
                while (mStringColonSplitter.hasNext()) {
                    String accessabilityService = mStringColonSplitter.next();

                    Log.v(TAG, "-------------- > accessabilityService :: " + accessabilityService);
                    if (accessabilityService.equalsIgnoreCase(service)) {
                        Log.v(TAG, "We've found the correct setting - accessibility is switched on!");
                        return true;
                    }
                }
            }
        } else {
            Log.v(TAG, "***ACCESSIBILIY IS DISABLED***");
        }
        return false;
    }

    @Override
    public void onDestroy() {
        isActive = false;
        super.onDestroy();
    }
}
