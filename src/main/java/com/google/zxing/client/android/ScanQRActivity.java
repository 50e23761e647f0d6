/*
 * Scans a QR code from the camera preview and finishes with the decoded text as the "result" extra
 * and RESULT_OK. When the caller sets the "show_edit" extra, it can instead finish with a typed
 * code. The camera is opened in onResume once CAMERA permission is held and is released in
 * onPause. Preview starts only when both the camera and the surface exist, so whichever of
 * openCamera and surfaceCreated runs second starts it. Each frame arrives through a one-shot
 * preview callback and is decoded on a background HandlerThread. The outcome goes back to the UI
 * thread, which either returns the text or re-arms the callback for one more frame.
 */
package com.google.zxing.client.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描二维码：相机预览的每一帧交给zxing解码，解出的文本作为"result"返回。
 * 带"show_edit"时，还可以手动输入编号返回。
 */
public class ScanQRActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback,
        View.OnClickListener {

    /**
     * Request code that onRequestPermissionsResult matches before opening the camera.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private SurfaceView mSurfaceView;
    private EditText mCodeEditText;
    private Camera mCamera;
    /**
     * True between surfaceCreated and surfaceDestroyed; openCamera reads it to decide whether
     * preview can start yet.
     */
    private boolean mHasSurface;
    /**
     * Lives from onCreate to onDestroy; only mDecodeHandler posts work to it.
     */
    private HandlerThread mDecodeThread;
    private Handler mDecodeHandler;
    /**
     * One reader shared by every frame; only the decode thread touches it, and decode resets it
     * after each attempt.
     */
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.scan_qr_title);
        setContentView(R.layout.activity_scan_qr);
        mSurfaceView = (SurfaceView) findViewById(R.id.previewSurfaceView);
        mCodeEditText = (EditText) findViewById(R.id.codeEditText);
        findViewById(R.id.confirmButton).setOnClickListener(this);
        // The manual-entry row stays hidden unless the caller passes true.
        if (getIntent().getBooleanExtra("show_edit", false)) {
            findViewById(R.id.editLinearLayout).setVisibility(View.VISIBLE);
        }
        mSurfaceView.getHolder().addCallback(this);

        // 解码放在单独的线程，不阻塞界面
        mDecodeThread = new HandlerThread("decode");
        mDecodeThread.start();
        mDecodeHandler = new Handler(mDecodeThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without permission the camera opens later from onRequestPermissionsResult; if permission
        // is denied, no camera opens and no preview runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause and reopened by the next onResume.
        closeCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting the looper drops any decode tasks still queued.
        mDecodeThread.quit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, since only CAMERA was requested.
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirmButton:
                // Returns whatever was typed, including an empty string, without any check.
                returnResult(mCodeEditText.getText().toString());
                break;
        }
    }

    private void openCamera() {
        // Guards against a second open, for example when both onResume and the permission result
        // reach here.
        if (mCamera != null) {
            return;
        }
        // Camera.open() opens the first back-facing camera and returns null when the device has
        // none.
        mCamera = Camera.open();
        if (mCamera == null) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // Continuous-picture focus is set only when the device lists it; otherwise the default
        // focus mode stays.
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            mCamera.setParameters(parameters);
        }
        // Rotates only the on-screen preview; the byte arrays passed to onPreviewFrame keep the
        // sensor's orientation.
        mCamera.setDisplayOrientation(90);
        if (mHasSurface) {
            startPreview(mSurfaceView.getHolder());
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // A one-shot callback delivers just the next frame, so it must be re-armed after each
            // decode that finds nothing.
            mCamera.setOneShotPreviewCallback(this);
        } catch (IOException e) {
            // On failure the preview is not running and no frame callback will arrive.
            e.printStackTrace();
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            // Setting mCamera to null afterwards also stops the UI-thread step of onPreviewFrame
            // from re-arming a released camera.
            mCamera.setOneShotPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set even with no camera, so a later openCamera starts the preview.
        mHasSurface = true;
        if (mCamera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only clears the flag; the preview is stopped by closeCamera in onPause.
        mHasSurface = false;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The size is read now from the callback's camera, because by the time the decode task
        // runs, the camera may already have been released.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        mDecodeHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the decode thread, so the UI stays responsive while zxing works.
                final String text = decode(data, size.width, size.height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the camera was closed during decoding, mCamera is null and nothing is
                        // re-armed; the next startPreview arms it again.
                        if (text != null) {
                            returnResult(text);
                        } else if (mCamera != null) {
                            // 没有解出，取下一帧
                            mCamera.setOneShotPreviewCallback(ScanQRActivity.this);
                        }
                    }
                });
            }
        });
    }

    /**
     * 预览帧为YUV格式，取亮度数据解码，解不出返回null
     */
    private String decode(byte[] data, int width, int height) {
        // Uses the first width*height bytes of the frame as luminance, the Y plane of the YUV
        // preview; for example, 1280x720 reads 921600 bytes, with no crop offset and no horizontal
        // flip.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            // ReaderException covers not-found, checksum and format failures; all of them mean
            // "try the next frame".
            return mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Reset in finally so that state from one frame never carries into the next.
            mReader.reset();
        }
    }

    private void returnResult(String text) {
        Intent intent = new Intent();
        intent.putExtra("result", text);
        // Both the scan path and the manual path end here, with the text under "result".
        setResult(RESULT_OK, intent);
        finish();
    }
}
