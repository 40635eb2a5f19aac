package com.cynovik.sdk.core.model.redeem;

import com.cynovik.sdk.core.model.LfyCatalogItem;

import java.util.List;

/**
 * Tours unlocked by a redeemed code, as the catalog instances they became.
 */
public class RedeemResult {

    private final List<LfyCatalogItem> mItems;

    public RedeemResult(List<LfyCatalogItem> items) {
        mItems = items;
    }

    public List<LfyCatalogItem> getItems() {
        return mItems;
    }
}
