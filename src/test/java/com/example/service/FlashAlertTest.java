/*
 * Checks the alert paths end to end: a ringing call, an SMS broadcast, accessibility events and
 * posted notifications each start the shared FlashManager. The tests watch the torch through
 * TorchShadow until the camera is released. Calls also start StopFlashService, and their flash
 * ends when the call is answered or goes idle, on a volume press outside normal mode, or when the
 * screen goes off. assertGates tries each alert under each ringer mode, the battery threshold and
 * the on/off flags. Between tries it clears the preferences and the FlashManager singleton, so
 * each run must start its own flash.
 */
package com.example.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.dalravel.alertonfleshlight.callalert.ApplicationInfo;
import com.dalravel.alertonfleshlight.callalert.ApplicationInfoToShow;
import com.dalravel.alertonfleshlight.callalert.FlashManager;
import com.dalravel.alertonfleshlight.callalert.ScreenOnOff;
import com.dalravel.alertonfleshlight.callalert.SharePreferenceUtils;
import com.dalravel.alertonfleshlight.callalert.TorchShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorchShadow.class)
public class FlashAlertTest {
	private Application app;
	private SharedPreferences prefs;
	private AudioManager audio;
	private TelephonyManager telephony;

	@Before
	public void setUp() throws Exception {
		// Stops any flash left running and clears the static service lists, so each test starts
		// with no FlashManager instance.
		TorchShadow.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("data1", Context.MODE_PRIVATE);
		audio = app.getSystemService(AudioManager.class);
		telephony = app.getSystemService(TelephonyManager.class);
		// The battery level stays at 50 of 100 unless a test changes it, and the threshold checks
		// in assertGates depend on that value.
		battery(BatteryManager.EXTRA_LEVEL, 50);
	}

