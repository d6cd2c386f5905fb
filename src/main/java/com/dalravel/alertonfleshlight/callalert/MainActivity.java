/*
 * Main settings screen: it restores each alert toggle from SharePreferenceUtils and writes every
 * later toggle change back through the same object, so the preference store is what this screen
 * and its dialogs have in common. Row taps open a share chooser, the store page for this package,
 * one of three setting dialogs, or ManageAppActivity. An AdRequestHandler is built in onCreate and
 * again in every onResume, and the flash, call, SMS and silent toggles ask it for an interstitial
 * on each change. The battery label starts from the stored battery value and can be replaced
 * through updateBattery.
 */
package com.dalravel.alertonfleshlight.callalert;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class MainActivity extends Activity{

	/**
	 * Each toggle mirrors one boolean in SharePreferenceUtils except apps, whose checked state is
	 * neither restored nor saved; it only launches ManageAppActivity.
	 */
	ToggleButton flash, call,normal,vibrate,slient,sms,apps;
	RelativeLayout share,callsetting,shar,notification,rate,smssetting;
	private SharePreferenceUtils sharePreferenceUtils;
	/**
	 * Holds the most recently opened settings dialog; each row tap overwrites it, so only the last
	 * one stays referenced.
	 */
	private Dialog dialog;
	TextView tvBatteryPercent;
	RelativeLayout battery;
	/**
	 * The toggle listeners read this field at call time, so they use whichever handler onResume
	 * built last.
	 */
	AdRequestHandler adhandler;
	String intrestialid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Keeps the screen awake and hides the status bar while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

		intrestialid = getResources().getString(R.string.admob_intrestial);
		adhandler = new AdRequestHandler(intrestialid,this,MainActivity.this);

		adhandler.requestIntrestial_handler(this);
		adhandler.show_banner();

		flash = (ToggleButton) findViewById(R.id.toggle01);
		call = (ToggleButton) findViewById(R.id.toggle1);
		callsetting = (RelativeLayout) findViewById(R.id.relcall);
		share = (RelativeLayout) findViewById(R.id.relshare);
		rate = (RelativeLayout) findViewById(R.id.relrate);

		sms = (ToggleButton) findViewById(R.id.toggle2);

		normal = (ToggleButton) findViewById(R.id.toggle3);
		vibrate = (ToggleButton) findViewById(R.id.toggle4);
		slient = (ToggleButton) findViewById(R.id.toggle6);
		apps= (ToggleButton) findViewById(R.id.toggle7);

		tvBatteryPercent = (TextView) findViewById(R.id.txper);

		battery = (RelativeLayout) findViewById(R.id.relbattery);
		smssetting = (RelativeLayout) findViewById(R.id.relsms);
		notification = (RelativeLayout) findViewById(R.id.app);
		sharePreferenceUtils = SharePreferenceUtils
				.getInstance(this);

		
		// Checked states are restored before any listener is attached, so restoring neither
		// rewrites the preferences nor triggers an interstitial.
		flash.setChecked(sharePreferenceUtils.isFlashOnOff());
		call.setChecked(sharePreferenceUtils.isCall());
		sms.setChecked(sharePreferenceUtils.isSMS());
		normal.setChecked(sharePreferenceUtils.isNormalMode());
		vibrate.setChecked(sharePreferenceUtils.isVibrateMode());
		slient.setChecked(sharePreferenceUtils.isSilentMode());
		sharePreferenceUtils.getSMSOnLength();
		sharePreferenceUtils.getSMSOffLength();
		// Appends a percent sign to the stored value, e.g. a stored 20 reads "20%".
		tvBatteryPercent.setText(sharePreferenceUtils.getBattery() + "%");
		sharePreferenceUtils.getTimes();
		
		
		

		share.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(
						Intent.EXTRA_TEXT,
						"#share Good Apps :D https://play.google.com/store/apps/details?id="
								+ getPackageName());
				sendIntent.setType("text/plain");
				// The thank-you toast appears as soon as the chooser opens, whether or not
				// anything is then shared.
				startActivity(Intent.createChooser(sendIntent, "Share via"));
				Toast.makeText(MainActivity.this, "Thanks for sharing",
						Toast.LENGTH_LONG).show();
			}
		});

		rate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent viewIntent = new Intent(
						"android.intent.action.VIEW",
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ getPackageName()));
				startActivity(viewIntent);
				Toast.makeText(MainActivity.this,
						"Thanks for your rating and comment :)",
						Toast.LENGTH_LONG).show();
			}
		});

		callsetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// A new dialog is built on every tap, using the platform Holo dialog theme without
				// an action bar.
				dialog = new CallSettingDialog(
						MainActivity.this,
						android.R.style.Theme_Holo_Dialog_NoActionBar);
				dialog.show();

			}
		});

		smssetting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog = new SmsSettingDialog(
						MainActivity.this,
						android.R.style.Theme_Holo_Dialog_NoActionBar);
				dialog.show();

			}
		});
		
		

		notification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				 Intent intent = new Intent(MainActivity.this, ManageAppActivity.class);
				 startActivity(intent);
			}
		});
		
		battery.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog = new BaterySettingDialog(
						MainActivity.this,
						android.R.style.Theme_Holo_Dialog_NoActionBar);

				dialog.show();
				dialog.setOnDismissListener(new DismissListener());

			}
		});
		

		flash.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The interstitial request comes before the preference write, on both checking and
				// unchecking; the normal and vibrate toggles skip it.
				adhandler.showInterstitial();
				if (isChecked) {

					sharePreferenceUtils.setFlashOnOff(true);

				} else {
					sharePreferenceUtils.setFlashOnOff(false);

				}
			}
		});

		call.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				adhandler.showInterstitial();
				if (isChecked) {
					sharePreferenceUtils.setCall(true);

				} else {
					sharePreferenceUtils.setCall(false);

				}
			}
		});

		sms.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				adhandler.showInterstitial();
				if (isChecked) {
					sharePreferenceUtils.setSMS(true);

				} else {
					sharePreferenceUtils.setSMS(false);

				}
			}
		});

		normal.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					sharePreferenceUtils.setNormalMode(true);

				} else {
					sharePreferenceUtils.setNormalMode(false);

				}
			}
		});

		vibrate.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked) {
					sharePreferenceUtils.setVibrateMode(true);

				} else {
					sharePreferenceUtils.setVibrateMode(false);

				}
			}
		});

		slient.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				adhandler.showInterstitial();
				if (isChecked) {
					sharePreferenceUtils.setSilentMode(true);

				} else {
					sharePreferenceUtils.setSilentMode(false);

				}
			}
		});

		apps.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				 // Fires on every change, checked or unchecked, so each tap opens
				 // ManageAppActivity.
				 Intent intent = new Intent(MainActivity.this, ManageAppActivity.class);
				 startActivity(intent);
			}
		});
	}

	/**
	 * Sets the label to the given text as is; unlike onCreate it appends no percent sign, so
	 * callers pass the full text.
	 */
	public void updateBattery(String battery) {
		tvBatteryPercent.setText(battery);
	}

	@Override
	protected void onResume() {
		// Runs after onCreate as well as on each return to the foreground, replacing adhandler
		// with a fresh handler that requests an interstitial and shows the banner again.
		intrestialid = getResources().getString(R.string.admob_intrestial);
		adhandler = new AdRequestHandler(intrestialid,this,MainActivity.this);

		adhandler.requestIntrestial_handler(this);
		adhandler.show_banner();
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	/**
	 * Falls back to the shared instance when called before onCreate has set the field.
	 */
	public SharePreferenceUtils getSharePreferenceUtils() {
		return sharePreferenceUtils != null ? sharePreferenceUtils
				: SharePreferenceUtils
						.getInstance(this);
	}

	class DismissListener implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings menu item is consumed with no action; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
