package com.briritix.smsmanager.chat;

import android.view.View;

/**
 * A tap on a message row; actionId is the id of the tapped view (R.id.imgAddNote for the note icon).
 */
public interface MessageActionListener {
    void onMessageAction(View view, int pos, ChatMessage message, int actionId);
}
