package com.dalravel.alertonfleshlight.callalert;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void opensWithStoredSettings() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("0%", ((TextView) activity.findViewById(R.id.txper)).getText().toString());
	}
}
