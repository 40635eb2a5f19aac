// Stand-in for the Play Store billing service: no store is reachable here, so nothing is ever purchased and paid guides stay locked.
package com.cynovik.guide.payment;

import com.cynovik.sdk.core.payment.IPaymentProvider;

public class StorePaymentProvider implements IPaymentProvider {

    @Override
    public boolean isPurchased(String productId) {
        return false;
    }
}
