package net.mirivex.sassvault;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

/**
 * Reads a QR code from the back camera's preview frames and returns its text as the "RawValue"
 * extra with RESULT_OK. The caller's "AutoFocus" and "UseFlash" extras choose the focus and flash
 * modes. Back, up, a denied permission or no usable camera return RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class QrCodeScanActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "QrCodeScan";
    private static final int PERMISSION_REQUEST_CAMERA = 1;

    private SurfaceHolder mSurfaceHolder;
    private boolean mSurfaceCreated;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSurfaceHolder = ((SurfaceView) findViewById(R.id.surfaceView)).getHolder();
        mSurfaceHolder.addCallback(this);

        // The camera itself starts in onResume, which also runs right after the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // Frames already queued for this camera then find no callback.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CAMERA
                && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            Toast.makeText(this, R.string.error_camera_permission, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen without a result, so the caller gets RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    mCamera = Camera.open(id);
                } catch (RuntimeException e) {
                    // In use by another app or disabled by policy
                    Log.e(TAG, "startCamera()", e);
                    break;
                }
                setUpCamera(info);
                return;
            }
        }
        Toast.makeText(this, R.string.error_camera_unavailable, Toast.LENGTH_LONG).show();
        finish();
    }

    private void setUpCamera(Camera.CameraInfo info) {
        Camera.Parameters parameters = mCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (getIntent().getBooleanExtra("AutoFocus", false)) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        // Null when the camera has no flash
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (getIntent().getBooleanExtra("UseFlash", false)
                && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        mCamera.setParameters(parameters);
        mPreviewSize = parameters.getPreviewSize();

        // Shows the preview upright for the current screen rotation.
        int degrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
        mCamera.setDisplayOrientation((info.orientation - degrees + 360) % 360);

        // One frame at a time, so frames do not queue up while one is decoded.
        mCamera.setOneShotPreviewCallback(this);
        if (mSurfaceCreated) {
            startPreview();
        }
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview()", e);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        mSurfaceCreated = true;
        // The camera is not open yet while the permission is being asked for.
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        mSurfaceCreated = false;
    }

    /**
     * Runs on the main thread. The frame is NV21, whose first width * height bytes are the
     * luminance the decoder needs.
     */
    @Override
    public void onPreviewFrame(byte[] frame, Camera camera) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, mPreviewSize.width,
                mPreviewSize.height, 0, 0, mPreviewSize.width, mPreviewSize.height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent data = new Intent();
            data.putExtra("RawValue", result.getText());
            setResult(RESULT_OK, data);
            finish();
        } catch (ReaderException e) {
            // No readable code in this frame: wait for the next one.
            camera.setOneShotPreviewCallback(this);
        }
    }
}
