/*
 * Dialog for picking a battery percentage in steps of 5 with a seekbar, starting from the value in
 * the activity's preference helper. The seekbar listener keeps the label in step while the bar
 * moves. OK writes the chosen value back to preferences and passes it to MainActivity for display,
 * while Cancel only closes. Back and outside touches are disabled, so those two buttons are the
 * only way out.
 */
package com.dalravel.alertonfleshlight.callalert;

import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class BaterySettingDialog extends Dialog implements OnClickListener {

	private MainActivity settingActivity;
	private SeekBar sbOnLength;

	private TextView tvOnLength;

	private TextView btOK;
	private TextView btCancle;

	private OnSeekBarChangeListener onSeekBar = new SeekBarChangeHandler();

	public BaterySettingDialog(MainActivity mainActivity, int theme) {
		super(mainActivity, theme);
		this.settingActivity = mainActivity;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_battery_setting);

		tvOnLength = (TextView)findViewById(R.id.battery_setting_onlength_count);
		btOK = (TextView)findViewById(R.id.battery_setting_bt_ok);
		btCancle = (TextView)findViewById(R.id.battery_setting_bt_cancel);
		btOK.setOnClickListener(this);
		btCancle.setOnClickListener(this);

		sbOnLength = (SeekBar)findViewById(R.id.battery_setting_onlength_seekbar);
		sbOnLength.setOnSeekBarChangeListener(onSeekBar);
		// The seekbar moves in steps of 5 percent
		sbOnLength.setProgress(mainActivity.getSharePreferenceUtils().getBattery()/5);
		
		// The label comes from the stored value, not the bar, so a stored 37 shows "37 %" while
		// the bar sits at 37/5 = 7, which is 35 %.
		tvOnLength.setText(mainActivity.getSharePreferenceUtils().getBattery() + " %");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.battery_setting_bt_ok:
			// Progress maps back to percent by multiplying by 5, so progress 8 saves 40, and the
			// same number is formatted for the activity.
			settingActivity.getSharePreferenceUtils().setBattery((5 * (sbOnLength.getProgress())));
			settingActivity.updateBattery((5 * (sbOnLength.getProgress()))+" %");
			dismiss();
			break;
			
		case R.id.battery_setting_bt_cancel:
			dismiss();
			break;

		default:
			break;
		}
	}

	/**
	 * One handler serves the dialog; the switch on id limits the label update to the battery
	 * seekbar.
	 */
	class SeekBarChangeHandler implements OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.battery_setting_onlength_seekbar:
				// The label follows the bar while dragging; nothing is saved until OK.
				tvOnLength.setText((5 * progress)+" %");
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
