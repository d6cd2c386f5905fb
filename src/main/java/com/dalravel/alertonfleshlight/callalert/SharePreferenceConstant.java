/*
 * String constants: a preferences file name, the keys stored in that file, and names for intent
 * extras and broadcast actions.
 */
package com.dalravel.alertonfleshlight.callalert;

public class SharePreferenceConstant {
	/**
	 * Passed to getSharedPreferences as the file name, not used as a key inside the file.
	 */
	public static final String KEY_DATA = "data1";
	public static final String KEY_NORMAL_MODE = "nomal";
	public static final String KEY_VIBRATE_MODE = "vibrate";
	public static final String KEY_SILENT_MODE = "silent";
	public static final String KEY_FLASH_ALERT = "flash_alert";
	public static final String KEY_SMS = "sms";
	public static final String KEY_CALL = "call";
	public static final String KEY_DND = "dnd";
	public static final String KEY_BATTERY = "battery";
	public static final String KEY_RATE = "rate_me";
	public static final String KEY_CALL_ON_LENGTH = "call_on";
	public static final String KEY_CALL_OFF_LENGTH = "call_off";
	public static final String KEY_SMS_ON_LENGTH = "sms_on";
	public static final String KEY_SMS_OFF_LENGTH = "sms_off";
	public static final String KEY_TIME = "times";
	public static final String KEY_COUNT = "count";
	public static final String KEY_DND_START = "dnd_start";
	public static final String KEY_DND_STOP = "dnd_stop";
	public static final String KEY_FINISH_SERVICE = "service_finish";

	public final static String TAG = "MainActivity";
	/**
	 * Holds the selected apps as a Gson JSON array; ManageAppActivity removes the key when the
	 * selection is empty.
	 */
	public final static String KEY_APPS_LIST = "apps_list2";
	public final static String EXTRA_PACKAGE = "extra_package";
	public final static String EXTRA_MESSAGE = "extra_message";
	public final static String ACTION_CATCH_TOAST = "com.mytest.accessibility.CATCH_TOAST";
	public final static String ACTION_CATCH_NOTIFICATION = "com.mytest.accessibility.CATCH_NOTIFICATION";
}
