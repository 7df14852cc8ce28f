/*
 * Builds a plain-text crash report from the launching intent's extras, opens a share chooser for
 * it, then finishes.
 */
package com.talvovex.heroesreborn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by AppActivity.onNativeCrashed. It puts the crash extras into one report, hands it to the
 * player to send, then closes.
 */
public class CrashHandler extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String title = intent.getStringExtra("dumpTitle");
		// A missing extra comes out as the text "null" through string concatenation; the order
		// here is the report's line layout.
		String report = title
				+ "\nUser ID: " + intent.getStringExtra("userID")
				+ "\nApp version: " + intent.getStringExtra("appVersion")
				+ "\nDevice: " + intent.getStringExtra("deviceName")
				+ "\nStarted: " + intent.getStringExtra("timeStart")
				+ "\nCrashed: " + intent.getStringExtra("timeStop")
				+ "\nMax stage: " + intent.getStringExtra("MaxStageId")
				+ "\n\n" + intent.getStringExtra("dumpLog");

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, report);
		startActivity(Intent.createChooser(send, title));
		// The activity ends as soon as the chooser is started; the crash test checks isFinishing.
		finish();
	}
}
