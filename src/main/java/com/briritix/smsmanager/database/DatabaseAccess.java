package com.briritix.smsmanager.database;

import android.content.Context;

import com.briritix.smsmanager.global.G;

/**
 * Static wrappers over SmsDatabase. Each call opens a new SmsDatabase on "/database.sqlite" in
 * G.databaseDir at version 1, so G.context and G.databaseDir must be set before any call. Nothing
 * is cached between calls.
 */
public class DatabaseAccess {

    /**
     * Arguments pass through in the same order; callers must match SmsDatabase's parameter order.
     */
    public static void saveValue(String table, String columnName, String keyColumnName, String key, String value) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.upsertTableValue(table, columnName, keyColumnName, key, value);
    }

    public static String getValue(String table, String columnName, String keyColumnName, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getItemValue(table, columnName, keyColumnName, key);
    }

    public static boolean saveBackup(String json) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.saveBackup(json);
    }

    public static String loadBackup() {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.loadBackup();
    }

    public static void addLabel(String label) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.addLabel(label);
    }

    public static void addBlockedNumber(String number) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.addBlockedNumber(number);
    }

    public static void removeBlockedNumber(String number) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.removeBlockedNumber(number);
    }

    public static void removeLabel(String label) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.removeLabel(label);
    }

    public static void addCallRecordWithRetry(String filePath, String phone, String time, String recordTypeCode) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.addCallRecordWithRetry(filePath, phone, time, recordTypeCode);
    }

    public static void saveNote(String type, String smsId, String threadId, String note, String createDate, String updateDate) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.saveNote(type, smsId, threadId, note, createDate, updateDate);
    }

    public static String getNoteContent(String smsId) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getNoteContent(smsId);
    }

    public static boolean hasNote(String smsId) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.hasNote(smsId);
    }

    public static void deleteNote(String smsId) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.deleteNote(smsId);
    }

    public static void deleteRows(String table, String columnName, String value) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.deleteRows(table, columnName, value);
    }

    public static void savePhoneType(String number, String type) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.savePhoneType(number, type);
    }

    public static String getPhoneType(String number) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getPhoneType(number);
    }

    public static String getPhoneNumbersByType(String type, String listFor) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getPhoneNumbersByType(type, listFor);
    }

    public static void saveRingtone(String number, String name, String uri, String turnedOn) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.saveRingtone(number, name, uri, turnedOn);
    }

    public static String getRingtoneUri(String number) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getRingtoneUri(number);
    }

    public static void removeRingtone(String number) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.removeRingtone(number);
    }

    /**
     * context is passed to SmsDatabase, but the database itself is opened with G.context.
     */
    public static boolean isSpam(Context context, String number) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.isSpam(context, number);
    }

    /**
     * context is passed to SmsDatabase, but the database itself is opened with G.context.
     */
    public static void toggleSpam(Context context, String number) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.toggleSpam(context, number);
    }

}
