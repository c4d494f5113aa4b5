package com.briritix.smsmanager.common;

import android.content.Intent;
import android.provider.ContactsContract;

/**
 * Builds the intent behind the "add contact" text: the phone's contacts app, ready to save the
 * number as a new contact or add it to an existing one.
 */
public class DialerHelper {

    private static DialerHelper instance;

    public static DialerHelper getInstance() {
        if (instance == null) {
            instance = new DialerHelper();
        }
        return instance;
    }

    public Intent buildAddContactIntent(String address) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
        return intent;
    }
}
