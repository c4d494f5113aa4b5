package com.briritix.smsmanager.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.message_list.MessageThread;

import java.io.InputStream;

/**
 * The contact behind a thread's recipient. recipientIds is the canonical-address id of the
 * thread's recipient; its address is looked up in the SMS provider and its contact in the contacts
 * provider.
 */
public class ContactInfo {
    private final int recipientIds;
    private String address;
    private String name;
    private Uri contact;
    private Bitmap photo;
    private boolean loaded = false;

    public ContactInfo(int recipientIds) {
        this.recipientIds = recipientIds;
    }

    /**
     * The contact's uri, or null while no contact is found.
     */
    public Uri getContact() {
        return contact;
    }

    /**
     * Above 0 would name one of the bundled avatars; contacts have none.
     */
    public int getAvatarIndex() {
        return 0;
    }

    public static int getAvatarResource(int avatarIndex) {
        return R.drawable.ic_launcher;
    }

    public void update(Context context, boolean withPhoto, boolean force) {
        updateContacts(context, withPhoto, force);
    }

    /**
     * Looks the recipient up when forced or not yet loaded; withPhoto also reads the photo.
     * Returns true when the contact or its name changed.
     */
    public boolean updateContacts(Context context, boolean withPhoto, boolean force) {
        if (loaded && !force) {
            return false;
        }
        loaded = true;
        Uri oldContact = contact;
        String oldName = name;
        ContentResolver resolver = context.getContentResolver();
        if (address == null && recipientIds > 0) {
            address = MessageThread.resolveAddress(context, "" + recipientIds);
        }
        contact = null;
        name = null;
        if (address != null) {
            Cursor cursor = null;
            try {
                Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
                cursor = resolver.query(uri, new String[]{ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
                    name = cursor.getString(1);
                }
            } catch (Exception e) {
                SmsHelper.logInfo("contact lookup " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        boolean changed = !equal(oldContact, contact) || !equal(oldName, name);
        if (changed) {
            photo = null;
        }
        if (withPhoto) {
            loadPhoto(resolver);
        }
        return changed;
    }

    /**
     * The contact's photo, read once; null without a contact or photo.
     */
    public Bitmap loadPhoto(ContentResolver resolver) {
        if (photo == null && contact != null) {
            try {
                InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contact);
                if (in != null) {
                    photo = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } catch (Exception e) {
                SmsHelper.logInfo("contact photo " + e);
            }
        }
        return photo;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
