/*
 * Asks for the camera through the permissions dispatcher and, once it is allowed, puts a
 * full-screen scanner fragment in the activity; denial shows a message and closes. The fragment
 * opens the camera in onResume and starts the preview once both camera and surface exist, in
 * whichever order they arrive. It takes one preview frame at a time and decodes it on a
 * computation thread. Then it either returns the text with RESULT_OK and closes, or, when the
 * frame holds no code, asks for the next frame. onPause stops any decoding and releases the
 * camera.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cynovik.guide.util.Log;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.List;

/**
 * Scans a QR code with the camera (once it is granted) and returns its text as "extra_text".
 */
public class QRCodeActivity extends BaseNavUpActivity {

    private static final String TAG = QRCodeActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the scanner fragment is restored by the fragment manager.
        if (savedInstanceState == null) {
            QRCodeActivityPermissionsDispatcher.addFragWithPermissionCheck(this);
        }
    }

    @Override
    protected void navUpInternal() {
        // Up only closes the scanner without setting a result, so the caller sees RESULT_CANCELED.
        finish();
    }

    void addFrag() {
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ScannerFragment()).commit();
    }

    void onCameraDenied() {
        Toast.makeText(this, R.string.camera_denied, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        QRCodeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The text of the QR code in a camera frame (NV21, the preview default), or null if the frame
     * shows none.
     */
    static String decode(byte[] frame, int width, int height) {
        // Reads the first width times height bytes as luminance, which in NV21 is the full Y
        // plane, over the whole frame (crop from 0,0) without mirroring; e.g. 640 by 480 reads
        // 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // ReaderException covers a frame with no code as well as one whose code fails to
            // decode; both give null.
            return null;
        }
    }

    /**
     * Shows the camera preview and decodes one frame at a time off the main thread until a code is
     * found.
     */
    public static class ScannerFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {
        private Camera mCamera;
        private SurfaceHolder mHolder;
        /**
         * Starts disposed so onPause can dispose it before the first frame arrives.
         */
        private Disposable mDecoding = Disposables.disposed();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            SurfaceView view = new SurfaceView(requireContext());
            view.getHolder().addCallback(this);
            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            mCamera = Camera.open();
            if (mCamera == null) {
                // No back-facing camera.
                requireActivity().finish();
                return;
            }
            // The continuous picture focus mode is set only when listed, since an unsupported mode
            // makes setParameters throw.
            Camera.Parameters params = mCamera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(params);
            }
            // Back cameras are mounted landscape: portrait screens turn the preview.
            mCamera.setDisplayOrientation(getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
            // After a pause the surface may already exist; otherwise surfaceCreated starts the
            // preview.
            if (mHolder != null) {
                startPreview();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Disposing first drops the outcome of a decode still running, so it cannot touch a
            // released camera or a finishing activity.
            mDecoding.dispose();
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }

        private void startPreview() {
            try {
                // The preview needs a surface before it starts; if binding fails nothing is shown
                // and no frame is asked for.
                mCamera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                Log.e(TAG, "camera preview failed", e);
                return;
            }
            mCamera.startPreview();
            // One-shot delivery hands over a single frame, so at most one decode runs at a time;
            // the completion branch in onPreviewFrame asks for the next.
            mCamera.setOneShotPreviewCallback(this);
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // fromCallable treats a null result as empty, so a frame without a code ends in the
            // completion branch rather than in success.
            mDecoding = Maybe.fromCallable(() -> decode(data, size.width, size.height))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(text -> {
                        requireActivity().setResult(RESULT_OK, new Intent().putExtra("extra_text", text));
                        requireActivity().finish();
                    }, error -> Log.e(TAG, "decoding failed", error), () -> {
                        // The camera is null after onPause; otherwise the next frame is requested,
                        // keeping the scan going frame by frame.
                        if (mCamera != null) {
                            mCamera.setOneShotPreviewCallback(this);
                        }
                    });
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mHolder = holder;
            if (mCamera != null) {
                startPreview();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mHolder = null;
        }
    }
}