	/**
	 * Sends a sticky broadcast, so later reads of the current battery state see it. Level 50 and
	 * scale 100 are always set, and the given extra goes in last, so it overrides the level when
	 * EXTRA_LEVEL is the one passed.
	 */
	private void battery(String extra, int value) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(extra, value));
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Receivers are delivered on the main looper, so idling it runs them before the method
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void callState(int state) {
		// The shadow reports the new state to the app's registered phone state listener once the
		// main looper idles.
		shadowOf(telephony).setCallState(state, "5550100");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As on a phone: the call state changes, then its PHONE_STATE broadcast arrives. */
	private void ring() {
		callState(TelephonyManager.CALL_STATE_RINGING);
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
	}

	private void awaitTorchOn() throws Exception {
		// Also requires the flash to be running, so a torch count left over from a finished flash
		// does not pass.
		TorchShadow.await(() -> TorchShadow.torchOn > 0 && FlashManager.instance.isRunning());
	}

	private AccessibilityEvent accessEvent(String pkg) {
		// A notification-state event with a Notification attached, of the kind the accessibility
		// service receives for a posted notification.
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(pkg);
		event.setParcelableData(new Notification());
		return event;
	}

	private StatusBarNotification posted(String pkg) {
		return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(), Process.myUserHandle(), null, 0L);
	}

	private AccessService connectAccessService() {
		AccessService service = Robolectric.buildService(AccessService.class).create().get();
		// Building the service through Robolectric does not connect it, so onServiceConnected is
		// called by hand before any event is sent.
		service.onServiceConnected();
		return service;
	}

	private void saveApps(String... packages) {
		ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
		for (String pkg : packages) {
			// The name is set to the package, and only the package takes part in matching.
			apps.add(new ApplicationInfo(pkg, pkg));
		}
		SharePreferenceUtils.getInstance(app).saveAppList(apps);
	}

	@Test
	public void ringingCallFlashesWithTheScreenOffServiceUntilAnswered() throws Exception {
		ring();
		awaitTorchOn();
		// The call flash also starts StopFlashService, which must be stopped once the call is
		// answered.
		assertEquals(StopFlashService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		callState(TelephonyManager.CALL_STATE_OFFHOOK);
		TorchShadow.await(TorchShadow::flashedAndReleased);
		assertEquals(StopFlashService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void callFlashEndsWhenIdleAndAVolumePressStopsItOutsideNormalMode() throws Exception {
		ring();
		awaitTorchOn();
		// In normal ringer mode a volume press leaves the call flash running.
		broadcast("android.media.VOLUME_CHANGED_ACTION");
		assertTrue(FlashManager.instance.isRunning());
		callState(TelephonyManager.CALL_STATE_IDLE);
		TorchShadow.await(TorchShadow::flashedAndReleased);
		assertNotNull(shadowOf(app).getNextStoppedService());
		// Going idle ends the flash, stops the service and leaves no phone state events being
		// listened for.
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());

		// Zeroed so awaitTorchOn waits for the second call's own torch-on.
		TorchShadow.torchOn = 0;
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ring();
		awaitTorchOn();
		broadcast("android.media.VOLUME_CHANGED_ACTION");
		TorchShadow.await(TorchShadow::flashedAndReleased);
	}

	@Test
	public void screenGoingOffWhileTheServiceRunsStopsTheFlash() throws Exception {
		// Created by hand so its screen-off receiver is registered while the flash runs.
		ServiceController<StopFlashService> service = Robolectric.buildService(StopFlashService.class).create();
		ring();
		awaitTorchOn();
		broadcast(Intent.ACTION_SCREEN_OFF);
		TorchShadow.await(TorchShadow::flashedAndReleased);
		service.destroy();
		// Destroying the service must remove its screen-off receiver.
		assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(w -> w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)));
	}

	@Test
	public void smsBlinksTheStoredTimesWithTheSmsLengths() throws Exception {
		SharePreferenceUtils.getInstance(app).setTimes(4);
		SharePreferenceUtils.getInstance(app).setSMSOnLength(100);
		broadcast(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// The SMS flash takes the stored SMS on length at once, and it blinks exactly the stored
		// four times.
		assertEquals(100, FlashManager.instance.getTime_on());
		TorchShadow.await(TorchShadow::flashedAndReleased);
		assertEquals(4, TorchShadow.torchOn);
	}

	@Test
	public void accessServiceFlashesForListedAppsAndFollowsTheLiveList() throws Exception {
		saveApps("com.chat");
		AccessService service = connectAccessService();
		// A package that is not in the saved list creates no FlashManager at all.
		service.onAccessibilityEvent(accessEvent("com.other"));
		assertNull(FlashManager.instance);
		service.onAccessibilityEvent(accessEvent("com.chat"));
		// With no times stored, the app alert blinks three times before it releases the camera.
		TorchShadow.await(() -> TorchShadow.flashedAndReleased() && TorchShadow.torchOn == 3);

		ApplicationInfoToShow chat = new ApplicationInfoToShow();
		chat.setPackageName("com.chat");
		// Removal matches by package, so a bare row with only the package set takes the entry out
		// of the live list.
		AccessService.removeAppList(chat);
		// Cleared so that a new alert shows up as a non-null instance again.
		FlashManager.instance = null;
		service.onAccessibilityEvent(accessEvent("com.chat"));
		assertNull(FlashManager.instance);
		AccessService.addAppList(chat);
		service.onAccessibilityEvent(accessEvent("com.chat"));
		assertNotNull(FlashManager.instance);
	}

	@Test
	public void accessibilitySettingIsOnOnlyWhenEnabledWithTheServiceListed() {
		String name = app.getPackageName() + "/" + AccessService.class.getName();
		// Entries are package/class names joined by colons. Here the service is listed, but the
		// accessibility master switch is still unset.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a/b:" + name);
		assertFalse(AccessService.isAccessibilitySettingsOn(app));
		Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// With the switch on and the service listed the check gives true, and dropping the service
		// from the list makes it false again.
		assertTrue(AccessService.isAccessibilitySettingsOn(app));
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "a/b");
		assertFalse(AccessService.isAccessibilitySettingsOn(app));
	}

	@Test
	public void boundNotificationListenerFlashesForListedApps() throws Exception {
		saveApps("com.chat");
		// Binding makes the listener live, so it reacts to posted notifications.
		NotificationService service = Robolectric.buildService(NotificationService.class).create().bind().get();
		service.onNotificationPosted(posted("com.other"));
		assertNull(FlashManager.instance);
		service.onNotificationPosted(posted("com.chat"));
		TorchShadow.await(() -> TorchShadow.flashedAndReleased() && TorchShadow.torchOn == 3);
	}

	@Test
	public void chargingOnAcUsbOrWirelessPower() {
		// Each plug type counts as charging, and plugged 0 does not.
		for (int plugged : new int[] {BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_PLUGGED_WIRELESS}) {
			battery(BatteryManager.EXTRA_PLUGGED, plugged);
			assertTrue(ScreenOnOff.isCharging(app));
		}
		battery(BatteryManager.EXTRA_PLUGGED, 0);
		assertFalse(ScreenOnOff.isCharging(app));
	}

	/** Sets the preferences (key, value pairs over cleared ones) and the ringer mode, fires, and tells whether a flash started. */
	private boolean flashes(Runnable alert, int ringerMode, Object... settings) throws Exception {
		// Clearing first means every setting not passed falls back to its default, and the saved
		// app list is cleared with them.
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (int i = 0; i < settings.length; i += 2) {
			if (settings[i + 1] instanceof Boolean) {
				editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
			} else {
				editor.putInt((String) settings[i], (Integer) settings[i + 1]);
			}
		}
		editor.commit();
		audio.setRingerMode(ringerMode);
		// Zeroed so the wait below sees only this alert's torch-on.
		TorchShadow.torchOn = 0;
		alert.run();
		FlashManager flash = FlashManager.instance;
		// A null instance means the alert was filtered out before any flash was created.
		if (flash == null) {
			return false;
		}
		TorchShadow.await(() -> TorchShadow.torchOn > 0);
		flash.stop();
		TorchShadow.await(() -> !flash.isRunning());
		// Cleared so the next call can tell whether its own alert made a new instance.
		FlashManager.instance = null;
		return true;
	}

	/** Each ringer mode flashes by its own toggle alone; battery at the threshold, flash alert or the alert's toggle off stop it. */
	private void assertGates(Runnable alert, String toggle) throws Exception {
		int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
		String[] keys = {"nomal", "vibrate", "silent"};
		for (int i = 0; i < modes.length; i++) {
			// Turning off the other two modes' toggles must not block this mode, while turning off
			// its own toggle must.
			String other1 = keys[(i + 1) % 3], other2 = keys[(i + 2) % 3];
			assertTrue(keys[i], flashes(alert, modes[i], other1, false, other2, false));
			assertFalse(keys[i], flashes(alert, modes[i], keys[i], false));
		}
		// At level 50 a threshold of 49 still flashes and 50 does not, so the level must be above
		// the threshold.
		assertTrue(flashes(alert, AudioManager.RINGER_MODE_NORMAL, "battery", 49));
		assertFalse(flashes(alert, AudioManager.RINGER_MODE_NORMAL, "battery", 50));
		// With flash_alert off, no alert flashes.
		assertFalse(flashes(alert, AudioManager.RINGER_MODE_NORMAL, "flash_alert", false));
		// App alerts have no toggle of their own, so passing null skips this check.
		if (toggle != null) {
			assertFalse(toggle, flashes(alert, AudioManager.RINGER_MODE_NORMAL, toggle, false));
		}
	}

	@Test
	public void callAndSmsFlashOnlyUnderTheirGates() throws Exception {
		assertGates(() -> {
			// Setting idle first makes each ring a fresh change to ringing, even when the last run
			// left the state at ringing.
			callState(TelephonyManager.CALL_STATE_IDLE);
			ring();
		}, "call");
		assertGates(() -> broadcast(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), "sms");
	}

	@Test
	public void appNotificationsFlashOnlyUnderTheGates() throws Exception {
		saveApps("com.chat");
		AccessService access = connectAccessService();
		assertGates(() -> access.onAccessibilityEvent(accessEvent("com.chat")), null);
		// The clears in flashes wiped the saved app list, so it is saved again before the listener
		// service is created.
		saveApps("com.chat");
		NotificationService listener = Robolectric.buildService(NotificationService.class).create().bind().get();
		assertGates(() -> listener.onNotificationPosted(posted("com.chat")), null);
	}
}
