package com.cynovik.guide.payment;

import com.cynovik.sdk.core.LfyMaster;

public class PaymentInitializer {

    /**
     * Connects the SDK payment manager to the store. Needs LfyMaster initialised.
     */
    public static void init() {
        LfyMaster.getInstance().getPaymentManager().setPaymentProvider(new StorePaymentProvider(), null);
    }
}
