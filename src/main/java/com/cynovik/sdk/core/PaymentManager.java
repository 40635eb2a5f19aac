package com.cynovik.sdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentProvider;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Prices and purchases of paid guides. Whether a guide is bought is asked of the store's payment
 * provider, which the app sets; without one, nothing is bought.
 */
class PaymentManager implements LfyMaster.LfyPaymentManager {

    private IPaymentProvider mPaymentProvider;

    PaymentManager(Context context) {
    }

    /**
     * Nothing to clear: purchases are asked of the provider each time, keyed by product id.
     */
    void reset() {
    }

    @Override
    public void setPaymentProvider(IPaymentProvider paymentProvider, String inAppsPublicKey) {
        mPaymentProvider = paymentProvider;
    }

    @Override
    public void setDebugMode(boolean debugMode) {
        // No debug behaviour: purchases are always asked of the provider.
    }

    /**
     * The catalog price in the catalog currency, formatted for the app language, e.g. "€ 2,99" for
     * "nl"; the bare price when the price or currency does not parse.
     */
    @Override
    public String getPriceDisplay(LfyCatalogItem item) {
        try {
            NumberFormat format = NumberFormat.getCurrencyInstance(new Locale(LfyMaster.getInstance().getDefaultLocale()));
            format.setCurrency(Currency.getInstance(item.getCurrency()));
            return format.format(Double.parseDouble(item.getPrice()));
        } catch (RuntimeException e) {
            return StringUtils.defaultString(item.getPrice());
        }
    }

    @Override
    public boolean isGuideBought(LfyCatalogItem guide) {
        return mPaymentProvider != null && mPaymentProvider.isPurchased(guide.getStoreProductId());
    }

    @Override
    public String getStoreName() {
        return null;
    }

    @Override
    public void pay(Activity activity, LfyCatalogItem guide, IPaymentResultDelegate paymentResultDelegate) {
        mPaymentProvider.purchase(activity, guide.getStoreProductId(), paymentResultDelegate);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public String getReceiptForProduct(LfyCatalogItem guide) {
        return null;
    }

    @Override
    public void setCouponId(String couponId) {
    }
}
