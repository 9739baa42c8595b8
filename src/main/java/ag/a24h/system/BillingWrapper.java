/*
 * Stand-in for the Google Play Billing client: the billing library is not part of this build, so
 * the wrapper never connects and reports "not connected"; nothing can be bought through it.
 */
package ag.a24h.system;

import android.util.Log;

public class BillingWrapper {
    private final static String TAG = BillingWrapper.class.getSimpleName();

    private static BillingWrapper instance;

    private BillingWrapper() {
        Log.i(TAG, "Google Play Billing is not available");
    }

    public static BillingWrapper instance() {
        if (instance == null) instance = new BillingWrapper();
        return instance;
    }

    /**
     * Always false: there is no billing client to connect.
     */
    public boolean isConnected() {
        return false;
    }
}
