package com.briritix.smsmanager.message_list;

import android.view.View;

/**
 * Row callbacks; position is the cursor position captured at bind time.
 */
public interface MessageItemListener {
    void onItemClick(View view, int position, MessageThread messageThread);
    void onItemLongClick(View view, int position, MessageThread messageThread);
}
