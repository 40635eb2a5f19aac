package com.cynovik.sdk.core.payment;

/**
 * A store that sells guides (set with LfyPaymentManager.setPaymentProvider).
 */
public interface IPaymentProvider {

    boolean isPurchased(String productId);
}
