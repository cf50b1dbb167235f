/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast arrives.
 * TriggerNotification puts title, message, sound flag and an ID into the intent, and onReceive
 * reads them back to show a notification that opens MainActivity. IDs cycle through ten slots, so
 * ClearAllNotification can cancel every alarm that may be pending by rebuilding each request code.
 */
package com.obsavik.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.obsavik.happymall.MainActivity;
import com.obsavik.happymall.R;

public class NotificationsManager extends BroadcastReceiver
{
	/**
	 * Next request code and notification ID, always kept in [START_ID, END_ID).
	 */
	private static int m_nRunningID = 80000;
	
	private static final int START_ID = 80000;
	private static final int END_ID = 80010;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String szTitle = intent.getExtras().getString("title");
		String szMsg = intent.getExtras().getString("msg");
		boolean bSound = intent.getExtras().getBoolean("se");
		// Equal to the alarm's request code, so a new notification in the same slot replaces the
		// one already shown.
		int nID = intent.getExtras().getInt("nID");
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Resources res = context.getResources();
		
		Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher)
		.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher)).setContentTitle(szTitle)
		.setContentText(szMsg);

		if (bSound)
		{
			builder.setSound(defaultSound);
		}
		
		Notification n = builder.build();		
		nm.notify(nID, n);
	}
	
	public static void TriggerNotification(String szMsg, String szTitle, int nSecDelay, boolean bSound)
	{
		MainActivity cMaster = MainActivity.GetStaticActivity();
		if (null == cMaster)
		{
			return;
		}
		
		Intent intent = new Intent(cMaster, NotificationsManager.class);
		intent.putExtra("title", szTitle);
		intent.putExtra("msg", szMsg);
		intent.putExtra("se", bSound);
		intent.putExtra("nID", m_nRunningID);
		
		// Each slot has its own request code; reusing a slot makes AlarmManager.set replace that
		// slot's pending alarm, so an eleventh pending notification replaces the first.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(cMaster, m_nRunningID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		++m_nRunningID;
		
		// For example 80009 becomes 80010 and wraps to 80000, so the IDs used are 80000 to 80009.
		if (END_ID <= m_nRunningID)
		{
			// try to wrap around
			m_nRunningID = START_ID;
		}

		AlarmManager am = (AlarmManager) cMaster.getSystemService(Context.ALARM_SERVICE);
		// The delay is multiplied as an int, so nSecDelay must stay below 2147484 seconds for the
		// millisecond product to fit.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nSecDelay * 1000, pendingIntent);
	}

	public static void ClearAllNotification()
	{
		MainActivity cMaster = MainActivity.GetStaticActivity();
		if (null == cMaster)
		{
			return;
		}
		
		Intent intent = new Intent(cMaster, NotificationsManager.class);
		
		AlarmManager am = (AlarmManager) cMaster.getSystemService(Context.ALARM_SERVICE);

		for (int nIndex = START_ID; END_ID > nIndex; ++nIndex)
		{
			// PendingIntent matching ignores extras, so this bare intent with the same component
			// and request code finds each scheduled alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(cMaster, nIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(pendingIntent);			
		}

		// Numbering starts again at the first slot after everything is cancelled.
		m_nRunningID = START_ID;
	}	
}
