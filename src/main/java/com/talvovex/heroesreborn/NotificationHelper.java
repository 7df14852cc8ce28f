/*
 * Schedules local notifications as AlarmManager broadcasts to AlarmReceiver, driven by JSON
 * parameters from native calls. One-shot events fire a given number of seconds from now. Repeating
 * events fire daily at a local hour and minute, shifted by the gap between the device clock and a
 * server time. Each PendingIntent uses its event type's hash as request code, so scheduling the
 * same type replaces its earlier alarm and the alarm can be cancelled by type alone. Every
 * PendingIntent scheduled here is also kept in a list that clearAllNotifications cancels, along
 * with the notifications already shown.
 */
package com.talvovex.heroesreborn;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper {
	private static final String TAG = NotificationHelper.class.getSimpleName();
	
	private AppActivity activity = null;
	/**
	 * Grows by one entry on every schedule call, duplicates included, and is emptied only by
	 * clearAllNotifications.
	 */
	private List<PendingIntent> mNotificationIntents;
	/**
	 * Static, so the flag is shared across instances; this class only stores and returns it.
	 */
	static boolean isActive;
	
	public NotificationHelper(AppActivity activity) {
		this.mNotificationIntents = new ArrayList<PendingIntent>();
		this.activity = activity;
	}
	
	public static boolean isActive() {
		return isActive;
	}
	public static void setActive(boolean isActive) {
		NotificationHelper.isActive = isActive;
	}
	
	/* Schedule a notification
     * param sEventType: string identifying the event, its hash is used as the request code
     * param sEventMessage: string, message to display in notification
     * param sEventName: string, notification title
     * param nEventTime: seconds from now until the notification fires
     */
    private void scheduleNotification(String sEventType, String sEventMessage, String sEventName, int nEventTime) {
        Log.e(TAG, "scheduleNotification:" + sEventType + "-" + sEventName + "-" + sEventMessage + " - " + nEventTime);

        // Get the Alarm Service.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // an Intent broadcast.
        Intent notificationIntent = new Intent(activity, AlarmReceiver.class);
        notificationIntent.putExtra("EventMessage", sEventMessage);
        notificationIntent.putExtra("EventName", sEventName);
        notificationIntent.putExtra("EventType", sEventType);
        // The request code is the event type's hashCode, so two types with equal hashes share one
        // alarm. FLAG_UPDATE_CURRENT swaps in the new extras when a type is rescheduled.
        PendingIntent broadcast = PendingIntent.getBroadcast(activity, sEventType.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        
		Log.e(TAG, "Now:" + calendar.getTimeInMillis());
        
        // Example: nEventTime 90 fires 90 seconds from now. A negative value gives a time in the
        // past, which AlarmManager fires right away.
        calendar.add(Calendar.SECOND, nEventTime);
        
        long nTimeInvoked = calendar.getTimeInMillis();
        Log.e(TAG, "To:" + nTimeInvoked);

        // From KitKat on, set() may be deferred and batched, so setExact is used to keep the
        // requested time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), broadcast); 
        }

        // Add to list intent for cancel in future
        mNotificationIntents.add(broadcast);
    }
    
    private void repeatScheduleNotification(String sEventType, String sEventMessage, String sEventName, int nEventTimeHour, int nEventTimeMinute, int nCurrentTime) {
        Log.e(TAG, "repeatScheduleNotification:" + sEventType + "-" + sEventName + "-" + sEventMessage + " - " + nCurrentTime);

        // Get the Alarm Service.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // an Intent broadcast.
        Intent notificationIntent = new Intent(activity, AlarmReceiver.class);
        notificationIntent.putExtra("EventMessage", sEventMessage);
        notificationIntent.putExtra("EventName", sEventName);
        notificationIntent.putExtra("EventType", sEventType);
        PendingIntent broadcast = PendingIntent.getBroadcast(activity, sEventType.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Server time arrives in seconds. nDiffTime is how far the device clock runs ahead of it
        // in milliseconds, cast to int, so a gap beyond about 24.8 days overflows.
        long nServerTime = ((long)nCurrentTime) * 1000;
        long nLocalTime = TimeStamp.Miliseconds();
        long nLocalTimeUTC = TimeStamp.MilisecondsUTC();
        int nDiffTime = (int) (nLocalTime - nServerTime);
        
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, nEventTimeHour);
        calendar.set(Calendar.MINUTE, nEventTimeMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Log.e(TAG, "To:" + calendar.getTimeInMillis());
        
        long nInvokedTimeUTC = calendar.getTimeInMillis();
        // Example: an event at 08:00 local with the device 30000 ms ahead of the server puts the
        // alarm at 08:00:30 device time.
        long nTimeInvoked = nInvokedTimeUTC + nDiffTime;
        Log.e(TAG, "nTimeInvoked:" + nTimeInvoked);
        
        long interval = AlarmManager.INTERVAL_DAY; // Interval between two actions in milliseconds (one day)

        // If today's time has already passed, start tomorrow
        if(nTimeInvoked < nLocalTimeUTC) {
        	nTimeInvoked += interval;
        }
        Log.e(TAG, "nTimeInvoked:" + nTimeInvoked);
        
        // On KitKat and later setRepeating is inexact, so the daily firings can shift within the
        // system's batching window.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nTimeInvoked, interval, broadcast);

        // Add to list intent for cancel in future
        mNotificationIntents.add(broadcast);
    }
    

	public void clearAllNotifications() {
        // Cancel All Removes All Current
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app currently shows, not only those raised by
        // these alarms.
        notificationManager.cancelAll();

        // Cancel All Remove All Future.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Only alarms scheduled through this instance are in the list, so alarms from any other
        // instance stay active.
        for (PendingIntent pendingIntent : mNotificationIntents) {
        	alarmManager.cancel(pendingIntent);
        }
        mNotificationIntents.clear();
	}
	
    /* Stop a schedule event
     * param sEventType: string identifying the event, its hash is used as the request code
     */
    private void stopSchedulePushNotification(String sEventType) {
        Log.e(TAG, "stopSchedulePushNotification:" + sEventType);

        // Get the Alarm Service.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // an Intent broadcast.
        Intent notificationIntent = new Intent(activity, AlarmReceiver.class);
        // Extras are ignored when PendingIntents are matched, so this bare intent with the same
        // class and request code matches the scheduled one. FLAG_CANCEL_CURRENT cancels it, and
        // cancel removes any alarm with a matching intent. The entry stays in
        // mNotificationIntents.
        PendingIntent broadcast = PendingIntent.getBroadcast(activity, sEventType.hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        alarmManager.cancel(broadcast);
    }
	
	// Native Call
	public void schedulePushNotification(JSONObject parameters, String methodName) {

        // A missing key throws before scheduling, so nothing is scheduled and the error is only
        // printed.
        try {
            String sEventMessage = parameters.getString("EventMessage");
            String sEventType = parameters.getString("EventType");
            String sEventName = parameters.getString("EventName");
            int nEventTime = parameters.getInt("EventTime");
            
            scheduleNotification(sEventType, sEventMessage, sEventName, nEventTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	public void schedulePushNotificationWithRepeat(JSONObject parameters, String methodName) {
		// One try covers the whole loop. If entry 2 of 4 lacks a key, entries 0 and 1 stay
		// scheduled and entries 2 and 3 are never scheduled. All entries share the same
		// CurrentTime.
		try {
			int nCurrentTime = parameters.getInt("CurrentTime");
			JSONArray listNotificaitons = parameters.getJSONArray("EventTimeList");
			for(int i=0;i<listNotificaitons.length();i++) {
				JSONObject notification = listNotificaitons.getJSONObject(i);
				String sEventMessage = notification.getString("EventMessage");
				String sEventType = notification.getString("EventType");
				String sEventName = notification.getString("EventName");
				int nEventTimeHour = notification.getInt("EventTimeHour");
				int nEventTimeMinute = notification.getInt("EventTimeMinute");
				
				repeatScheduleNotification(sEventType, sEventMessage, sEventName, nEventTimeHour, nEventTimeMinute, nCurrentTime);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void stopPushNotificationEvent(JSONObject parameters, String methodName) {
		try {
			String sEventType = parameters.getString("EventType");
			stopSchedulePushNotification(sEventType);
		} catch (JSONException e) {
            e.printStackTrace();
        } 
	}

}
