/*
 * Drives the main screen through Robolectric and checks it against the "data1" preferences the app
 * writes. It covers the toggles and battery label shown on opening, the key each toggle writes,
 * the three settings dialogs with their slider-to-value mapping, and the share and rate rows. The
 * dialog helpers read from the latest shown dialog, so each must be called after the click that
 * opens it. Blinking happens off the main thread, so flash tests run the real FlashManager against
 * TorchShadow and poll its counters.
 */
package com.dalravel.alertonfleshlight.callalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TorchShadow.class)
public class MainActivityTest {
	private SharedPreferences prefs;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Clears the flash and preference singletons and the torch counters, so no state from an
		// earlier test leaks into this one.
		TorchShadow.reset();
		// This is the preference file the activity reads and writes: values put here before
		// start() are what it loads, and the asserts read what it saved.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("data1", Context.MODE_PRIVATE);
	}

	private void start() {
		// Runs the activity through create, start and resume, so any preference setup a test needs
		// must come before this call.
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	private TextView text(int id) {
		return (TextView) activity.findViewById(id);
	}

	private TextView dialogText(int id) {
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	private SeekBar slider(int id) {
		return (SeekBar) ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void opensWithStoredTogglesBatteryLabelAndMenu() {
		// flash_alert is left unset and its toggle still opens checked, while call and silent show
		// the stored false.
		prefs.edit().putBoolean("call", false).putBoolean("silent", false).putInt("battery", 30).commit();
		start();
		assertTrue(((ToggleButton) activity.findViewById(R.id.toggle01)).isChecked());
		assertFalse(((ToggleButton) activity.findViewById(R.id.toggle1)).isChecked());
		assertFalse(((ToggleButton) activity.findViewById(R.id.toggle6)).isChecked());
		assertEquals("30%", text(R.id.txper).getText().toString());
		assertNotNull(activity.getActionBar());
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertNotNull(menu.findItem(R.id.action_settings));
		// clickMenuItem returns true only when the activity handled the item.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
	}

	@Test
	public void togglesSaveTheirFlagsAndAppsOpensThePicker() {
		start();
		// With a fresh preference file each toggle opens checked, so the first click must store
		// false and the second true. Reading each key with the opposite default proves it was
		// actually written.
		int[] toggles = {R.id.toggle01, R.id.toggle1, R.id.toggle2, R.id.toggle3, R.id.toggle4, R.id.toggle6};
		String[] keys = {"flash_alert", "call", "sms", "nomal", "vibrate", "silent"};
		for (int i = 0; i < toggles.length; i++) {
			activity.findViewById(toggles[i]).performClick();
			assertFalse(keys[i], prefs.getBoolean(keys[i], true));
			activity.findViewById(toggles[i]).performClick();
			assertTrue(keys[i], prefs.getBoolean(keys[i], false));
		}
		// Both the toggle7 button and the app row open the same picker.
		activity.findViewById(R.id.toggle7).performClick();
		assertEquals(ManageAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.app).performClick();
		assertEquals(ManageAppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void callDialogMapsSlidersToFiftyMsStepsAndOkSavesCancelDrops() {
		// Slider progress p stands for (p + 1) × 50 ms: the stored 300 ms gives progress 5, and
		// progress 0 gives 50 ms.
		prefs.edit().putInt("call_on", 300).commit();
		start();
		activity.findViewById(R.id.relcall).performClick();
		assertEquals(5, slider(R.id.call_setting_onlength_seekbar).getProgress());
		assertEquals("300 ms", dialogText(R.id.call_setting_onlength_count).getText().toString());
		// The off length is unset, so the dialog shows its default of 500 ms.
		assertEquals("500 ms", dialogText(R.id.call_setting_offlength_count).getText().toString());
		slider(R.id.call_setting_offlength_seekbar).setProgress(0);
		assertEquals("50 ms", dialogText(R.id.call_setting_offlength_count).getText().toString());
		dialogText(R.id.call_setting_bt_ok).performClick();
		assertEquals(300, prefs.getInt("call_on", 0));
		assertEquals(50, prefs.getInt("call_off", 0));

		activity.findViewById(R.id.relcall).performClick();
		// Progress 19 would be 1000 ms, and Cancel must close the dialog without saving it.
		slider(R.id.call_setting_onlength_seekbar).setProgress(19);
		dialogText(R.id.call_setting_bt_cancel).performClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(300, prefs.getInt("call_on", 0));
	}

	@Test
	public void callDialogTestBlinksRetunesAndStopsOnSecondPress() throws Exception {
		start();
		activity.findViewById(R.id.relcall).performClick();
		TextView test = dialogText(R.id.call_setting_bt_test);
		// The first press starts a test flash and relabels the button with its stop text.
		test.performClick();
		assertEquals(activity.getString(R.string.test_off), test.getText().toString());
		TorchShadow.await(() -> TorchShadow.torchOn > 0);
		// Progress 1 is 100 ms, and the running flash takes up the new length at once, without a
		// restart.
		slider(R.id.call_setting_onlength_seekbar).setProgress(1);
		assertEquals(100, FlashManager.instance.getTime_on());
		// Stopped and pressed again while the torch is mid-cycle: the same run goes on with its camera.
		TorchShadow.hold = new CountDownLatch(1);
		// Waiting for one more torch-on means the flash thread is now blocked on the latch inside
		// setParameters.
		int held = TorchShadow.torchOn;
		TorchShadow.await(() -> TorchShadow.torchOn > held);
		// last was set by the previous setParameters call, so this is the camera the run is using.
		TorchShadow camera = TorchShadow.last;
		test.performClick();
		test.performClick();
		// Gives the stop-and-start pair time to act before the blocked torch call is released.
		Thread.sleep(100);
		TorchShadow.hold.countDown();
		int blinks = TorchShadow.torchOn;
		// Two more full blinks after the release show that the run kept going, and assertSame
		// checks it never opened another camera.
		TorchShadow.await(() -> TorchShadow.torchOn > blinks + 2);
		assertSame(camera, TorchShadow.last);
		test.performClick();
		assertEquals(activity.getString(R.string.test_on), test.getText().toString());
		// The third press stops the flash, and the run must end with the torch off and the camera
		// released.
		TorchShadow.await(TorchShadow::flashedAndReleased);
		assertFalse(FlashManager.instance.isRunning());
	}

	@Test
	public void smsDialogOkSavesLengthsAndTimesAndClosingStopsTest() throws Exception {
		start();
		activity.findViewById(R.id.relsms).performClick();
		// The times setting shows 3 by default, and progress p stands for p + 1 times, so progress
		// 0 gives 1.
		assertEquals("3 time(s)", dialogText(R.id.sms_setting_times_count).getText().toString());
		slider(R.id.sms_setting_onlength_seekbar).setProgress(3);
		slider(R.id.sms_setting_times_seekbar).setProgress(0);
		assertEquals("1 time(s)", dialogText(R.id.sms_setting_times_count).getText().toString());
		dialogText(R.id.sms_setting_bt_test).performClick();
		TorchShadow.await(() -> TorchShadow.torchOn > 0);
		// Progress 3 gives (3 + 1) × 50 = 200 ms.
		assertEquals(200, FlashManager.instance.getTime_on());
		dialogText(R.id.sms_setting_bt_ok).performClick();
		// OK closes the dialog. Idling lets the dismissal run, which must stop the test flash as
		// well as save the values.
		shadowOf(Looper.getMainLooper()).idle();
		TorchShadow.await(TorchShadow::flashedAndReleased);
		assertEquals(200, prefs.getInt("sms_on", 0));
		// The off slider was never moved, so its 500 ms default is what gets saved.
		assertEquals(500, prefs.getInt("sms_off", 0));
		assertEquals(1, prefs.getInt("times", 0));
	}

	@Test
	public void batteryDialogStepsByFivePercentAndOkUpdatesTheLabel() {
		prefs.edit().putInt("battery", 20).commit();
		start();
		activity.findViewById(R.id.relbattery).performClick();
		// The battery slider steps by five: the stored 20 % is progress 4, and progress 7 gives 35
		// %.
		assertEquals(4, slider(R.id.battery_setting_onlength_seekbar).getProgress());
		slider(R.id.battery_setting_onlength_seekbar).setProgress(7);
		assertEquals("35 %", dialogText(R.id.battery_setting_onlength_count).getText().toString());
		dialogText(R.id.battery_setting_bt_cancel).performClick();
		assertEquals(20, prefs.getInt("battery", 0));

		activity.findViewById(R.id.relbattery).performClick();
		slider(R.id.battery_setting_onlength_seekbar).setProgress(7);
		dialogText(R.id.battery_setting_bt_ok).performClick();
		assertEquals(35, prefs.getInt("battery", 0));
		// OK also refreshes the battery label on the main screen.
		assertEquals("35 %", text(R.id.txper).getText().toString());
	}

	@Test
	public void shareRowOpensChooserWithStoreLink() {
		start();
		activity.findViewById(R.id.relshare).performClick();
		// The share row starts a chooser wrapping a plain-text send whose text ends with the app's
		// store details query, then shows a thank-you toast.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.dalravel.alertonfleshlight.callalert"));
		assertEquals("Thanks for sharing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rateRowOpensStorePage() {
		start();
		activity.findViewById(R.id.relrate).performClick();
		// The rate row opens the app's store page directly and shows a thank-you toast.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.dalravel.alertonfleshlight.callalert", view.getDataString());
		assertEquals("Thanks for your rating and comment :)", ShadowToast.getTextOfLatestToast());
	}
}
