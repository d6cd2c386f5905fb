/*
 * Drives the app picker through Robolectric, using fake installed launcher apps. It checks
 * selecting and deselecting rows and how the chosen list is saved under apps_list2 and pushed to a
 * running NotificationService. It also checks how saved apps are ordered and pruned on reopening,
 * the six-app cap with its upgrade dialog, and the listener status box. Rows load in the
 * background, so start() idles the main looper after creating the activity and before reading the
 * list.
 */
package com.dalravel.alertonfleshlight.callalert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.service.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ManageAppActivityTest {
	private Application app;
	private SharedPreferences prefs;
	private ActivityController<ManageAppActivity> controller;
	private ManageAppActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Also resets the services' static app lists, which would otherwise carry over between
		// tests.
		TorchShadow.reset();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("data1", Context.MODE_PRIVATE);
		// AppLoader's background work runs in line; its rows arrive when the main looper idles.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Each package gets a main activity with a MAIN/LAUNCHER filter, so a query for launcher
	 * activities returns it.
	 */
	private void install(String... packages) {
		for (String pkg : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
			ComponentName main = new ComponentName(pkg, pkg + ".Main");
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
			IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		}
	}

	private void start() {
		controller = Robolectric.buildActivity(ManageAppActivity.class).setup();
		activity = controller.get();
		// Lets the rows posted by the background load reach the list.
		shadowOf(Looper.getMainLooper()).idle();
		list = (ListView) activity.findViewById(R.id.manage_app_listview);
	}

	private String packageAt(int position) {
		// Adapter items are picker rows, and their package can only be read through
		// toApplicationInfo.
		return ((ApplicationInfoToShow) list.getAdapter().getItem(position)).toApplicationInfo().getPackageName();
	}

	private void tap(String pkg) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (packageAt(i).equals(pkg)) {
				// The row view is null, so the click reaches the list's item listener by position
				// alone.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Fails instead of skipping silently when the package never got a row.
		fail("no row for " + pkg);
	}

	private String count() {
		return ((TextView) activity.findViewById(R.id.tvCount)).getText().toString();
	}

	@Test
	public void tapSelectsAndDeselectsSavingTheListAndTellingTheRunningListener() {
		install("com.chat");
		// Binding first puts the listener in its running state, so the selection is pushed to
		// NotificationService.appList as well as saved.
		Robolectric.buildService(NotificationService.class).create().bind();
		start();
		tap("com.chat");
		assertEquals("1", count());
		// ApplicationInfo equality goes by package alone, so a null name still matches the saved
		// entry.
		assertEquals(Arrays.asList(new ApplicationInfo(null, "com.chat")), SharePreferenceUtils.getInstance(app).getAppList());
		assertTrue(NotificationService.appList.contains(new ApplicationInfo(null, "com.chat")));

		tap("com.chat");
		// With nothing selected the counter is blank rather than 0, and the saved key is removed
		// instead of being stored empty.
		assertEquals("", count());
		assertFalse(prefs.contains("apps_list2"));
		assertTrue(NotificationService.appList.isEmpty());
	}

	@Test
	public void reopeningShowsSavedAppsFirstAndDropsUninstalledOnes() {
		install("com.a", "com.b", "com.c");
		SharePreferenceUtils.getInstance(app).saveAppList(new ArrayList<>(Arrays.asList(
				new ApplicationInfo("C", "com.c"), new ApplicationInfo("Gone", "com.gone"))));
		start();
		assertEquals("com.c", packageAt(0));
		assertEquals("1", count());
		assertEquals(Arrays.asList(new ApplicationInfo("C", "com.c")), SharePreferenceUtils.getInstance(app).getAppList());

		// Lays the rows out as views so each row's check icon can be read.
		shadowOf(list).populateItems();
		ImageView first = (ImageView) list.getChildAt(0).findViewById(R.id.row_app_layout_iv_cb);
		ImageView second = (ImageView) list.getChildAt(1).findViewById(R.id.row_app_layout_iv_cb);
		assertEquals(R.drawable.selected, shadowOf(first.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.deselected, shadowOf(second.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void seventhAppShowsUpgradeDialogWhoseButtonOpensThePremiumPage() {
		String[] apps = {"com.a1", "com.a2", "com.a3", "com.a4", "com.a5", "com.a6", "com.a7"};
		install(apps);
		start();
		for (String pkg : apps) {
			// Only the first six taps are kept, and the seventh opens the upgrade dialog instead.
			tap(pkg);
		}
		assertEquals("6", count());
		assertEquals(6, SharePreferenceUtils.getInstance(app).getAppList().size());
		UpgradeDialog upgrade = (UpgradeDialog) ShadowDialog.getLatestDialog();
		assertTrue(upgrade.isShowing());

		// The dialog's button opens the premium app's store page, shows a toast and dismisses the
		// dialog.
		upgrade.findViewById(R.id.btRate).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.flashpremium", view.getDataString());
		assertEquals("Become VIP to have BEST service :)", ShadowToast.getTextOfLatestToast());
		assertFalse(upgrade.isShowing());
	}

	@Test
	public void statusBoxFollowsTheServicesAndOpensListenerSettingsAndHeaderCloses() {
		start();
		// No service is running yet, so the box asks to be tapped and reads OFF.
		assertEquals("Tab to turn ON", ((TextView) activity.findViewById(R.id.manage_app_active_text_title)).getText().toString());
		assertEquals("OFF", ((TextView) activity.findViewById(R.id.manage_app_active_text_status)).getText().toString());
		activity.findViewById(R.id.manage_app_active_container).performClick();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

		Robolectric.buildService(NotificationService.class).create().bind();
		// The status is read again on resume, so binding the listener and cycling pause and resume
		// turns it ON.
		controller.pause().resume();
		assertEquals("ON", ((TextView) activity.findViewById(R.id.manage_app_active_text_status)).getText().toString());

		// The header's up control finishes the activity.
		activity.findViewById(R.id.manage_app_title_container_up).performClick();
		assertTrue(activity.isFinishing());
	}
}
