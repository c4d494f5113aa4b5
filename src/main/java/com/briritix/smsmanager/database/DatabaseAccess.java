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
    public static void saveValue(String table, String keyColumnName, String key, String valueColumnName, String value) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.upsertTableValue(table, keyColumnName, key, valueColumnName, value);
    }

    public static String getValue(String table, String keyColumnName, String key, String valueColumnName) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getItemValue(table, keyColumnName, key, valueColumnName);
    }

    public static boolean hasKey(String table) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.saveBackup(table);
    }

    public static String getLastKey() {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.loadBackup();
    }

    public static void removeKey(String table) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.addLabel(table);
    }

    public static void clearTable(String table) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.addBlockedNumber(table);
    }

    public static void clearCategory(String category) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.removeBlockedNumber(category);
    }

    public static void deleteEntry(String entry) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.removeLabel(entry);
    }

    public static void removeValue(String table, String keyColumnName, String key, String valueColumn) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.addCallRecordWithRetry(table, keyColumnName, key, valueColumn);
    }

    /**
     * arrayPosition is passed as a string, unchanged.
     */
    public static void saveValueAt(String table, String keyColumnName, String key, String valueColumnName, String value, String arrayPosition) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.saveNote(table, keyColumnName, key, valueColumnName, value, arrayPosition);
    }

    public static String getType(String name) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getNoteContent(name);
    }

    public static boolean isEnabled(String categoryKey) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.hasNote(categoryKey);
    }

    public static void enable(String categoryKey) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.deleteNote(categoryKey);
    }

    public static void saveField(String table, String columnName, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.deleteRows(table, columnName, key);
    }

    public static void saveSetting(String table, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.savePhoneType(table, key);
    }

    public static String getName(String table) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getPhoneType(table);
    }

    public static String readSetting(String table, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getPhoneNumbersByType(table, key);
    }

    public static void updateValue(String table, String keyColumnName, String key, String valueColumnName) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.saveRingtone(table, keyColumnName, key, valueColumnName);
    }

    public static String getMessage(String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getRingtoneUri(key);
    }

    public static void removeMessage(String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.removeRingtone(key);
    }

    /**
     * cxt is passed to SmsDatabase, but the database itself is opened with G.context.
     */
    public static boolean isRegistered(Context cxt, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.isSpam(cxt, key);
    }

    /**
     * cxt is passed to SmsDatabase, but the database itself is opened with G.context.
     */
    public static void register(Context cxt, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.markAsSpam(cxt, key);
    }

    public static void addLabel(String label) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.addLabel(label);
    }

    public static String getMessageType(String address) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getPhoneType(address);
    }

}
