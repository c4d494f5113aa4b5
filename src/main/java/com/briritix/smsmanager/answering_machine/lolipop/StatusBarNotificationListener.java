package com.briritix.smsmanager.answering_machine.lolipop;

import android.service.notification.StatusBarNotification;

/**
 * Callback for each notification the listener service forwards.
 */
public interface StatusBarNotificationListener 
{
	void onNotification(StatusBarNotification sbn);
}
