/*
 * Turns an alarm broadcast into a local notification, but only while NotificationHelper.isActive
 * is false. The title is the app label joined to the event name. Its hashCode serves as both the
 * notification id and the PendingIntent request code, so an earlier notification with the same
 * title is cancelled and replaced. Tapping the notification opens AppActivity over the back stack
 * that TaskStackBuilder builds from its declared parents.
 */
package com.talvovex.heroesreborn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = AlarmReceiver.class.getSimpleName();

	private static final String GROUP_KEY_NAME = "heroes_reborn";

	/**
	 * Looked up once per receiver instance and reused on later broadcasts to that instance.
	 */
	private NotificationManager notificationManager = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Send a local notification for the event
		if (!NotificationHelper.isActive) {
			if (notificationManager == null) {
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			Intent notificationIntent = new Intent(context, AppActivity.class);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addParentStack(AppActivity.class);
			stackBuilder.addNextIntent(notificationIntent);

			String sEventMessage = intent.getStringExtra("EventMessage");
			String sEventName = intent.getStringExtra("EventName");
			String sEventType = intent.getStringExtra("EventType");
			// With an app label of "MyGame" and EventName "Raid" this gives "MyGame - Raid"; a
			// missing extra shows as "null".
			String sGroupKey = context.getString(context.getApplicationInfo().labelRes) + " - " + sEventName;

			Log.e(TAG, "onReceive " + "sEventType=" + sEventType + " EventName=" + sEventName + " sEventMessage=" + sEventMessage);

			// FLAG_UPDATE_CURRENT refreshes the extras of a pending intent already held under the
			// same request code.
			PendingIntent pendingIntent = stackBuilder.getPendingIntent(sGroupKey.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT);
			notificationManager.cancel(sGroupKey.hashCode());
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			Notification notification = builder.setContentTitle(sGroupKey)
			 .setContentText(sEventMessage)
			 .setSmallIcon(getNotificationIcon())
			 .setGroup(GROUP_KEY_NAME)
			 .setGroupSummary(true)
			 .setContentIntent(pendingIntent).build();
			// The OR adds sound and vibration to whatever defaults the builder already set.
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notificationManager.notify(sGroupKey.hashCode(), notification);	
		}
	}

	private int getNotificationIcon() {
		// API 21 and later get icon_white; older versions get the regular icon.
		boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		return useWhiteIcon ? R.drawable.icon_white : R.drawable.icon;
	}
}
