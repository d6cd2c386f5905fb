/*
 * Starts a flash alert when an SMS arrives, provided the master flash switch and the SMS switch
 * are both on. It reads the ringer mode and battery level at that moment and compares them with
 * the saved preferences. It then runs the FlashManager built from the SMS on/off lengths and times
 * count on a new thread, and nothing in this receiver stops it.
 */
package com.example.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.provider.Telephony;
import android.util.Log;

import com.dalravel.alertonfleshlight.callalert.FlashManager;
import com.dalravel.alertonfleshlight.callalert.SharePreferenceUtils;

public class SMSEvent extends BroadcastReceiver {
    public static final String TAG = "Broadcast_Headset";

    private FlashManager flashManager;
    private SharePreferenceUtils sharePreferenceUtils;
    private int mBattery;

    @Override
    public void onReceive(Context context, Intent intent) {
        sharePreferenceUtils = SharePreferenceUtils.getInstance(context);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        final String action = intent.getAction();
        if (action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION) && sharePreferenceUtils.isFlashOnOff() && sharePreferenceUtils.isSMS()) {
            mBattery = getBatteryLevel(context);
            Log.d("TEST", "SMS " + am.getRingerMode() + " " + sharePreferenceUtils.isVibrateMode() + "batery: " + mBattery + " " + sharePreferenceUtils.getBattery());
            boolean turnOn = false;
            // Only the preference for the current ringer mode counts, so normal, silent and
            // vibrate are each enabled separately. An unknown mode leaves turnOn false.
            switch (am.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    if (sharePreferenceUtils.isNormalMode()) {
                        Log.d("TEST", "Normal");
                        turnOn = true;
                    }
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    if (sharePreferenceUtils.isSilentMode()) {
                        Log.d("TEST", "Silent");
                        turnOn = true;
                    }
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    if (sharePreferenceUtils.isVibrateMode()) {
                        Log.d("TEST", "Vibrate");
                        turnOn = true;
                    }
                    break;
                default:
                    break;
            }
            // The battery must be strictly above the saved threshold. Normal-mode handling is
            // passed as false here even when the ringer is in normal mode.
            if (turnOn && (mBattery > sharePreferenceUtils.getBattery())) {
                Log.d("TEST", "Start Flash SMS");
                flashManager = FlashManager.getInstance(sharePreferenceUtils.getSMSOnLength(), sharePreferenceUtils.getSMSOffLength(), sharePreferenceUtils.getTimes(), false);
                new Thread(flashManager).start();
            }
        }
    }

    /**
     * Uses the same percentage rule as the call receiver: level over scale times 100, truncated,
     * so level 3 of scale 4 gives 75. Returns 50 as the fallback when either extra is missing.
     */
    public int getBatteryLevel(Context context) {
        Intent batteryIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        Log.d("TEST", "Get battery " + level + " / " + scale);
        if (level == -1 || scale == -1) {
            return 50;
        }

        return (int) (((float) level / (float) scale) * 100.0f);
    }
}
