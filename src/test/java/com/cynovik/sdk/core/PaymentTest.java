/*
 * Checks that paid guide 104 is neither free nor bought, and that its price is formatted with the
 * app's default locale, so English and Dutch differ in spacing and decimal mark.
 */
package com.cynovik.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.cynovik.sdk.core.model.LfyCatalogItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Test
    public void paidGuideShowsItsPriceInTheAppLanguageAndIsNotBought() {
        LfyMaster master = SdkTestSupport.initMasterWithCatalog();
        LfyMaster.LfyPaymentManager payment = master.getPaymentManager();
        LfyCatalogItem paid = master.getCatalogManager().findGuideById("104");
        assertFalse(paid.isFree());
        assertEquals("€2.99", payment.getPriceDisplay(paid));
        master.setDefaultLocale("nl");
        // The Dutch form puts a no-break space after the euro sign and uses a comma as the decimal
        // mark.
        assertEquals("€\u00a02,99", payment.getPriceDisplay(paid));
        assertFalse(payment.isGuideBought(paid));
    }
}
