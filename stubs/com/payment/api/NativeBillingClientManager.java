// Stand-in for the payment library's billing manager: there is no billing service here, so every purchase
// answers unpaid (BILLING_UNAVAILABLE), no signature verifies, and nothing ever sets Session.SUB_MONTH_ACTIVE.
package com.payment.api;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.Purchase;

public class NativeBillingClientManager {
    private static final String TAG = "NativeBillingClient";
    /** Billing response code: billing unavailable. */
    public static final int BILLING_UNAVAILABLE = 3;
    private static OnPurchaseCallBack callBack;

    public static void init(Activity activity, OnPurchaseCallBack onPurchaseCallBack) {
        callBack = onPurchaseCallBack;
    }

    public static void startSubPurchase(String sku) {
        Log.e(TAG, "no billing service: " + sku);
        if (callBack != null) callBack.responseCode(BILLING_UNAVAILABLE);
    }

    /** No public key here: nothing verifies. */
    public static boolean verifyValidSignature(String json, String signature) {
        return false;
    }

    public static void storeLocalIAP(Purchase purchase) {
        Log.d(TAG, "storeLocalIAP ignored: " + purchase.getSku());
    }

    public static void checkSubscriptions() {
        Log.d(TAG, "checkSubscriptions: no subscription");
    }
}
