/*
 * Stand-in for the in-app billing helper's inventory (billing.Inventory): the skus the user
 * owns. The billing service is not rebuilt; see IabHelper.
 */
package billing;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

    private final Set<String> purchases;

    Inventory(Set<String> purchases) {
        this.purchases = new HashSet<>(purchases);
    }

    public boolean hasPurchase(String sku) {
        return purchases.contains(sku);
    }
}
