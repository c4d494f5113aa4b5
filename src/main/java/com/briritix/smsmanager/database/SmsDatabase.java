/*
 * Stores and reads app data in an SQLite database opened from a packaged asset, keeping the open
 * handle in AppGlobals.database, which the query methods read instead of a local reference. Most
 * public methods build SQL by concatenating quoted values, run a select followed by an update,
 * insert or delete, log exceptions rather than throw them, and end by calling close(), which
 * closes that shared handle. The handle must therefore be reopened before the next call;
 * constructing a helper does this, and toggleSpam reopens it itself with getWritableDatabase. A
 * single cursor field is reused across calls and closed before each new query. Methods that change
 * notes, rows, phone types, ringtones or spam state tell the static ChatListener through
 * onDataChanged(null, false).
 */
package com.briritix.smsmanager.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.chat.ChatListener;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.AppGlobals;

import java.util.ArrayList;

/**
 * Builds on SQLiteAssetHelper, whose constructor takes the database name, the directory it is kept
 * in and the schema version.
 */
public class SmsDatabase extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper
{
    /**
     * Static, so one listener is shared by every instance and stays set until replaced; while it
     * is null, writes send no change notification.
     */
    private static ChatListener listener;

    /**
     * Replaces any listener set before, for every instance at once.
     */
    public static void setListener(ChatListener listener) {
        SmsDatabase.listener = listener;
    }

    /**
     * Reused by most methods: each closes and clears the previous cursor before assigning a new
     * query result, so only the latest query's cursor is held. deleteRows, saveBackup and
     * loadBackup use a local cursor instead.
     */
    private Cursor cursor;

