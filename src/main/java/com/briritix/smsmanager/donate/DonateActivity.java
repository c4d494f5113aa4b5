package com.briritix.smsmanager.donate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import billing.IabHelper;
import billing.IabResult;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.BaseActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListActivity;

/**
 * Offers the gold purchase through the billing helper. Only a completed purchase of the gold sku
 * turns the gold state on.
 */
public class DonateActivity extends BaseActivity {

    public static final String goldSku = "smsmanager_gold";
    TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);

        statusText = findViewById(R.id.txtDonateStatus);
        showGoldState();

        findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppGlobals.billingHelper == null) {
                    AppGlobals.initBilling(false, null);
                }
                AppGlobals.billingHelper.launchPurchaseFlow(DonateActivity.this, goldSku, purchaseListener);
            }
        });
    }

    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, String sku) {
            if (result.isFailure() || !goldSku.equals(sku)) {
                Toast.makeText(G.context, SmsHelper.getString(R.string.donate_purchase_failed), Toast.LENGTH_LONG).show();
            } else {
                AppGlobals.goldActive = true;
                AppGlobals.saveGoldState(true, true);
            }
            showGoldState();
        }
    };

    private void showGoldState() {
        boolean gold = SmsHelper.booleanPreference("read", "isActive_GOLD_SKU", G.goldActiveDefault);
        statusText.setText(SmsHelper.getString(gold ? R.string.donate_gold_active : R.string.donate_gold_inactive));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The menu and the buy dialog finish the screen they open this from.
        startActivity(new Intent(this, MessageListActivity.class));
        finish();
    }
}
