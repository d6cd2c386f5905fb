// Stand-in for the ad service wrapper (banner and interstitial ads), which is not served here: it shows no ads.
package com.dalravel.alertonfleshlight.callalert;

import android.app.Activity;
import android.content.Context;

public class AdRequestHandler {

	public AdRequestHandler(String intrestialId, Context context, Activity activity) {
	}

	public void requestIntrestial_handler(Context context) {
	}

	public void show_banner() {
	}

	public void showInterstitial() {
	}
}
