/*
 * Broadcast receiver whose onReceive is empty, so every broadcast delivered to it is accepted and
 * ignored.
 */
package com.talvovex.heroesreborn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IapBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = IapBroadcastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
