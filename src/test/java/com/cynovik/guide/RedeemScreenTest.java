/*
 * Checks redeeming an event code from the menu's Redeem screen, both by typing it and by scanning
 * it with the camera. A typed code the CMS does not know gets the unknown-code toast, but when no
 * server answers the toast must be the generic failure instead. Scanning is checked twice: a
 * camera refusal returns to the Redeem screen with a toast, and a granted camera is fed a
 * synthetic preview frame built by frame, whose QR code must open its guide's detail. The server
 * path is changed on the SDK singleton and restored from the cms.server system property before the
 * scan.
 */
package com.cynovik.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceView;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.game.Settings;
import com.cynovik.guide.twinck.GuideDetailActivity;
import com.cynovik.guide.twinck.RedeemActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Redeeming a typed or scanned code. */
@RunWith(RobolectricTestRunner.class)
public class RedeemScreenTest {

    @Test
    public void unknownCodeIsRefusedAndScannedCodeOpensItsGuide() throws Exception {
        // A stored user id makes the launch skip onboarding, so the guide list the next line waits
        // for appears directly.
        Settings.getInstance().setUserId("redeem-user");
        AppDriver app = AppDriver.launch();
        app.idleUntil(() -> app.find("Garden Highlights Walk") != null);
        app.click("btn_menu");
        app.click("Redeem code");
        assertTrue(app.current() instanceof RedeemActivity);

        app.type("redeem_code", "NOPE42");
        app.click("btn_redeem");
        String unknown = app.current().getString(R.string.redeem_unknown_code);
        app.idleUntil(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        // Without the CMS the code is not called unknown.
        LfyMaster.getInstance().setServerPath("http://127.0.0.1:9");
        // The same code is sent again after the server path was pointed at a local port where no
        // CMS answers, so the toast must switch from unknown to failed.
        app.click("btn_redeem");
        String failed = app.current().getString(R.string.redeem_failed);
        app.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // The path is restored here because the scan below redeems its code against the CMS again.
        LfyMaster.getInstance().setServerPath(System.getProperty("cms.server"));

        app.click(app.current().getString(R.string.redeem_scan));
        assertTrue(app.current() instanceof QRCodeActivity);
        // A refused camera permission closes the scanner, so the current screen must be the Redeem
        // screen again.
        app.answerPermissions(false);
        assertEquals(app.current().getString(R.string.camera_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(app.current() instanceof RedeemActivity);

        app.click(app.current().getString(R.string.redeem_scan));
        app.answerPermissions(true);
        // The system creates the preview surface, then the camera delivers a frame showing the code.
        SurfaceView preview = (SurfaceView) AppDriver.find(app.screen(), v -> v instanceof SurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric never creates the surface by itself, so every registered callback is told it
        // was created, which is what lets the scanner open its camera.
        holder.getCallbacks().forEach(callback -> callback.surfaceCreated(holder));
        Fragment scanner = ((QRCodeActivity) app.current()).getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The camera is reached through the scanner fragment's private mCamera field, because its
        // preview callback is the only way to hand it a frame.
        Field field = scanner.getClass().getDeclaredField("mCamera");
        field.setAccessible(true);
        shadowOf((Camera) field.get(scanner)).invokePreviewCallback(frame("GARDEN123", 640, 480));
        app.idleUntil(() -> app.current() instanceof GuideDetailActivity);
        assertTrue(app.texts().contains("guide_title: Hidden Garden Tour"));
    }

    /** A camera frame (NV21) showing the QR code of the text. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is encoded as a height-by-height square, 480 by 480 here, so it fits inside a
        // 640-pixel-wide frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height, height);
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter of its
        // size: 640 times 480 gives 307200 plus 153600, or 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // The value 128 is neutral chroma, so the frame is grey-scale. Only the luma plane is
        // overwritten below.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Columns 480 to 639 lie outside the code and stay white (255), which gives the
                // code a quiet margin on the right.
                boolean dark = x < code.getWidth() && y < code.getHeight() && code.get(x, y);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
