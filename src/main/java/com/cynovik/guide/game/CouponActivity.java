/*
 * Shows the coupon passed as a Serializable intent extra, its image file loaded through Fresco and
 * scaled to fit. Navigating up returns to the parent screen.
 */
package com.cynovik.guide.game;

import android.net.Uri;
import android.os.Bundle;

import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.sdk.core.model.game.Coupon;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * An earned coupon ("extra_coupon"): its image over the whole screen.
 */
public class CouponActivity extends BaseNavUpActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.coupon);
        // The key must match the one the sender used, or the coupon is null.
        Coupon coupon = (Coupon) getIntent().getSerializableExtra("extra_coupon");
        SimpleDraweeView image = new SimpleDraweeView(this);
        // FIT_CENTER keeps the whole coupon visible without cropping.
        image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        image.setImageURI(Uri.fromFile(coupon.getImageFile()));
        setContentView(image);
    }

    @Override
    protected void navUpInternal() {
        navUpToParent();
    }
}
