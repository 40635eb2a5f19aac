// Stand-in for the Play Store billing service: no store is reachable here, so nothing is ever purchased, every purchase is answered "not bought" and paid guides stay locked.
package com.cynovik.guide.payment;

import android.app.Activity;

import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;

public class StorePaymentProvider implements IPaymentProvider {

    @Override
    public boolean isPurchased(String productId) {
        return false;
    }

    @Override
    public void purchase(Activity activity, String productId, IPaymentResultDelegate delegate) {
        delegate.onPaymentResult(false);
    }
}
