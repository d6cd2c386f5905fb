/*
 * Stores the alert app's settings in one SharedPreferences file, reached through a single lazily
 * created instance. Every setter writes through one editor made in the constructor and commits
 * synchronously, so the value is on disk when the call returns. Getters read the same preferences
 * object, each with its own default. The saved application list is kept as one JSON string through
 * Gson and rebuilt into a list on read.
 */
package com.dalravel.alertonfleshlight.callalert;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class SharePreferenceUtils {
	private Context mContext;
	private static SharePreferenceUtils instance;
	private SharedPreferences pre;
	private SharedPreferences.Editor editor;
	
	private SharePreferenceUtils(Context context){
		mContext = context;
		// From API 11 on, the file is opened with MODE_MULTI_PROCESS; older releases get
		// MODE_PRIVATE. Both branches use the same file name, so the same data is read either way.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			pre = this.mContext.getSharedPreferences("data1", Context.MODE_MULTI_PROCESS);
		} else {
			pre = this.mContext.getSharedPreferences("data1", Context.MODE_PRIVATE);
		}
		// This one editor lives as long as the object, and every setter below reuses it and
		// commits right away.
		editor = pre.edit();
	}

	/**
	 * Not synchronized. The Context from the first call builds the instance, and the Context
	 * passed on any later call is ignored.
	 */
	public static SharePreferenceUtils getInstance(Context mContext) {
		if (instance == null) {
			instance = new SharePreferenceUtils(mContext);
		}
		return instance;
	}
	
	public void saveAppList(ArrayList<ApplicationInfo> apps) {
		editor.putString("apps_list2", new Gson().toJson(apps));
		editor.commit();
	}

	public ArrayList<ApplicationInfo> getAppList() {
		ArrayList<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds
		// ApplicationInfo objects rather than generic maps.
		Type typeAppInfo = new TypeToken<ArrayList<ApplicationInfo>>() {
		}.getType();

		String strAppList = pre.getString("apps_list2", null);
		// When nothing has been saved under the key, the empty list made above is returned instead
		// of null.
		if (strAppList != null) {
			appList = new Gson().fromJson(strAppList, typeAppInfo);
		}

		return appList;
	}
	
	public boolean getBoolean(String key,boolean defaultValue){
		return pre.getBoolean(key, defaultValue);
	}
	
	public void setBoolean(String key, boolean value){
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public void setFlashOnOff(boolean isFashOnOff){
		android.util.Log.d("TEST", "set on off: "+isFashOnOff);
		editor.putBoolean("flash_alert", isFashOnOff);
		editor.commit();
	}
	
	/**
	 * Flash alert, call, SMS and the three ringer-mode flags all default to true when never set.
	 */
	public boolean isFlashOnOff(){
		return pre.getBoolean("flash_alert", true);
	}
	
	public boolean isCall(){
		return pre.getBoolean("call", true);
	}
	
	public void setCall(boolean isCall){
		editor.putBoolean("call", isCall);
		editor.commit();
	}
	
	public boolean isSMS(){
		return pre.getBoolean("sms", true);
	}
	
	public void setSMS(boolean sms){
		editor.putBoolean("sms", sms);
		editor.commit();
	}
	
	public boolean isNormalMode(){
		return pre.getBoolean("nomal", true);
	}
	
	public void setNormalMode(boolean isNormal){
		editor.putBoolean("nomal", isNormal);
		editor.commit();
	}
	
	public boolean isVibrateMode(){
		return pre.getBoolean("vibrate", true);
	}
	
	public void setVibrateMode(boolean isVibrate){
		editor.putBoolean("vibrate", isVibrate);
		editor.commit();
	}
	
	public boolean isSilentMode(){
		return pre.getBoolean("silent", true);
	}
	
	public void setSilentMode(boolean isSilent){
		editor.putBoolean("silent", isSilent);
		editor.commit();
	}
	
	/**
	 * All four flash lengths default to 500; the settings dialog shows these values as
	 * milliseconds.
	 */
	public int getCallOnLength(){
		return pre.getInt("call_on", 500);
	}
	
	public void setCallOnLength(int length){
		editor.putInt("call_on", length);
		editor.commit();
	}
	
	public int getCallOffLength(){
		return pre.getInt("call_off", 500);
	}
	
	public void setCallOffLength(int length){
		editor.putInt("call_off", length);
		editor.commit();
	}
	
	public int getSMSOnLength(){
		return pre.getInt("sms_on", 500);
	}

	public void setSMSOnLength(int length){
		editor.putInt("sms_on", length);
		editor.commit();
	}
	
	public int getSMSOffLength(){
		return pre.getInt("sms_off", 500);
	}
	
	public void setSMSOffLength(int length){
		editor.putInt("sms_off", length);
		editor.commit();
	}
	
	public int getTimes(){
		// The repeat count defaults to 3 when never set.
		return pre.getInt("times", 3);
	}
	
	public void setTimes(int times){
		editor.putInt("times", times);
		editor.commit();
	}
	
	public int getBattery(){
		return pre.getInt("battery", 0);
	}
	
	public void setBattery(int battery){
		editor.putInt("battery", battery);
		editor.commit();
	}
	
	public boolean isDNDOnOff(){
		// Do-not-disturb defaults to off, and its start and stop values default to 0.
		return pre.getBoolean("dnd", false);
	}
	
	public void setDNDOnOff(boolean dnd){
		editor.putBoolean("dnd", dnd);
		editor.commit();
	}

	public int getDNDStartTime(){
		return pre.getInt("dnd_start", 0);
	}

	public void setDNDStartTime(int time){
		editor.putInt("dnd_start", time);
		editor.commit();
	}

	public int getDNDStopTime(){
		return pre.getInt("dnd_stop", 0);
	}

	public void setDNDStopTime(int time){
		editor.putInt("dnd_stop", time);
		editor.commit();
	}



	
}
