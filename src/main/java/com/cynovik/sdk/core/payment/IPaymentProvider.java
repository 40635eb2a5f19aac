package com.cynovik.sdk.core.payment;

import android.app.Activity;

/**
 * A store that sells guides (set with LfyPaymentManager.setPaymentProvider).
 */
public interface IPaymentProvider {

    boolean isPurchased(String productId);

    /**
     * Buys the product; the store's answer goes to the delegate.
     */
    void purchase(Activity activity, String productId, IPaymentResultDelegate delegate);
}
