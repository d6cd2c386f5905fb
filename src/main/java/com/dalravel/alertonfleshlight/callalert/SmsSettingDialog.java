/*
 * Dialog for editing the SMS flash pattern: on length, off length and repeat count. Lengths map
 * from the sliders as (progress + 1) * 50 ms and the count as progress + 1, so progress 0 is 50 ms
 * or one time. The constructor loads stored values into the sliders and labels, and only OK writes
 * them back. The Test button runs a FlashManager on its own thread. While it runs, moving a length
 * slider changes its timing live, and closing the dialog stops it.
 */
package com.dalravel.alertonfleshlight.callalert;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class SmsSettingDialog extends Dialog implements View.OnClickListener{
	private TextView tvOnLength, tvOffLength, tvTimes;
	private TextView btOK, btCancle, btTest;
	private SeekBar sbOnLength, sbOffLength, sbTimes;
	private FlashManager flashManager;
	private MainActivity settingActivity;
	/**
	 * One handler serves all three sliders and tells them apart by view id.
	 */
	private OnSeekBarChangeListener onSeekBar = new SeekBarChangeHandler();
	
	public SmsSettingDialog(MainActivity act, int theme) {
		super(act, theme);
		this.settingActivity = act;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back and outside touches do not close the dialog, so it closes only through OK or
		// Cancel, which both call dismiss.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_sms_setting);
		
		tvOnLength = (TextView) findViewById(R.id.sms_setting_onlength_count);
		tvOffLength = (TextView) findViewById(R.id.sms_setting_offlength_count);
		tvTimes = (TextView) findViewById(R.id.sms_setting_times_count);
		btOK = (TextView) findViewById(R.id.sms_setting_bt_ok);
		btCancle = (TextView) findViewById(R.id.sms_setting_bt_cancel);
		btTest = (TextView) findViewById(R.id.sms_setting_bt_test);
		sbOnLength = (SeekBar) findViewById(R.id.sms_setting_onlength_seekbar);
		sbOffLength = (SeekBar) findViewById(R.id.sms_setting_offlength_seekbar);
		sbTimes = (SeekBar) findViewById(R.id.sms_setting_times_seekbar);
		
		sbOnLength.setOnSeekBarChangeListener(onSeekBar);
		sbOffLength.setOnSeekBarChangeListener(onSeekBar);
		sbTimes.setOnSeekBarChangeListener(onSeekBar);
		
		btOK.setOnClickListener(this);
		btCancle.setOnClickListener(this);
		btTest.setOnClickListener(this);
		// This inverts the slider mapping: a stored 500 ms gives 500 / 50 - 1 = 9. Integer
		// division drops any remainder, so 520 also gives 9.
		sbOnLength.setProgress((settingActivity.getSharePreferenceUtils().getSMSOnLength()/50) - 1);
		sbOffLength.setProgress((settingActivity.getSharePreferenceUtils().getSMSOffLength()/50) - 1);
		// A stored count of 3 gives progress 2.
		sbTimes.setProgress(settingActivity.getSharePreferenceUtils().getTimes() - 1);
		// The labels are set from the stored values after setProgress, so they show the exact
		// saved numbers.
		tvOnLength.setText(settingActivity.getSharePreferenceUtils().getSMSOnLength()+" ms");
		tvOffLength.setText(settingActivity.getSharePreferenceUtils().getSMSOffLength()+" ms");
		tvTimes.setText(settingActivity.getSharePreferenceUtils().getTimes()+" time(s)");		
		
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// flashManager is non-null only while a test is running.
				if(flashManager != null){
					flashManager.stop();
				}
			}
		});
		
		// Dismissing through OK or Cancel also stops any test flashing.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(flashManager != null){
					flashManager.stop();
				}
			}
		});
		
		
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sms_setting_bt_test:
			if(flashManager == null){
				btTest.setText(settingActivity.getResources().getString(R.string.test_off));
				// The test uses the sliders' current lengths, not the stored ones. It runs on a
				// new thread so the flash loop does not block the UI.
				flashManager = FlashManager.getInstance((sbOnLength.getProgress() + 1) * 50, (sbOffLength.getProgress() + 1) * 50, 0, false);
				new Thread(flashManager).start();
			}else{
				btTest.setText(settingActivity.getResources().getString(R.string.test_on));
				// stop is called only while the manager is running. Clearing the field makes the
				// next tap start a fresh test.
				if(flashManager.isRunning()){
					flashManager.stop();
				}
				flashManager = null;
			}
			break;
		case R.id.sms_setting_bt_ok:
			// Only OK persists anything. For example, on progress 9 is saved as 500 ms, and times
			// progress 2 is saved as 3.
			settingActivity.getSharePreferenceUtils().setSMSOnLength((sbOnLength.getProgress() + 1) * 50);
			settingActivity.getSharePreferenceUtils().setSMSOffLength((sbOffLength.getProgress() + 1) * 50);
			settingActivity.getSharePreferenceUtils().setTimes(sbTimes.getProgress() + 1);
			
			
			dismiss();
			break;
		case R.id.sms_setting_bt_cancel:
			dismiss();
			break;
		}
	}
	
	/**
	 * Keeps each label in step with its slider and, during a test, pushes new on/off lengths into
	 * the running manager. The times slider changes only its label.
	 */
	class SeekBarChangeHandler implements OnSeekBarChangeListener{

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.sms_setting_onlength_seekbar:
				if(flashManager != null){
					flashManager.setTime_on((progress + 1) * 50);
				}
				tvOnLength.setText(((progress + 1) * 50)+" ms");
				break;
			case R.id.sms_setting_offlength_seekbar:
				if(flashManager != null){
					flashManager.setTime_off((progress + 1) * 50);
				}
				
				tvOffLength.setText(((progress + 1) * 50)+" ms");
				break;
			case R.id.sms_setting_times_seekbar:
				// Evaluation runs left to right, so progress + 1 is added as an int before
				// concatenation: progress 2 shows "3 time(s)".
				tvTimes.setText(progress + 1+" time(s)");
				break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
	}
}
