/*
 * Hosts RedeemFragment and opens a guide's detail screen when the fragment reports a redeemed
 * item. openQrScanner starts QRCodeActivity for a result under request code 0. When that result
 * comes back OK with a non-blank "extra_text" string, the string is passed to the fragment's
 * redeem method.
 */
package com.cynovik.guide.twinck

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.app.NavUtils
import com.cynovik.guide.BaseNavUpActivity
import com.cynovik.guide.QRCodeActivity
import com.cynovik.guide.R
import com.cynovik.guide.fragment.RedeemFragment
import com.cynovik.sdk.core.model.LfyCatalogItem
import org.apache.commons.lang3.StringUtils

class RedeemActivity : BaseNavUpActivity(), RedeemFragment.RedeemCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_fragment)
        // Added only on a fresh start; after recreation the restored fragment stays, and
        // onActivityResult finds it the same way.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(R.id.fragment_container, RedeemFragment())
            .commit()
    }

    override fun navUpInternal() {
        val upIntent = NavUtils.getParentActivityIntent(this)
        NavUtils.navigateUpTo(this, upIntent!!)
    }

    override fun openRedeemGuide(item: LfyCatalogItem) {
        startActivity(
            Intent(this, GuideDetailActivity::class.java).putExtra("com.cynovik.guide.id", item.id)
        )
    }

    fun openQrScanner(view: View?) {
        startActivityForResult(
            Intent(
                this,
                QRCodeActivity::class.java
            ).putExtra(BaseNavUpActivity.EXTRA_DISABLE_NAV_UP, true),
            0
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled scans, other request codes and missing data are all ignored.
        if (requestCode == 0 && resultCode == RESULT_OK && data != null) {
            val barcode = data.getStringExtra("extra_text")
            if (StringUtils.isNotBlank(barcode)) {
                val frag = supportFragmentManager.findFragmentById(R.id.fragment_container)
                // The container may hold no fragment or a different one, so redeem is called only
                // on a RedeemFragment.
                if (frag != null && frag is RedeemFragment) {
                    frag.redeem(barcode)
                }
            }
        } 
    }

    override fun onRedeemDetach() {}
}
