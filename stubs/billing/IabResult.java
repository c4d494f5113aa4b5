/*
 * Stand-in for the in-app billing helper's result type (billing.IabResult). The billing service
 * is not rebuilt; see IabHelper.
 */
package billing;

public class IabResult {

    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isFailure() {
        return response != RESULT_OK;
    }
}
