package com.cynovik.sdk.core;

import android.net.Uri;

import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * Redeems voucher and invitation codes on the server. The unlocked tours are stored with the
 * redeemed tours, so they join the catalog. An unknown code fails with
 * InvalidResponseCodeException(404).
 */
class RedeemManager {

    static Single<RedeemResult> redeemCode(final String code) {
        LfyMaster master = LfyMaster.getInstance();
        String url = "/store/redeem_code/?app=" + master.getAppId() + "&code=" + Uri.encode(StringUtils.defaultString(code))
                + "&user_id=" + Uri.encode(master.getUserId());
        final CatalogManager catalogManager = CatalogManager.getInstance();
        return RequestUtil.getJSONObject(url).flatMap(response -> {
            JSONArray data = response.getJSONArray("data");
            if (data.length() == 0) {
                throw new IllegalArgumentException("no tour for code " + code);
            }
            final List<LfyCatalogItem> tours = new ArrayList<>(data.length());
            for (int i = 0; i < data.length(); ++i) {
                tours.add(new LfyCatalogItem(data.getJSONObject(i), code, catalogManager));
            }
            // After the reload, the catalog holds new instances of these tours: hand those on.
            return catalogManager.addRedeemTours(tours).toSingle(() -> {
                List<LfyCatalogItem> items = new ArrayList<>(tours.size());
                for (LfyCatalogItem tour : tours) {
                    LfyCatalogItem item = catalogManager.findGuideById(tour.getId());
                    items.add(item != null ? item : tour);
                }
                return new RedeemResult(items);
            });
        });
    }
}
