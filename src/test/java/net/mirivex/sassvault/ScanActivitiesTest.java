package net.mirivex.sassvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

/** The scan screens without NFC; and the camera and NFC radio that the scanning tests play. */
@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class ScanActivitiesTest extends AppTestSupport {

    private Application mApplication;
    private AdminActivity mAdmin;

    @Before
    public void signIn() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        storeSignIn("admin@mirivex.net", "Admin-2026");
        // The app starts here, which loads the stored server address and sign-in; the print jobs
        // screen it opens is not needed.
        shadowOf(Robolectric.buildActivity(LaunchActivity.class).setup().get()).getNextStartedActivity();
    }

    /** Plays the phone's back camera, which the app may use. */
    static void addBackCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The camera the scan screen opened delivers a frame showing the QR code of text, or none. */
    static void showFrame(QrCodeScanActivity scan, String text) throws Exception {
        Field field = QrCodeScanActivity.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(text == null ? new byte[size.width * size.height * 3 / 2]
                : qrFrame(text, size.width, size.height));
    }

    /** Plays the phone's NFC radio, switched on. */
    static void enableNfc() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
    }

    /** The NFC radio reads a tag with the given id (hex) while the scan screen is in front. */
    static void readTag(ActivityController<NfcScanActivity> controller, String hexId) {
        byte[] id = new BigInteger(hexId, 16).toByteArray();
        id = Arrays.copyOfRange(id, id.length - hexId.length() / 2, id.length);
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 1);
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id));
    }

    @Test
    public void nfcSwitchedOffClosesTheScan() throws Exception {
        shadowOf(mApplication.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);

        clickAdmin(R.id.nfcButton);
        // Finishing in onCreate ends the activity before it starts.
        NfcScanActivity scan = Robolectric.buildActivity(NfcScanActivity.class,
                shadowOf(mAdmin).getNextStartedActivity()).create().get();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertEquals(mApplication.getString(R.string.nfc_disabled), lastToast());
    }

    @Test
    public void withoutNfcTheScanCloses() throws Exception {
        assertEquals(View.GONE, Robolectric.buildActivity(AdminActivity.class).setup().get()
                .findViewById(R.id.nfcButton).getVisibility());

        // As the print jobs screen starts it
        NfcScanActivity scan = Robolectric.buildActivity(NfcScanActivity.class,
                new Intent(mApplication, NfcScanActivity.class)).create().get();
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertEquals(mApplication.getString(R.string.nfc_not_supported), lastToast());
    }

    private AdminActivity clickAdmin(int buttonId) {
        mAdmin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        mAdmin.findViewById(buttonId).performClick();
        return mAdmin;
    }

    /** An NV21 frame of the given size showing the QR code of text on white, with neutral colour. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
