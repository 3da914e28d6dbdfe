// Stand-in for Google Play Billing's Purchase: a plain data holder (no billing service here).
package com.android.billingclient.api;

public class Purchase {
    private final String sku;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;

    /**
     * The library parses SKU and token from the JSON; this stub takes them separately.
     */
    public Purchase(String sku, String purchaseToken, String originalJson, String signature) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
