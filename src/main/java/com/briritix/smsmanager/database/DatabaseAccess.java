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
        db.saveValue(table, keyColumnName, key, valueColumnName, value);
    }

    public static String getValue(String table, String keyColumnName, String key, String valueColumnName) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getValue(table, keyColumnName, key, valueColumnName);
    }

    public static boolean hasKey(String table) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.hasKey(table);
    }

    public static String getLastKey() {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getLastKey();
    }

    public static void removeKey(String table) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.removeKey(table);
    }

    public static void clearTable(String table) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.clearTable(table);
    }

    public static void clearCategory(String category) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.clearCategory(category);
    }

    public static void deleteEntry(String entry) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.deleteEntry(entry);
    }

    public static void removeValue(String table, String keyColumnName, String key, String valueColumn) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.removeValue(table, keyColumnName, key, valueColumn);
    }

    /**
     * arrayPosition is passed as a string, unchanged.
     */
    public static void saveValueAt(String table, String keyColumnName, String key, String valueColumnName, String value, String arrayPosition) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.saveValueAt(table, keyColumnName, key, valueColumnName, value, arrayPosition);
    }

    public static String getType(String name) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getType(name);
    }

    public static boolean isEnabled(String categoryKey) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.isEnabled(categoryKey);
    }

    public static void enable(String categoryKey) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.enable(categoryKey);
    }

    public static void saveField(String table, String columnName, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.saveField(table, columnName, key);
    }

    public static void saveSetting(String table, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.saveSetting(table, key);
    }

    public static String getName(String table) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getName(table);
    }

    public static String readSetting(String table, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.readSetting(table, key);
    }

    public static void updateValue(String table, String keyColumnName, String key, String valueColumnName) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.updateValue(table, keyColumnName, key, valueColumnName);
    }

    public static String getMessage(String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.getMessage(key);
    }

    public static void removeMessage(String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.removeMessage(key);
    }

    /**
     * cxt is passed to SmsDatabase, but the database itself is opened with G.context.
     */
    public static boolean isRegistered(Context cxt, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        return db.isRegistered(cxt, key);
    }

    /**
     * cxt is passed to SmsDatabase, but the database itself is opened with G.context.
     */
    public static void register(Context cxt, String key) {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        db.register(cxt, key);
    }

}
