/*
 * Redeems a voucher for a logged-in user and checks that the redeemed tour joins the catalog and
 * that an unknown code fails with 404. It then removes the voucher-tours file and resets the
 * catalog, after which getUserTours brings the tour back with its voucher code. The user id from
 * loginOrRegister is set on the master before redeeming and is passed to getUserTours.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.redeem.RedeemResult;
import com.cynovik.sdk.core.util.LfyResource;

import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RedeemTest {

    @Test
    public void redeemedAndUserToursJoinTheCatalog() {
        LfyMaster master = SdkTestSupport.initMasterWithCatalog();
        CatalogManager catalog = (CatalogManager) master.getCatalogManager();
        String userId = SdkTestSupport.get(master.getGameManager().loginOrRegister("Redeemer", "redeemer@example.org"));
        master.setUserId(userId);
        assertNull(catalog.findGuideById("201"));

        RedeemResult result = SdkTestSupport.get(catalog.redeemCode("GARDEN123"));
        LfyCatalogItem tour = catalog.findGuideById("201");
        // redeemCode returns the very object the catalog now holds.
        assertSame(tour, result.getItems().get(0));
        assertTrue(tour.isFree());
        assertEquals("GARDEN123", tour.getVoucherCode());
        // The count is the four catalog tours plus the redeemed one.
        assertEquals(5, catalog.getCatalogItems().size());

        Object refused = SdkTestSupport.outcome(catalog.redeemCode("NOSUCHCODE"));
        assertEquals(404, ((InvalidResponseCodeException) refused).getCode());

        // the same user on a new install: the server hands the redeemed tour back
        FileUtils.deleteQuietly(LfyResource.getVoucherToursFile());
        // Once the voucher file is gone, the reset leaves no local trace of tour 201.
        catalog.reset();
        assertNull(catalog.findGuideById("201"));
        List<LfyCatalogItem> userTours = SdkTestSupport.get(catalog.getUserTours(userId));
        assertEquals("201", userTours.get(0).getId());
        // getUserTours also puts the tour back where findGuideById finds it.
        assertEquals("GARDEN123", catalog.findGuideById("201").getVoucherCode());
    }
}