    public SmsDatabase(Context context, String name, String databaseDir, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, databaseDir, factory, version);
        // Opens a writable handle as soon as the helper is built and publishes it globally,
        // replacing any earlier handle, so building a new helper also reopens the database after
        // close().
        AppGlobals.database = getWritableDatabase();
    }

    // Escapes single quotes so a value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // Doubles each single quote, so O'Brien becomes O''Brien and stays one literal. A null
        // stays null, and concatenating it between quotes yields the literal text 'null'.
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public synchronized void close() {
        if (AppGlobals.database != null)
            AppGlobals.database.close();
        SQLiteDatabase.releaseMemory();
        super.close();
    }

    /**
     * Updates columnName on the rows whose keyColumnName equals key, or inserts a new row when
     * none match, creating the table first if needed. The value is quote-escaped up front; a null
     * value throws NullPointerException there, outside the try, so it reaches the caller and
     * close() is not run.
     */
    public void upsertTableValue(String tableName, String columnName, String keyColumnName, String key, String value) {
        value = value.replace("'", "''");
        try {
            // Only the table and column names go into the SQL unescaped, so callers must pass
            // fixed names from code. A newly created table has just id and json columns.
            AppGlobals.database.execSQL("CREATE TABLE IF NOT EXISTS  '" + tableName + "'  (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT )");
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            // keyColumnName is placed unquoted, so it must be a plain column name; only key is
            // escaped.
            cursor = AppGlobals.database.rawQuery("SELECT * FROM '" + tableName + "' WHERE " + keyColumnName + "=" + "'" + escapeSql(key) + "'", null);
            if (cursor != null && cursor.moveToNext()) {
                // Every row matching the key is updated, not only the first one found.
                AppGlobals.database.execSQL("UPDATE '" + tableName + "' SET '" + columnName + "' = '" + value + "' WHERE " + keyColumnName + " =" + "'" + escapeSql(key) + "'");
                cursor.close();
            } else {
                if (tableName.equals("project_detail")) {
                    // Only project_detail also writes the lookup column on insert. Other tables
                    // get a row holding only columnName.
                    AppGlobals.database.execSQL("INSERT INTO '" + tableName + "'" + " ('" + columnName + "','" + keyColumnName + "') VALUES " + "('" + value + "','" + escapeSql(key) + "')");

                } else {
                    AppGlobals.database.execSQL("INSERT INTO '" + tableName + "'" + " ('" + columnName + "') VALUES " + "('" + value + "')");
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing column or table, is only logged, and the method
            // still goes on to close the database.
            Log.i("pppp", "updateSingleItem Error=>" + e + " table=>" + tableName);
        }
        close();
    }

    /**
     * Returns the text of columnName from the first row whose keyColumnName equals key. No match
     * or any error gives the empty string; a SQL NULL in that column gives null.
     */
    public String getItemValue(String tableName, String columnName, String keyColumnName, String key) {
        String value = "";
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM '" + tableName + "' WHERE " + keyColumnName + "=" + "'" + escapeSql(key) + "'", null);
            if (cursor != null && cursor.moveToNext()) {
                // If columnName is not in the table, getColumnIndex returns -1, getString throws,
                // and the catch leaves value as "".
                value = cursor.getString(cursor.getColumnIndex(columnName));
                cursor.close();
            }
        } catch (Exception e) {
            Log.i("pppp", "updateSingleItem Error=>" + e + " table=>" + tableName);
        }
        close();
        return value;
    }

    //Backup
    public boolean saveBackup(String item) {
        item = item.replace("'", "''");
        boolean saved = false;
        String date = SmsHelper.getTodayDate();
        try {
            Cursor cursor = AppGlobals.database.rawQuery("SELECT * FROM backup WHERE backup_id=1", null);
            if (cursor != null && cursor.moveToNext()) {
                AppGlobals.database.execSQL("UPDATE backup SET backup_date = '" + date + "', backup_restored = '0', backup_json = '" + item + "' WHERE backup_id =1");
                saved = true;
            } else {
                Toast.makeText(AppGlobals.context, SmsHelper.getString(R.string.error), Toast.LENGTH_LONG).show();
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        } catch (Exception e) {
            Log.i("pppp", "error db backupSms =>" + e);
        }
        close();
        return saved;
    }

    /**
     * Reads backup_json from the backup row with id 1. A missing row shows the same error toast
     * and returns ""; an exception also returns "".
     */
    public String loadBackup() {
        String json = "";
        try {
            Cursor cursor = AppGlobals.database.rawQuery("SELECT * FROM backup WHERE backup_id=1", null);
            if (cursor != null && cursor.moveToNext()) {
                json = cursor.getString(cursor.getColumnIndex("backup_json"));
            } else {
                Toast.makeText(AppGlobals.context, SmsHelper.getString(R.string.error), Toast.LENGTH_LONG).show();
            }
            if (cursor != null && !cursor.isClosed())
                cursor.close();

        } catch (Exception e) {
            Log.i("pppp", "addNote=>" + e);
        }
        close();
        return json;
    }

    /**
     * Adds a label of type '2' only when no label with the same title exists, so repeated titles
     * are ignored. The title is escaped once and that escaped form is used in both the lookup and
     * the insert.
     */
    public void addLabel(String label) {
        label = label.replace("'", "''");
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM label WHERE label_title='" + label + "'", null);
            if (cursor != null && cursor.moveToNext()) {
                //nothing
            } else {
                AppGlobals.database.execSQL("INSERT INTO label (label_title,label_typ) VALUES ('" + label + "', '2')");
            }
        } catch (Exception e) {
            Log.i("pppp", "addNote=>" + e);
        }
        close();
    }

    /**
     * Same check-then-insert as addLabel: a number already in call_blocker is not added again, and
     * the match is on the exact escaped text.
     */
    public void addBlockedNumber(String number) {
        number = number.replace("'", "''");
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM call_blocker WHERE phone='" + number + "'", null);
            if (cursor != null && cursor.moveToNext()) {
                //nothing
            } else {
                AppGlobals.database.execSQL("INSERT INTO call_blocker (phone) VALUES ('" + number + "')");
            }
        } catch (Exception e) {
            Log.i("pppp", "addToCallBlocker=>" + e);
        }
        close();
    }
    /**
     * Finds the first call_blocker row with this exact phone text and deletes by its id.
     * deleteRows closes the database and notifies the listener, so the cursor is closed after that
     * call, and the final close() runs on a handle that is already closed.
     */
    public void removeBlockedNumber(String number) {
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM call_blocker WHERE phone='" + escapeSql(number) + "'", null);
            if (cursor.moveToFirst()) {
                // Prefixing "" turns a null id into the text "null", which then matches no row.
                String id = "" + cursor.getString(cursor.getColumnIndex("id"));
                deleteRows("call_blocker", "id", id);
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            Log.i("pppp", "deleteNote error=>" + e);
        }
        close();
    }
    /**
     * Mirrors removeBlockedNumber for labels: the first label whose title matches is deleted by
     * its label_id. Other rows with the same title are left.
     */
    public void removeLabel(String label) {
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM label WHERE label_title='" + escapeSql(label) + "'", null);
            if (cursor.moveToFirst()) {
                String id = "" + cursor.getString(cursor.getColumnIndex("label_id"));
                deleteRows("label", "label_id", id);
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            Log.i("pppp", "deleteNote error=>" + e);
        }
        close();
    }

    /**
     * If the first insert fails, the database is prepared again and the same insert is retried
     * once, 2000 ms later. The 1000 ms tick does nothing. A second failure is only logged, by
     * insertCallRecord, which also closes the handle prepared for it.
     */
    public void addCallRecordWithRetry(final String filePath, final String phone, final String time, final String recordTypeCode) {
        try {
            // filePath goes to fileName and recordTypeCode to typ; each value is escaped
            // separately.
            AppGlobals.database.execSQL("INSERT INTO call_record (fileName,phone,time,typ) VALUES ('" + escapeSql(filePath) + "', '" + escapeSql(phone) + "','" + escapeSql(time) + "','" + escapeSql(recordTypeCode) + "')");
        } catch (Exception e) {
            Log.i("pppp", "addNote=>" + e);
            try {
                SmsHelper.prepareDatabase();
                CountDownTimer retryTimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        // The final parameters captured from the first attempt are reused
                        // unchanged, and insertCallRecord closes the database when it finishes.
                        insertCallRecord(filePath,phone,time,recordTypeCode);
                    }
                };
                retryTimer.start();
                return;
            } catch (Exception ex) {
                // Reached when preparing the database or creating or starting the timer throws; no
                // retry is then scheduled and the method falls through to close().
                Log.i("pppp", "addCallRecord retry=>" + ex);
            }
        }
        // Skipped once a retry is scheduled, so the handle prepared for it stays open.
        close();
    }
    /**
     * Makes a single insert into call_record with no retry, logs a failure and always closes the
     * database afterwards.
     */
    public void insertCallRecord(String filePath,String phone,String time,String typ)
    {
        try {
            AppGlobals.database.execSQL("INSERT INTO call_record (fileName,phone,time,typ) VALUES ('" + escapeSql(filePath) + "', '" + escapeSql(phone) + "','" + escapeSql(time) + "','" + escapeSql(typ) + "')");
        } catch (Exception e) {
            Log.i("pppp", "addNote=>" + e);
        }
        close();
    }

    /**
     * Saves the note for an SMS, keyed by note_sms_id. For an existing note only the content,
     * update date and type change, so thread_id and createDate keep their first values; a new note
     * gets all six fields. A null note throws at the escaping step, before the try.
     */
    public void saveNote(String type, String smsid, String thread_id, String note, String createDate, String updateDate) {
        note = note.replace("'", "''");
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            // note was escaped up front, so it is concatenated directly here and in the writes;
            // the other values are escaped where they are used.
            cursor = AppGlobals.database.rawQuery("SELECT * FROM note WHERE note_sms_id='" + escapeSql(smsid) + "'", null);
            if (cursor != null && cursor.moveToNext()) {
                AppGlobals.database.execSQL("UPDATE note SET note_content = '" + note + "', note_update_date = '" + escapeSql(updateDate) + "', note_typ = '" + escapeSql(type) + "' WHERE note_sms_id ='" + escapeSql(smsid) + "'");
                if (!cursor.isClosed())
                    cursor.close();
            } else {
                AppGlobals.database.execSQL("INSERT INTO note (note_typ,note_sms_id,note_thread_id,note_content,note_create_date,note_update_date) VALUES ('" + escapeSql(type) + "', '" + escapeSql(smsid) + "','" + escapeSql(thread_id) + "','" + note + "','" + escapeSql(createDate) + "','" + escapeSql(updateDate) + "')");
            }
        } catch (Exception e) {
            Log.i("pppp", "addNote=>" + e);
        }
        // The listener is notified even when the write failed and was only logged.
        if (listener != null) {
            listener.onDataChanged(null, false);
        }
        close();

    }

    /**
     * Returns the note content when the note type is TEXT and otherwise the type itself, so a
     * voice note yields "VOICE". When there is no note or the read fails, the string "NULL" is
     * returned and nothing is logged.
     */
    public String getNoteContent(String id) {
        String result = "NULL";
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM note WHERE note_sms_id='" + escapeSql(id) + "'", null);
            if (cursor != null && cursor.moveToFirst()) {
                String type = cursor.getString(cursor.getColumnIndex("note_typ"));
                // A row with a null note_typ throws here, and the catch leaves the result as
                // "NULL".
                if (type.equals("TEXT")) {
                    result = cursor.getString(cursor.getColumnIndex("note_content"));
                } else {
                    result = type;
                }
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {

        }
        close();
        return result;
    }

    /**
     * True when at least one note row exists for this SMS id. Any error gives false without
     * logging.
     */
    public boolean hasNote(String id) {
        boolean hasNote = false;
        if (cursor != null) {
            if (!cursor.isClosed())
                cursor.close();
            cursor = null;
        }
        try {
            cursor = AppGlobals.database.rawQuery("SELECT * FROM note WHERE note_sms_id='" + escapeSql(id) + "'", null);
            if (cursor != null && cursor.moveToFirst()) {
                if (!cursor.isClosed())
                    cursor.close();
                hasNote = true;
            }
        } catch (Exception e) {

        }
        close();
        return hasNote;
    }

    /**
     * Deletes the note for an SMS id and, when its type is VOICE, the recorded audio file too. On
     * success the listener is notified twice: once inside deleteRows and once more below.
     */
    public void deleteNote(String noteId) {
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM note WHERE note_sms_id='" + escapeSql(noteId) + "'", null);
            if (cursor.moveToFirst()) {
                // The type is read before deleteRows closes the database. For noteId 42 a VOICE
                // note also removes <notesDir>/42.m4a.
                String type = cursor.getString(cursor.getColumnIndex("note_typ"));
                String id = "" + noteId;
                // deleteRows also closes the database, so no further query can run through this
                // cursor's connection after this call.
                deleteRows("note", "note_sms_id", id);
                if (type.equals("VOICE")) {
                    SmsHelper.deleteVoiceFile(AppGlobals.notesDir + "/" + noteId + ".m4a");
                }
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            Log.i("pppp", "deleteNote error=>" + e);
        }
        if (listener != null) {
            listener.onDataChanged(null, false);
        }
        close();
    }

    /**
     * Deletes every row whose key column equals item, after checking that at least one exists.
     * table and key are inserted unquoted, so they must be plain identifiers. It uses a local
     * cursor so that callers still holding the field cursor, such as removeLabel, keep it open. It
     * always notifies the listener and closes the database, even when nothing matched.
     */
    public void deleteRows(String table, String key, String item) {
        try {
            String selectQuery = "SELECT * FROM  " + table + " WHERE " + key + "  = '" + escapeSql(item) + "'  ";
            Cursor cursor = AppGlobals.database.rawQuery(selectQuery, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    AppGlobals.database.execSQL("delete from  " + table + " WHERE  " + key + " = '" + escapeSql(item) + "'");
                }
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            Log.i("pppp", "Error on removing command=" + e);
        }

        if (listener != null) {
            listener.onDataChanged(null, false);
        }
        close();
    }

    //Spam Number Category
    public void savePhoneType(String number, String typ) {
        number = number.replace("'", "''");
        if (number == null) {
            return;
        }
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM phone_typ WHERE phone='" + number + "'", null);
            if (cursor != null && cursor.moveToNext()) {
                AppGlobals.database.execSQL("UPDATE phone_typ SET typ = '" + escapeSql(typ) + "' WHERE phone ='" + number + "'");
                if (!cursor.isClosed())
                    cursor.close();
            } else {
                AppGlobals.database.execSQL("INSERT INTO phone_typ (phone,typ) VALUES ('" + number + "', '" + escapeSql(typ) + "')");
            }
        } catch (Exception e) {
            Log.i("pppp", "addNote=>" + e);
        }

        if (listener != null) {
            listener.onDataChanged(null, false);
        }
        close();
    }

    /**
     * Returns the stored category for the exact number text, or null when the number is null, has
     * no row, or the lookup fails.
     */
    public String getPhoneType(String number) {
        String typ = null;
        if (number == null)
            return typ;
        // Looked up as given, the form in which savePhoneType stores it.
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM phone_typ WHERE phone='" + escapeSql(number) + "'", null);
            if (cursor != null && cursor.moveToFirst()) {
                typ = cursor.getString(cursor.getColumnIndex("typ"));
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.i("pppp", "checkMessageTyp=>" + e);
        }
        close();
        return typ;
    }

    /**
     * Collects the numbers stored under a category and joins them. With rows 123 and 456, the list
     * prints as ['123', '456']; listFor "array" turns this into ('123', '456'), and any other
     * value gives 123, 456. A null typ or no matching rows returns null.
     */
    public String getPhoneNumbersByType(String typ, String listFor) {
        ArrayList<String> phones = new ArrayList<>();
        String joinedPhones = null;
        if (typ == null)
            return joinedPhones;
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM phone_typ WHERE typ='" + escapeSql(typ) + "'", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each number is trimmed and wrapped in single quotes before joining; the
                    // non-array branch later removes those quotes.
                    phones.add("'" + cursor.getString(cursor.getColumnIndex("phone")).trim() + "'");
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.i("pppp", "checkMessageTyp=>" + e);
        }
        if (phones.size() > 0) {
            // ArrayList.toString separates items with a comma and a space, which both output forms
            // keep.
            String result = phones.toString();
            if (listFor.equals("array")) {
                result = result.replace("[", "(");
                result = result.trim();
                result = result.replace("]", ")");
                result = result.trim();
            } else {
                result = result.replace("[", "");
                result = result.trim();
                result = result.replace("]", "");
                result = result.trim().replace("'", "");
                result = result.trim();
            }
            joinedPhones = result;
        }
        close();
        return joinedPhones;
    }
    //END Spam Number Category

    //Individual Ringtone
    public void saveRingtone(String number, String name, String uri, String turnedOn) {
        // Strips dashes, parentheses, slashes and spaces, so (555) 123-4567 is stored as
        // 5551234567. getRingtoneUri and removeRingtone apply the same stripping so lookups match.
        // A null number throws here, outside the try.
        number = number.replaceAll("[-()/ ]", "");
        try {
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM ringtone WHERE ringtone_phone='" + escapeSql(number) + "'", null);
            if (cursor != null && cursor.moveToNext()) {
                Log.i("pppp", "uri=>");
                // Title and uri are only overwritten when the new value is longer than one
                // character, so an empty name or uri keeps the stored one; the active flag is
                // always written.
                if (name.length() > 1) {
                    AppGlobals.database.execSQL("UPDATE ringtone SET ringtone_title = '" + escapeSql(name) + "' WHERE ringtone_phone ='" + escapeSql(number) + "'");
                }
                if (uri.length() > 1) {
                    AppGlobals.database.execSQL("UPDATE ringtone SET ringtone_uri = '" + escapeSql(uri) + "' WHERE ringtone_phone ='" + escapeSql(number) + "'");
                }
                AppGlobals.database.execSQL("UPDATE ringtone SET ringtone_active = '" + escapeSql(turnedOn) + "' WHERE ringtone_phone ='" + escapeSql(number) + "'");
                if (!cursor.isClosed())
                    cursor.close();
            } else {
                Log.i("pppp", "insert=>" + uri);
                // A new row stores all four values as given, including empty strings.
                AppGlobals.database.execSQL("INSERT INTO ringtone (ringtone_phone,ringtone_uri,ringtone_title,ringtone_active) VALUES ('" + escapeSql(number) + "', '" + escapeSql(uri) + "', '" + escapeSql(name) + "', '" + escapeSql(turnedOn) + "')");
            }
        } catch (Exception e) {
            Log.i("pppp", "addNote=>" + e);
        }
        if (listener != null) {
            listener.onDataChanged(null, false);
        }
        close();
    }

    /**
     * Returns the stored uri when ringtone_active is exactly "active" and "off" for any other
     * flag. The string "NULL" is returned when the number is null, has no row, or the lookup
     * fails.
     */
    public String getRingtoneUri(String number) {
        String ringtoneUri = "NULL";
        if (number == null) {
            return ringtoneUri;
        }
        try {
            number = number.replaceAll("[-()/ ]", "");
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM ringtone WHERE ringtone_phone='" + escapeSql(number) + "'", null);
            if (cursor != null && cursor.moveToFirst()) {
                String activeFlag = cursor.getString(cursor.getColumnIndex("ringtone_active"));
                if (activeFlag.equals("active")) {
                    ringtoneUri = cursor.getString(cursor.getColumnIndex("ringtone_uri"));
                } else {
                    ringtoneUri = "off";
                }
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            Log.i("pppp", "checkRingtone >" + e);
        }
        close();
        return ringtoneUri;
    }

    /**
     * Normalises the number the same way saveRingtone does and deletes its ringtone rows through
     * deleteRows, which closes the database and notifies the listener.
     */
    public void removeRingtone(String number) {
        try {
            number = number.replaceAll("[-()/ ]", "");
            if (cursor != null) {
                if (!cursor.isClosed())
                    cursor.close();
                cursor = null;
            }
            cursor = AppGlobals.database.rawQuery("SELECT * FROM ringtone WHERE ringtone_phone='" + escapeSql(number) + "'", null);
            if (cursor.moveToFirst()) {
                String id = "" + number;
                deleteRows("ringtone", "ringtone_phone", id);
                if (!cursor.isClosed())
                    cursor.close();
            }
        } catch (Exception e) {
            Log.i("pppp", "removeRingtone >" + e);
        }
        close();
    }
    //END Individual Ringtone

    //SPAM
    private boolean isSpamNumber(String number) {
        boolean spam = false;
        try {
            SmsHelper.prepareDatabase();
            if (number == null)
                return spam;
            // The previous field cursor is not cleared first here, unlike most other methods; the
            // new result simply replaces it.
            cursor = AppGlobals.database.rawQuery("SELECT * FROM phone_typ WHERE phone='" + escapeSql(number) + "'", null);
            if (cursor != null && cursor.moveToNext()) {
                String selectedType = cursor.getString(cursor.getColumnIndex("typ"));
                spam = selectedType.equals("spam");
                try {
                    if (!cursor.isClosed())
                        cursor.close();
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            spam = false;
        }
        // Covers the exception path, where a cursor may have been opened but not yet closed.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        close();
        return spam;
    }

    /**
     * Passes the lookup straight through; isSpamNumber already catches every exception, so this
     * catch adds a second guard only for SQLiteException.
     */
    public boolean isSpam(Context context, String number) {
        try {
            return isSpamNumber(number);
        } catch (SQLiteException e) {
            return false;
        }
    }

    /**
     * Toggles the spam state. A number not yet marked spam goes to DatabaseAccess.savePhoneType with
     * "spam". A number already marked spam is set to "normal" through DatabaseAccess.saveValue.
     */
    public void toggleSpam(Context context, final String number) {
        // isSpamNumber closes the database before returning, so the spam branch below reopens the
        // shared handle when it is missing or closed before running its own query.
        try {
            if (!isSpamNumber(number)) {
                DatabaseAccess.savePhoneType(number, "spam");
            } else {
                if (number == null)
                    return;
                if (AppGlobals.database != null) {
                    if (!AppGlobals.database.isOpen()) {
                        AppGlobals.database = getWritableDatabase();
                    }
                } else {
                    AppGlobals.database = getWritableDatabase();
                }
                // The spam type is checked again in the query itself, so the value is reset to
                // "normal" only when a matching spam row still exists.
                cursor = AppGlobals.database.rawQuery("SELECT * FROM phone_typ WHERE phone='" + escapeSql(number) + "' AND typ='spam'", null);
                if (cursor != null && cursor.moveToNext()) {
                    DatabaseAccess.saveValue("phone_typ", "typ", "phone", number, "normal");
                }
            }
        } catch (SQLiteException e) {

        }
        // Listener notification and close() run on every path except the early return for a null
        // number; exceptions other than SQLiteException propagate past them.
        if (cursor != null && !cursor.isClosed())
            cursor.close();
        if (listener != null) {
            listener.onDataChanged(null, false);
        }
        close();
    }

    //END SPAM
}
