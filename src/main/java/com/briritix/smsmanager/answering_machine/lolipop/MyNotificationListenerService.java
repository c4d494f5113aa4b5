package com.briritix.smsmanager.answering_machine.lolipop;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.briritix.smsmanager.command.SmsHelper;

import java.util.ArrayList;

/**
 * Service that forwards posted status-bar notifications to a static listener.
 */
public class MyNotificationListenerService extends NotificationListenerService 
{
	private static StatusBarNotificationListener listener;
	public static ArrayList<StatusBarNotification> notifications = new ArrayList<>();
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Posts are forwarded and recorded only while a listener is set; otherwise they are
		// dropped.
		if (listener != null) {
			listener.onNotification(sbn);
			// The list is static and shared; removed notifications are not taken out of it.
			notifications.add(sbn);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {}
	
	@Override
	  public void onListenerConnected() {
	    super.onListenerConnected();
	  }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		SmsHelper.logInfo("onBind=>");
		return super.onBind(intent);
	}

}
