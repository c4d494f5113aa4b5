/*
 * Stand-in for the in-app billing helper (billing.IabHelper) of the app store's billing service,
 * which is not rebuilt. It always answers unpaid: the inventory owns nothing and a purchase is
 * not completed. Only a test's own call to setPurchasedForTest marks a sku as bought.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, String sku);
    }

    private static final Set<String> testPurchases = new HashSet<>();

    public IabHelper(Context context) {
    }

    /**
     * For tests only: marks sku as bought (or not) for every helper until changed again.
     */
    public static void setPurchasedForTest(String sku, boolean purchased) {
        if (purchased) {
            testPurchases.add(sku);
        } else {
            testPurchases.remove(sku);
        }
    }

    /**
     * Answers at once with a successful query and the owned skus (none outside tests).
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(IabResult.RESULT_OK),
                new Inventory(testPurchases));
    }

    /**
     * No store is reached: the purchase is not completed unless a test marked the sku as bought.
     */
    public void launchPurchaseFlow(Activity activity, String sku, OnIabPurchaseFinishedListener listener) {
        if (testPurchases.contains(sku)) {
            listener.onIabPurchaseFinished(new IabResult(IabResult.RESULT_OK), sku);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IabResult.RESULT_ITEM_UNAVAILABLE), sku);
        }
    }
}
