package com.briritix.smsmanager.global;

import android.app.Activity;

import billing.IabHelper;

import com.briritix.smsmanager.command.SmsHelper;

/**
 * The shared values of the main screen and of billing, beside those it inherits from G.
 */
public class AppGlobals extends G {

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
        billingHelper = new IabHelper(context);
        if (queryInventory) {
            billingHelper.queryInventoryAsync(listener);
        }
    }
}
