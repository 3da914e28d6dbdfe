// Stand-in for the payment library's purchase callback: the answers NativeBillingClientManager gives.
package com.payment.api;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface OnPurchaseCallBack {
    void responseCode(int code);

    void onPaySuccess(List<Purchase> purchases);

    void onUserCancel();
}
