package com.cynovik.sdk.core.payment;

/**
 * Receives the result of LfyPaymentManager.pay.
 */
public interface IPaymentResultDelegate {

    void onPaymentResult(boolean bought);
}
