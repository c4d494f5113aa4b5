package com.briritix.smsmanager.global;

import android.app.Activity;

import billing.IabHelper;

import com.briritix.smsmanager.command.SmsHelper;

/**
 * The names the rest of the code reads the shared values by. Names it shares with G are G's
 * fields; the folders below are set by App to the same paths as G's.
 */
public class AppGlobals extends G {

    public static String databaseDirectory;
    public static String notesDir;
    public static String notesFolder;
    public static String storagePath;
    public static String callRecordDirectory;

    public static Activity mainActivity;

    public static boolean goldActive = false;
    public static IabHelper billingHelper;

    /**
     * Keeps the gold state in preferences: isActive_GOLD_SKU and the paid key.
     */
    public static void saveGoldState(boolean goldSku, boolean paid) {
        SmsHelper.booleanPreference("save", "isActive_GOLD_SKU", goldSku);
        SmsHelper.booleanPreference("save", paidKey, paid);
    }

    /**
     * Starts the billing helper and, when queryInventory is set, asks it for the purchases.
     */
    public static void initBilling(boolean queryInventory, IabHelper.QueryInventoryFinishedListener listener) {
        billingHelper = new IabHelper(appContext);
        if (queryInventory) {
            billingHelper.queryInventoryAsync(listener);
        }
    }
}
