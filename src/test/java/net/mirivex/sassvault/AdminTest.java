/*
 * Runs the administration screens end to end under Robolectric, against the inherited fake server.
 * Each test signs in through LaunchActivity and follows the chain of started activities with
 * startNext, openPrinters and returnResult. Scanned QR codes, NFC tags and beacon advertisements
 * are fed in through the scan screens, and the result is checked both on screen and through
 * server.device and server.devicePrinterIds. Work that finishes later is awaited with waitUntil
 * rather than by running a fixed number of looper tasks.
 */
package net.mirivex.sassvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdminTest extends AppTestSupport {
    private static final String BEACON_UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    /**
     * An unknown code asks for a description and opens with no printers. A code the server already
     * knows skips the dialog and opens with its stored description and two printers.
     */
    @Test
    public void registersQrCode() throws Exception {
        AdminActivity admin = openAdmin();
        scan(admin, R.id.qrcodeButton, "MIRIVEX-QR-0099");
        answerDialog("Canteen QR code");
        AdminDevicePrintersActivity printers = openPrinters(admin);
        JSONObject device = server.device(Device.TYPE_QR_CODE, "MIRIVEX-QR-0099");
        assertEquals("Canteen QR code", device.getString("Description"));
        // The printers screen receives the device as a JSON string extra, and its id must be the
        // one the server assigned.
        assertEquals(device.getInt("ProximityDeviceId"),
                new JSONObject(printers.getIntent().getStringExtra("Device")).getInt("ProximityDeviceId"));
        assertEquals("Canteen QR code", text(printers, R.id.description));
        assertEquals(0, list(printers, R.id.rv_printers).getAdapter().getItemCount());

        scan(admin, R.id.qrcodeButton, "MIRIVEX-QR-0001");
        printers = openPrinters(admin);
        assertEquals("Lobby QR code", text(printers, R.id.description));
        assertEquals(2, list(printers, R.id.rv_printers).getAdapter().getItemCount());
    }

    @Test
    public void registersNfcTag() throws Exception {
        AdminActivity admin = openAdmin();
        scan(admin, R.id.nfcButton, "04FFEE");
        answerDialog("Meeting room tag");
        AdminDevicePrintersActivity printers = openPrinters(admin);
        assertEquals("Meeting room tag", server.device(Device.TYPE_NFC_TAG, "04FFEE").getString("Description"));
        assertEquals("NFC", text(printers, R.id.device_type));
    }

    @Test
    public void registersBeacons() throws Exception {
        AdminActivity admin = openAdmin();
        BluetoothAdapter adapter = enableBluetooth();
        admin.findViewById(R.id.beaconButton).performClick();
        ActivityController<AdminBeaconScanActivity> controller =
                Robolectric.buildActivity(AdminBeaconScanActivity.class, shadowOf(admin).getNextStartedActivity()).setup();
        AdminBeaconScanActivity beacons = controller.get();

        // The user leaves the screen during the lookups and comes back: they go on.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // Two advertisements from different addresses, with minors 7 and 8, give two rows.
        callback.onScanResult(1, advertisement(adapter, "F0:00:00:00:00:07", 7));
        callback.onScanResult(1, advertisement(adapter, "F0:00:00:00:00:08", 8));
        // Each runOneTask runs exactly one queued main-thread task, so the pause below lands while
        // work is still pending instead of after all of it.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop().start().resume();
        RecyclerView list = list(beacons, R.id.rv_beacons);
        // Waits until the row shows the server's description and the activity's mGetDeviceTask
        // field is null again.
        waitUntil(() -> rowWith(list, "Engineering iBeacon") != null && beacons.mGetDeviceTask == null);

        // A row shown again for the unregistered beacon drops the registered one's description.
        BeaconDevicesAdapter beaconsAdapter = (BeaconDevicesAdapter) list.getAdapter();
        // Creating and binding a holder directly lets one holder be reused for a second row, the
        // way recycling would reuse it.
        BeaconDevicesAdapter.BeaconDeviceHolder holder = beaconsAdapter.createViewHolder(list, 0);
        beaconsAdapter.bindViewHolder(holder, 0);
        beaconsAdapter.bindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.description).getVisibility());

        // Minor 7 is registered, so the tap opens its printers without a dialog.
        rowWith(list, "Minor: 7").performClick();
        AdminDevicePrintersActivity printers = startNext(beacons, AdminDevicePrintersActivity.class);
        // The text is passed as the failure message, so a mismatch prints what the screen actually
        // showed.
        assertTrue(text(printers, R.id.beacon), text(printers, R.id.beacon).contains("UUID: " + BEACON_UUID));
        assertTrue(text(printers, R.id.beacon).contains("Major: 100, Minor: 7"));
        assertEquals("Engineering iBeacon", text(printers, R.id.description));
        waitUntil(() -> list(printers, R.id.rv_printers).getAdapter().getItemCount() == 1);
        // Back from the printers screen, the same beacon opens them again.
        controller.pause().stop().start().resume();
        rowWith(list, "Minor: 7").performClick();
        startNext(beacons, AdminDevicePrintersActivity.class);

        rowWith(list, "Minor: 8").performClick();
        answerDialog("Stairwell beacon");
        openPrinters(beacons);
        // The beacon's key is the UUID followed by major 100 and minor 8, each zero-padded to five
        // digits.
        assertEquals("Stairwell beacon", server.device(Device.TYPE_BEACON, BEACON_UUID + "0010000008").getString("Description"));
    }

    @Test
    public void mapsPrintersAndEditsDevice() throws Exception {
        AdminActivity admin = openAdmin();
        scan(admin, R.id.nfcButton, "04A1B2C3D4E5F6");
        AdminDevicePrintersActivity printers = openPrinters(admin);
        RecyclerView mapped = list(printers, R.id.rv_printers);
        // The tag starts out with one mapped printer.
        assertEquals(1, mapped.getAdapter().getItemCount());

        shadowOf(printers).clickMenuItem(R.id.action_add);
        Intent intent = shadowOf(printers).getNextStartedActivityForResult().intent;
        AvailablePrintersActivity available = Robolectric.buildActivity(AvailablePrintersActivity.class, intent).setup().get();
        RecyclerView offered = list(available, R.id.rv_printers);
        waitUntil(() -> offered.getAdapter().getItemCount() == 3);
        Toolbar toolbar = available.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("lo", false);
        assertEquals(2, offered.getAdapter().getItemCount());
        shadowOf(available).clickMenuItem(R.id.action_select_all);
        available.findViewById(R.id.fab).performClick();
        waitUntil(available::isFinishing);
        returnResult(printers, available);
        waitUntil(() -> mapped.getAdapter().getItemCount() == 3);
        // Together with the printer already mapped, the device ends up with three, stored in the
        // order shown.
        assertEquals(Arrays.asList("prn-finance-02", "prn-lobby-01", "prn-eng-03"), server.devicePrinterIds(2));

        Menu menu = shadowOf(printers).getOptionsMenu();
        // Remove stays disabled until a row is selected.
        assertFalse(menu.findItem(R.id.action_remove).isEnabled());
        rowWith(mapped, "Finance Laser").performClick();
        waitUntil(() -> menu.findItem(R.id.action_remove).isEnabled());
        shadowOf(printers).clickMenuItem(R.id.action_remove);
        waitUntil(() -> mapped.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("prn-lobby-01", "prn-eng-03"), server.devicePrinterIds(2));

        shadowOf(printers).clickMenuItem(R.id.action_edit_description);
        answerDialog("Finance NFC tag, door 2");
        waitUntil(() -> text(printers, R.id.description).equals("Finance NFC tag, door 2"));
        assertEquals("Finance NFC tag, door 2", server.device(Device.TYPE_NFC_TAG, "04A1B2C3D4E5F6").getString("Description"));

        shadowOf(printers).clickMenuItem(R.id.action_delete_device);
        // The delete confirmation has no description field, so null skips the typing step.
        answerDialog(null);
        waitUntil(printers::isFinishing);
        assertNull(server.device(Device.TYPE_NFC_TAG, "04A1B2C3D4E5F6"));
        // Deleting the device also clears its printer mappings on the server.
        assertTrue(server.devicePrinterIds(2).isEmpty());
    }

    @Test
    public void userCannotRegisterOrEdit() throws Exception {
        // Other users have no administration entry; given the screen, they meet the server's refusal.
        assertFalse(adminEntry(openPrintJobs("user@mirivex.net", "User-2026")).isVisible());
        // Started directly because this user's menu has no administration entry.
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class).setup().get();
        scan(admin, R.id.qrcodeButton, "MIRIVEX-QR-0099");
        answerDialog("Canteen QR code");
        waitUntil(() -> "Could not add the device (Forbidden)".equals(lastToast()));
        assertNull(server.device(Device.TYPE_QR_CODE, "MIRIVEX-QR-0099"));
        // After the refusal, no printers screen is started.
        assertNull(shadowOf(admin).getNextStartedActivity());

        // A registered code opens read-only, and the server refuses an edit.
        scan(admin, R.id.qrcodeButton, "MIRIVEX-QR-0001");
        AdminDevicePrintersActivity printers = openPrinters(admin);
        // A tap selects nothing, so the screen is read-only for this user.
        rowWith(list(printers, R.id.rv_printers), "Lobby MFP").performClick();
        assertEquals(0, ((SelectablePrintersAdapter) list(printers, R.id.rv_printers).getAdapter()).getSelectedItemCount());
        shadowOf(printers).clickMenuItem(R.id.action_edit_description);
        answerDialog("Mine");
        waitUntil(() -> "Could not save the device (Forbidden)".equals(lastToast()));
        assertEquals("Lobby QR code", text(printers, R.id.description));
        assertEquals("Lobby QR code", server.device(Device.TYPE_QR_CODE, "MIRIVEX-QR-0001").getString("Description"));

        // Nor does it offer printers to add; a search then finds none.
        AvailablePrintersActivity available = Robolectric.buildActivity(AvailablePrintersActivity.class, new Intent()
                .putExtra(AvailablePrintersActivity.Device, printers.getIntent().getStringExtra("Device"))
                .putExtra(AvailablePrintersActivity.PrinterIds, "[]")).setup().get();
        waitUntil(() -> "Could not get the printers (Forbidden)".equals(lastToast()));
        Toolbar toolbar = available.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("lo", false);
        // When loading has failed, the search has nothing to filter, so the list stays empty.
        assertEquals(0, list(available, R.id.rv_printers).getAdapter().getItemCount());
    }

    /** Signs in and starts the app, which lands on the print jobs screen. */
    private PrintJobsActivity openPrintJobs(String user, String password) throws Exception {
        // Also provides a back camera and NFC, so the scan screens can start.
        storeSignIn(user, password);
        ScanActivitiesTest.addBackCamera();
        ScanActivitiesTest.enableNfc();
        return startNext(Robolectric.buildActivity(LaunchActivity.class).setup().get(), PrintJobsActivity.class);
    }

    private static MenuItem adminEntry(PrintJobsActivity printJobs) {
        // The menu belongs to the toolbar that AppCompat uses as the action bar.
        return ((Toolbar) printJobs.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_admin);
    }

    /** The administrator opens the administration screen from the print jobs screen's menu. */
    private AdminActivity openAdmin() throws Exception {
        PrintJobsActivity printJobs = openPrintJobs("admin@mirivex.net", "Admin-2026");
        assertTrue(adminEntry(printJobs).isVisible());
        shadowOf(printJobs).clickMenuItem(R.id.action_admin);
        return startNext(printJobs, AdminActivity.class);
    }

    /** Taps the scan button and lets the scan screen read the QR code or NFC tag. */
    private static void scan(AdminActivity admin, int button, String value) throws Exception {
        admin.findViewById(button).performClick();
        Intent scanIntent = shadowOf(admin).getNextStartedActivity();
        // The QR path feeds a camera frame, while the NFC path needs the whole controller so
        // readTag can deliver the tag. Both then hand the scan result back to the admin screen.
        if (button == R.id.qrcodeButton) {
            QrCodeScanActivity qrCode = Robolectric.buildActivity(QrCodeScanActivity.class, scanIntent).setup().get();
            ScanActivitiesTest.showFrame(qrCode, value);
            returnResult(admin, qrCode);
        } else {
            ActivityController<NfcScanActivity> nfc = Robolectric.buildActivity(NfcScanActivity.class, scanIntent).setup();
            ScanActivitiesTest.readTag(nfc, value);
            returnResult(admin, nfc.get());
        }
    }

    /** Waits for the yes/no or device dialog, types the description if one is given, and confirms. */
    private static void answerDialog(String description) throws InterruptedException {
        // The isShowing check skips a latest dialog that was already answered, and waits for the
        // new one to appear after the asynchronous call.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (description != null) {
            ((EditText) dialog.findViewById(R.id.description)).setText(description);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the device printers screen the given one opens, and for its printers to load. */
    private static AdminDevicePrintersActivity openPrinters(Activity from) throws Exception {
        // peekNextStartedActivity leaves the intent in place for startNext to take.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        AdminDevicePrintersActivity printers = startNext(from, AdminDevicePrintersActivity.class);
        // The printer list is null until loading finishes.
        waitUntil(() -> ((SelectablePrintersAdapter) list(printers, R.id.rv_printers).getAdapter()).getPrinters() != null);
        return printers;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The list, laid out so that its rows exist. */
    private static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // A RecyclerView creates child rows only when it is laid out, so each call measures it
        // exactly at 480 by 800 and lays it out again to match the current adapter contents.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The list row showing the given text, or null. */
    private static View rowWith(RecyclerView list, String text) {
        // Lays the list out again first, so rows bound after a data change can be found.
        list = list((Activity) list.getContext(), list.getId());
        ArrayList<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // findViewsWithText matches a case-insensitive substring, so "Minor: 7" finds a row
            // whose text contains it. Only rows within the 800-pixel layout are searched, and the
            // first match in child order wins.
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        return null;
    }

    /** Plays the phone's Bluetooth LE radio, switched on, with the location permission granted. */
    static BluetoothAdapter enableBluetooth() {
        Application application = RuntimeEnvironment.getApplication();
        // The beacon scan screen needs the coarse location permission, both Bluetooth features and
        // an enabled adapter before it starts scanning.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** An iBeacon advertisement of the seeded beacon's UUID and major with the given minor. */
    static ScanResult advertisement(BluetoothAdapter adapter, String address, int minor) {
        UUID uuid = UUID.fromString(BEACON_UUID);
        // 3 + 6 header bytes, a 16-byte UUID, a two-byte major, a two-byte minor and one final
        // byte add up to exactly 30, the size of the buffer.
        ByteBuffer raw = ByteBuffer.allocate(3 + 27)
                .put(new byte[] {2, 0x01, 0x06})
                .put(new byte[] {0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15})
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                .putShort((short) 100).putShort((short) minor).put((byte) -59);
        // The arguments after the scan record are an RSSI of -60 and a timestamp of 0.
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(raw.array()), -60, 0);
    }
}
