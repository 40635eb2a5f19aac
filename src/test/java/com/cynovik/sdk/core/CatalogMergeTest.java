/*
 * Checks which copy wins when several tour sources share an id. Tours 101, 103 and 105 are first
 * written to the downloaded-tours file, and then a redeemed copy of 103 is added. The asserted
 * titles show three things. The catalog's own entries replace the downloaded ones, since "Old
 * walk" and "Old palm house" are absent. The redeemed 103 replaces both. Tour 105, found only in
 * the downloaded file, stays.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;

import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.util.LfyResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogMergeTest {

    @Test
    public void redeemedToursWinOverCatalogToursWhichWinOverDownloadedOnes() throws Exception {
        CatalogManager catalog = (CatalogManager) SdkTestSupport.initMasterWithCatalog().getCatalogManager();
        // toSingleDefault turns the Completable into a Single so that SdkTestSupport.get can wait
        // for it to finish. The final false is passed through as shown.
        SdkTestSupport.get(catalog.addToursToFile(Arrays.asList(tour(101, "Old walk", null), tour(103, "Old palm house", null),
                tour(105, "Retired tour", null)), LfyResource.getDownloadedToursFile(), false).toSingleDefault(true));
        SdkTestSupport.get(catalog.addRedeemTours(Arrays.asList(tour(103, "Redeemed palm house", "V1"))).toSingleDefault(true));

        List<String> titles = new ArrayList<>();
        for (LfyCatalogItem item : catalog.getCatalogItems()) {
            titles.add(item.getDefaultLocale().getTitle());
        }
        assertEquals(Arrays.asList("Garden Highlights Walk", "Medicinal Herbs Tour", "Redeemed palm house", "Retired tour",
                "Seed Hunt"), titles);
        // findGuideById returns the redeemed copy too, with its voucher code.
        assertEquals("V1", catalog.findGuideById("103").getVoucherCode());
    }

    /**
     * Builds a minimal tour JSON with fixed coordinates and one English locale whose title is
     * given. The voucher code goes into the constructor, and the last argument is null.
     */
    private static LfyCatalogItem tour(int id, String title, String voucherCode) throws JSONException {
        JSONObject locale = new JSONObject().put("language_code", "en").put("title", title);
        return new LfyCatalogItem(new JSONObject().put("id", id).put("latitude", "52.36").put("longitude", "4.90")
                .put("locale_game", new JSONArray().put(locale)), voucherCode, null);
    }
}
