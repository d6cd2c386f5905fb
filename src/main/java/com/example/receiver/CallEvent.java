/*
 * Turns incoming calls into flash alerts and stops them on call pickup, hang-up or a volume
 * change. For each phone-state broadcast, onReceive stores the context, audio manager, preferences
 * and battery percentage in fields and registers a call-state listener. That inner listener reads
 * those fields later, when the ringer starts, and starts the flash on its own thread only if the
 * saved ringer-mode, call and battery settings allow it. The flash stays in the flashManager
 * field, so the idle and off-hook callbacks of the same receiver can stop it along with
 * StopFlashService.
 */
package com.example.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.example.service.StopFlashService;
import com.dalravel.alertonfleshlight.callalert.FlashManager;
import com.dalravel.alertonfleshlight.callalert.SharePreferenceUtils;

public class CallEvent extends BroadcastReceiver {
    public static final String TAG = "Broadcast_Headset";
    /**
     * These fields are set in onReceive and read afterwards by MyPhoneStateListener callbacks, so
     * they hold whatever the latest broadcast to this instance stored.
     */
    private AudioManager am;
    private FlashManager flashManager;
    private SharePreferenceUtils sharePreferenceUtils;
    private Context mContext;
    private int mBattery;

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "receive", 2000).show();
        sharePreferenceUtils = SharePreferenceUtils.getInstance(context);
        mContext = context;
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        final String action = intent.getAction();

        if (action.equals("android.intent.action.PHONE_STATE")) {
            // The battery level is sampled here, at broadcast time. The ringing callback later
            // compares this stored value with the saved threshold.
            mBattery = getBatteryLevel(context);
            Log.d("TEST", "PHONE batery: " + mBattery + " " + sharePreferenceUtils.getBattery());
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Each phone-state broadcast registers another listener, which writes to this
            // receiver's fields and removes itself once the phone is idle.
            telephony.listen(new MyPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
        } else if (action.equals("android.media.VOLUME_CHANGED_ACTION")) {
            Log.d("TEST", "Volume Press STOP FLASH");
            // A volume change stops the flash held by the no-argument FlashManager instance, but
            // only while that instance is not in normal mode.
            flashManager = FlashManager.getInstance();
            if (!flashManager.isNormalMode()) {
                flashManager.stop();
            }
        }
    }


    private class MyPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {

                // Stops the flash and the screen-off service even if the flash already ended.
                // Nothing happens when this receiver holds no flash. Either way the listener ends.
                case TelephonyManager.CALL_STATE_IDLE:
                    ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(this, PhoneStateListener.LISTEN_NONE);

                    // no call anymore
                    if (flashManager != null) {
                        flashManager.stop();
                        stopSceenOffService();
                    }
                    break;

                case TelephonyManager.CALL_STATE_RINGING:

                    boolean turnOn = false;
                    boolean isNormalMode = false;
                    // Maps the current ringer mode to its own preference switch, and only normal
                    // mode also sets isNormalMode for FlashManager. For example, a phone in
                    // vibrate mode with the vibrate switch on gives turnOn true and isNormalMode
                    // false. Any other ringer value leaves both false.
                    switch (am.getRingerMode()) {
                        case AudioManager.RINGER_MODE_NORMAL:
                            if (sharePreferenceUtils.isNormalMode()) {
                                turnOn = true;
                                isNormalMode = true;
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

                    // Starting the flash needs the master switch, the call switch, a matching
                    // ringer mode and a battery level strictly above the saved one, so at 50
                    // percent with a threshold of 50 nothing starts. The count argument is 0 here,
                    // where the SMS path passes the saved times value.
                    if ((sharePreferenceUtils.isFlashOnOff() && sharePreferenceUtils.isCall()) && turnOn && (mBattery > sharePreferenceUtils.getBattery())) {
                        startSceenOffService();
                        flashManager = FlashManager.getInstance(sharePreferenceUtils.getCallOnLength(), sharePreferenceUtils.getCallOffLength(), 0, isNormalMode);
                        new Thread(flashManager).start();
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Unlike the idle case, this stops only a flash that is still running, and it
                    // keeps the listener registered.
                    if (flashManager != null && flashManager.isRunning()) {
                        flashManager.stop();
                        stopSceenOffService();
                    }
                    // call received
                    break;
            }
        }
    }

    private void startSceenOffService() {
        if (mContext != null) {
            mContext.startService(new Intent(mContext, StopFlashService.class));
        }
    }

    private void stopSceenOffService() {
        if (mContext != null) {
            mContext.stopService(new Intent(mContext, StopFlashService.class));
        }
    }

    /**
     * Reads the sticky battery-changed intent without registering a receiver. Returns level
     * divided by scale as a whole percentage, truncated rather than rounded, so level 150 of scale
     * 200 gives 75. Returns 50 when either extra is missing.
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
