/*
 * Covers the gold purchase on DonateActivity, where IabHelper.setPurchasedForTest decides whether
 * the gold SKU reads as bought. Without it the buy click leaves every paid flag off and shows the
 * failure toast, and a paid-only feature is then refused once the trial is forced past its count.
 * With it the click turns gold on, stores the paid key and shows the active status. tearDown
 * clears the purchase switch, AppGlobals.goldActive and billingHelper because these are static and
 * would carry into the next test.
 */
package com.briritix.smsmanager.donate;

import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.G;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import billing.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The gold purchase through the billing stand-in, which answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class DonateTest {

    @After
    public void tearDown() {
        IabHelper.setPurchasedForTest(DonateActivity.goldSku, false);
        AppGlobals.goldActive = false;
        AppGlobals.billingHelper = null;
    }

    @Test
    public void purchaseAttemptLeavesGoldOffAndTheTrialInForce() {
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        donate.findViewById(R.id.btnBuy).performClick();

        assertFalse(AppGlobals.goldActive);
        assertFalse(G.prefs.getBoolean(G.paidKey, false));
        // The per-SKU active preference must stay false as well as the paid key.
        assertFalse(G.prefs.getBoolean("isActive_GOLD_SKU", false));
        assertEquals(G.context.getString(R.string.donate_purchase_failed), ShadowToast.getTextOfLatestToast());
        // Past the trial, a paid-only feature is still refused.
        SmsHelper.booleanPreference("save", "force_to_buy", true);
        SmsHelper.intPreference("save", "freeTest", 99);
        assertFalse(SmsHelper.checkFreeTrialLimit(G.featureNote, false, 10));
    }

    @Test
    public void completedPurchaseTurnsGoldOn() {
        // Set before the activity is built and clicked, so the purchase reads as completed.
        IabHelper.setPurchasedForTest(DonateActivity.goldSku, true);
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        donate.findViewById(R.id.btnBuy).performClick();

        assertTrue(AppGlobals.goldActive);
        assertTrue(G.prefs.getBoolean(G.paidKey, false));
        assertEquals(G.context.getString(R.string.donate_gold_active),
                ((TextView) donate.findViewById(R.id.txtDonateStatus)).getText().toString());
    }
}
