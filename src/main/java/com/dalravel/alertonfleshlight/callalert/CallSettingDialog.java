/*
 * Dialog for setting the on and off lengths of the call flash blink, each seekbar step being 50 ms
 * and progress 0 meaning 50 ms. The Test button starts a FlashManager on its own thread with the
 * current lengths and repeat 0, so it blinks until stopped, and a second press stops it. Moving a
 * bar during a test updates the running manager's timing as well as the label. OK saves both
 * lengths, and the cancel and dismiss listeners stop any test still running when the dialog
 * closes.
 */
package com.dalravel.alertonfleshlight.callalert;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class CallSettingDialog extends Dialog implements OnClickListener {

	private MainActivity settingActivity;
	private FlashManager flashManager;
	private SeekBar sbOnLength;
	private SeekBar sbOffLength;

	private TextView tvOnLength;
	private TextView tvOffLength;

	private TextView btOK;
	private TextView btCancle;
	private TextView btTest;

	private OnSeekBarChangeListener onSeekBar = new SeekBarChangeHandler();

	public CallSettingDialog(MainActivity mainActivity, int theme) {
		super(mainActivity, theme);
		this.settingActivity = mainActivity;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_call_setting);

		tvOnLength = (TextView)findViewById(R.id.call_setting_onlength_count);
		tvOffLength = (TextView)findViewById(R.id.call_setting_offlength_count);
		btOK = (TextView)findViewById(R.id.call_setting_bt_ok);
		btCancle = (TextView)findViewById(R.id.call_setting_bt_cancel);
		btTest = (TextView)findViewById(R.id.call_setting_bt_test);

		sbOnLength = (SeekBar)findViewById(R.id.call_setting_onlength_seekbar);
		sbOffLength = (SeekBar)findViewById(R.id.call_setting_offlength_seekbar);
		sbOnLength.setOnSeekBarChangeListener(onSeekBar);
		sbOffLength.setOnSeekBarChangeListener(onSeekBar);
		// Each seekbar step is 50 ms, starting at 50 ms for progress 0
		sbOnLength.setProgress(mainActivity.getSharePreferenceUtils().getCallOnLength()/50 - 1);
		sbOffLength.setProgress(mainActivity.getSharePreferenceUtils().getCallOffLength()/50 - 1);
		
		// Labels are filled from the stored values rather than from the bars, so they show the
		// exact stored lengths.
		tvOnLength.setText(mainActivity.getSharePreferenceUtils().getCallOnLength() + " ms");
		tvOffLength.setText(mainActivity.getSharePreferenceUtils().getCallOffLength() + " ms");
		
		// dismiss() from OK or Cancel fires the dismiss listener, so a test started with the Test
		// button is stopped however the dialog closes.
		setOnCancelListener(new CancelHandler());
		setOnDismissListener(new DismissHandler());
		btOK.setOnClickListener(this);
		btCancle.setOnClickListener(this);
		btTest.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.call_setting_bt_ok:
			// Inverse of the constructor's mapping: progress p saves (p+1)*50, so progress 3 saves
			// 200 ms.
			settingActivity.getSharePreferenceUtils().setCallOnLength(((sbOnLength.getProgress()+1)*50));
			settingActivity.getSharePreferenceUtils().setCallOffLength(((sbOffLength.getProgress()+1)*50));
			dismiss();
			break;
			
		case R.id.call_setting_bt_cancel:
			dismiss();
			break;
			
		case R.id.call_setting_bt_test:
			// The field doubles as the toggle state: null means no test is running, so this press
			// starts one.
			if (flashManager == null) {
				btTest.setText(settingActivity.getResources().getString(R.string.test_off));
				// Repeat 0 makes run() blink until stop(); getInstance returns the single static
				// FlashManager with these timings applied.
				flashManager = FlashManager.getInstance(((sbOnLength.getProgress()+1)*50), ((sbOffLength.getProgress()+1)*50), 0, false);
				// run() sleeps through each on and off phase in a loop, so it gets its own thread
				// to keep the dialog responsive.
				new Thread(flashManager).start();
			}
			else {
				btTest.setText(settingActivity.getResources().getString(R.string.test_on));
				// isRunning turns false once stop() is called or run() finishes, so stop is sent
				// only while the loop is still active.
				if (flashManager.isRunning()) {
					flashManager.stop();
				}
				// Clearing the field makes the next press start a fresh test.
				flashManager = null;
			}
			break;

		default:
			break;
		}
	}
	
	class CancelHandler implements DialogInterface.OnCancelListener {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if (flashManager != null) {
				flashManager.stop();
			}
		}

	}
	
	class DismissHandler implements DialogInterface.OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (flashManager != null) {
				flashManager.stop();
			}
		}
		
	}

	class SeekBarChangeHandler implements OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.call_setting_onlength_seekbar:
				if (flashManager != null) {
					// time_on is volatile and read on every cycle, so a running test picks up the
					// new length on its next blink.
					flashManager.setTime_on((progress+1)*50);
				}
				tvOnLength.setText(((progress+1)*50)+" ms");
				break;
				
			case R.id.call_setting_offlength_seekbar:
				if (flashManager != null) {
					// Same as above for the off phase, taking effect at the next sleep after the
					// flash turns off.
					flashManager.setTime_off((progress+1)*50);
				}
				// The label uses the same (progress+1)*50 mapping as OK, so it always shows the
				// value that would be saved.
				tvOffLength.setText(((progress+1)*50)+" ms");
				break;

			default:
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
