/*
 * Stand-in for Android's contacts provider (authority "com.android.contacts"), which the phone's
 * system holds and Robolectric lacks. It is never declared in the manifest: tests and the
 * README's example register it, e.g.
 *     Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts");
 * and seed a contact with one number (and an optional photo) through the resolver:
 *     insert(ContactsContract.Contacts.CONTENT_URI, {display_name, data1 = number, data15 = photo bytes})
 * A small SQLite store serves the URIs the app uses:
 *   content://com.android.contacts/phone_lookup/number  the contacts with that number (loose match)
 *   content://com.android.contacts/contacts/id/photo    the photo (data15), as openContactPhotoInputStream reads it
 *   content://com.android.contacts/data/phones          phone numbers (display_name, data1)
 */
package com.briritix.smsmanager.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStub extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts-provider-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo BLOB)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number TEXT)");
                db.execSQL("CREATE VIEW phones_view AS SELECT p._id AS _id, c.display_name AS display_name,"
                        + " p.number AS data1 FROM phones p JOIN contacts c ON c._id = p.contact_id");
                db.execSQL("CREATE VIEW lookup_view AS SELECT c._id AS _id, c.display_name AS display_name,"
                        + " p.number AS number, p._id AS data_id FROM phones p JOIN contacts c ON c._id = p.contact_id");
                db.execSQL("CREATE VIEW photo_view AS SELECT _id, _id AS contact_id, photo AS data15 FROM contacts"
                        + " WHERE photo IS NOT NULL");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        List<String> segments = uri.getPathSegments();
        String first = segments.isEmpty() ? "" : segments.get(0);
        if (first.equals("phone_lookup") && segments.size() == 2) {
            // Numbers are compared in code, loosely as the phone does, then their rows are read.
            List<String> ids = new ArrayList<>();
            Cursor numbers = db.rawQuery("SELECT data_id, number FROM lookup_view", null);
            try {
                while (numbers.moveToNext()) {
                    if (SmsProviderStub.sameAddress(segments.get(1), numbers.getString(1))) {
                        ids.add(numbers.getString(0));
                    }
                }
            } finally {
                numbers.close();
            }
            builder.setTables("lookup_view");
            builder.appendWhere("data_id IN (" + TextUtils.join(",", ids) + ")");
        } else if (first.equals("contacts") && segments.size() == 3 && segments.get(2).equals("photo")) {
            builder.setTables("photo_view");
            builder.appendWhere("contact_id = " + Long.parseLong(segments.get(1)));
        } else if (first.equals("data") && segments.size() == 2 && segments.get(1).equals("phones")) {
            builder.setTables("phones_view");
        } else {
            // Only these three URI shapes are served here; the phone's contacts provider answers
            // many more, where this throws.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Seeds a contact: display_name, its number in data1 and photo bytes in data15.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The phone's contacts provider refuses inserts into Contacts.CONTENT_URI, since its
        // contacts form from raw contacts and data rows; here such an insert alone seeds a contact
        // and its one number.
        if (!uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues contact = new ContentValues();
        contact.put("display_name", values.getAsString(ContactsContract.Contacts.DISPLAY_NAME));
        contact.put("photo", values.getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO));
        long id = db.insertOrThrow("contacts", null, contact);
        String number = values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
        if (number != null) {
            ContentValues phone = new ContentValues();
            phone.put("contact_id", id);
            phone.put("number", number);
            db.insertOrThrow("phones", null, phone);
        }
        Uri row = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, unlike the phone's contacts provider.
        throw new UnsupportedOperationException("Cannot update " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes always throw here, unlike the phone's contacts provider.
        throw new UnsupportedOperationException("Cannot delete " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, whereas the phone's contacts provider gives a MIME type for each URI
        // it serves.
        return null;
    }
}
