package com.briritix.smsmanager.chat;

/**
 * Told when SMS or the app's own data change: an SMS received or sent (address of the other
 * party, save true when the list must reload whatever the address), or a database write.
 */
public interface ChatListener {
    void onDataChanged(String address, boolean save);
}
