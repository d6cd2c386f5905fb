/*
 * Dialog asking the user to upgrade. Its one button opens an app's store page with ACTION_VIEW,
 * shows a toast and closes the dialog.
 */
package com.dalravel.alertonfleshlight.callalert;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class UpgradeDialog extends Dialog{
	private Activity mContext;
	public UpgradeDialog(Activity context) {
		super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.dialog_upgrade);
		TextView upgradeBtn = (TextView) findViewById(R.id.btRate);
		upgradeBtn.setOnClickListener(new UpgradeClickListener());
	}

	/**
	 * A tap on the view forwards to the DialogInterface-style onClick with which = 0, so that
	 * method does all the work.
	 */
	class UpgradeClickListener implements android.content.DialogInterface.OnClickListener, View.OnClickListener {
		@Override
		public void onClick(View v) {
			onClick(UpgradeDialog.this, 0);
		}

		@Override
		public void onClick(DialogInterface dialog, int which){
			mContext.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=com.example.flashpremium")));
			
			Toast.makeText(mContext, "Become VIP to have BEST service :)",
					Toast.LENGTH_LONG).show();
			// The dialog closes after the store intent is launched and the toast is shown.
			dismiss();
		}
	}
	
}
