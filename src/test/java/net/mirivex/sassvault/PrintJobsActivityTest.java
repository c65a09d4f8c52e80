/*
 * Drives the print-job screen end to end against the local server. open signs in, builds
 * LaunchActivity, starts PrintJobsActivity from the intent it fired, and waits for the list. Tests
 * choose a printer through the scan-method screen and then the beacon, QR, NFC or device-printers
 * screen, passing each child's result back with returnResult. They then release or delete rows and
 * check what the server recorded through printJobStatus and lastRelease. Robolectric runs
 * everything on the main looper, so after clicks the tests idle it or poll with waitUntil until
 * background work shows on screen.
 */
package net.mirivex.sassvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsActivityTest extends AppTestSupport {
    /**
     * The trailing numbers are the server's job ids that printJobStatus and lastRelease are
     * queried with; of the three jobs, only the report carries a PIN, 1234.
     */
    private static final String REPORT = "Quarterly report Q1 2026.docx"; // 100001, PIN 1234
    private static final String AGENDA = "Meeting agenda.pdf";            // 100002
    private static final String PLAN = "Floor plan building B.pdf";       // 100003

    /**
     * Kept in a field so deletesSelectedJob can recreate the activity, as when the device is
     * turned.
     */
    private ActivityController<PrintJobsActivity> screen;

    /** Signs in, starts the app as the launcher does and waits for the job list. */
    private PrintJobsActivity open(String user, String password) throws Exception {
        storeSignIn(user, password);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The job screen is built from the intent LaunchActivity fired during setup, so it starts
        // with the extras the app itself sends.
        screen = Robolectric.buildActivity(PrintJobsActivity.class, shadowOf(launch).getNextStartedActivity()).setup();
        PrintJobsActivity a = screen.get();
        // Waiting for at least one row means the jobs fetched in the background have been bound to
        // the list.
        waitUntil(() -> !rows(a).isEmpty());
        return a;
    }

    private static List<View> rows(Activity a) {
        // One helper serves both the job list and the printer lists of the scan and device
        // screens; the activity's type picks the RecyclerView.
        RecyclerView rv = a.findViewById(a instanceof PrintJobsActivity ? R.id.rv_print_jobs : R.id.rv_printers);
        // Robolectric does not lay views out here by itself, so a fixed 720x1280 measure and
        // layout is needed before getChildCount reports the bound rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1280);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    private static List<String> names(Activity a) {
        List<String> names = new ArrayList<>();
        for (View row : rows(a)) names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        return names;
    }

    /**
     * Throwing instead of returning null makes a missing row fail with its name in the message.
     */
    private static View row(Activity a, String name) {
        for (View row : rows(a)) {
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the printer row and picks a scan method; returns the scan screen's intent. */
    private Intent scanWith(PrintJobsActivity a, int methodButton) throws Exception {
        // The method screen finishes with a result once a button is tapped; returnResult passes
        // that result back, and the job screen then starts the matching scan screen, whose intent
        // is returned.
        a.findViewById(R.id.printer).performClick();
        ScanForPrinterMethodActivity method = startNext(a, ScanForPrinterMethodActivity.class);
        method.findViewById(methodButton).performClick();
        returnResult(a, method);
        return shadowOf(a).getNextStartedActivity();
    }

    private void chooseLobbyPrinter(PrintJobsActivity a) throws Exception {
        Intent scan = scanWith(a, R.id.beaconButton);
        assertEquals(BeaconPrintersScanActivity.class.getName(), scan.getComponent().getClassName());
        // The beacon screen is never run here; its answer is given directly as RESULT_OK with the
        // lobby printer id, and the wait covers the printer lookup that follows.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(BeaconPrintersScanActivity.EXTRA_PRINTER_ID, "prn-lobby-01"));
        waitUntil(() -> text(a, R.id.printer_name).equals("Lobby MFP"));
    }

    /**
     * Items are matched by a predicate because the spinners hold PrintProfile and Bin objects
     * rather than strings.
     */
    private static void select(Spinner spinner, Predicate<Object> item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.test(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no such item");
    }

    private void release(PrintJobsActivity a, String... names) throws Exception {
        // Rows are clicked to select them before the release button; idling the looper lets the
        // resulting PIN dialog or toast appear.
        for (String name : names) row(a, name).performClick();
        a.findViewById(R.id.btn_release).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsWaitingJobsSortedByDate() throws Exception {
        PrintJobsActivity a = open("user@mirivex.net", "User-2026");
        assertEquals(List.of(REPORT, AGENDA, PLAN), names(a));
        assertEquals("12 page(s)", ((TextView) row(a, REPORT).findViewById(R.id.pages)).getText().toString());
        // Until a printer is chosen, the printer line shows the choose_printer prompt.
        assertEquals(a.getString(R.string.choose_printer), text(a, R.id.printer_name));
    }

    @Test
    public void releasesSelectedJobsAfterAskingForThePin() throws Exception {
        PrintJobsActivity a = open("user@mirivex.net", "User-2026");
        chooseLobbyPrinter(a);
        assertEquals("Building A, ground floor lobby", text(a, R.id.printer_location));
        release(a, REPORT, AGENDA);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText pin = dialog.findViewById(R.id.pin);
        // A wrong PIN keeps the dialog open and releases nothing, so job 100001 still has status
        // 0.
        pin.setText("9999");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(0, server.printJobStatus(100001));

        // With the right PIN both selected jobs are released in one batch, leaving only the plan;
        // the agenda has no PIN of its own.
        pin.setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> names(a).equals(List.of(PLAN)));
        assertFalse(dialog.isShowing());
        assertEquals(PrintJob.STATUS_PRINTED, server.printJobStatus(100001));
        assertEquals(PrintJob.STATUS_PRINTED, server.printJobStatus(100002));
        // The test sets none of these fields itself; the printer and render station follow from
        // choosing the lobby printer, and the profile and bin fall back to the printer's defaults.
        JSONObject sent = server.lastRelease(100002);
        assertEquals("prn-lobby-01", sent.getString("PrinterId"));
        assertEquals("rs-bldg-a", sent.getString("RenderStationId"));
        assertEquals(11, sent.getInt("PrintProfileId")); // the printer's default profile
        assertEquals(0, sent.getInt("BinId"));
        assertEquals("mirivex", sent.getString("TenantId"));
        assertEquals("2 released, 0 failed", lastToast());
    }

    @Test
    public void deletesSelectedJob() throws Exception {
        PrintJobsActivity a = open("user@mirivex.net", "User-2026");
        // The release is refused with a toast, but the agenda stays selected, so the delete button
        // acts on it without a PIN.
        release(a, AGENDA); // no printer chosen yet
        assertEquals(a.getString(R.string.error_choose_printer), lastToast());
        a.findViewById(R.id.btn_delete).performClick();
        waitUntil(() -> names(a).equals(List.of(REPORT, PLAN)));
        assertEquals(PrintJob.STATUS_DELETED, server.printJobStatus(100002));
        assertEquals("1 deleted, 0 failed", lastToast());

        // Turned while the PIN dialog is open, the dialog still checks the PIN.
        row(a, REPORT).performClick();
        // Deleting the report, which has a PIN, asks for the PIN first.
        a.findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity; the dialog is found again through the
        // fragment tagged "pin" on the new activity, so the PIN check lives in the fragment rather
        // than in the old activity.
        screen.recreate();
        AlertDialog dialog = (AlertDialog) ((PinDialogFragment) screen.get().getFragmentManager().findFragmentByTag("pin")).getDialog();
        EditText pin = dialog.findViewById(R.id.pin);
        pin.setText("9999");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong PIN shows as an error on the field while the dialog stays open.
        assertEquals("SecurePrint password is not valid", pin.getError().toString());
    }

    @Test
    public void releasesWithProfileAndBinFromPrinterProperties() throws Exception {
        PrintJobsActivity a = open("user@mirivex.net", "User-2026");
        chooseLobbyPrinter(a);
        // The menu opens properties for the chosen printer; saving finishes that screen with a
        // result, which returnResult hands back.
        shadowOf(a).clickMenuItem(R.id.action_printer_properties);
        PrinterPropertiesActivity props = startNext(a, PrinterPropertiesActivity.class);
        // Profile 12 and bin 2 replace the defaults, profile 11 and bin 0, that a plain release
        // sends.
        select(props.findViewById(R.id.activity_printer_properties_sp_profiles), o -> ((PrintProfile) o).mPrintProfileId == 12);
        select(props.findViewById(R.id.activity_printer_properties_sp_bins), o -> ((ReleasePrinter.Bin) o).mBinId == 2);
        props.findViewById(R.id.activity_printer_properties_btn_save).performClick();
        returnResult(a, props);

        release(a, AGENDA);
        waitUntil(() -> server.lastRelease(100002) != null);
        assertEquals(12, server.lastRelease(100002).getInt("PrintProfileId"));
        assertEquals(2, server.lastRelease(100002).getInt("BinId"));
    }

    @Test
    public void releasesWithPageRangeAndCopiesFromJobProperties() throws Exception {
        PrintJobsActivity a = open("user@mirivex.net", "User-2026");
        chooseLobbyPrinter(a);
        // A long click on a row opens that job's properties screen.
        row(a, PLAN).performLongClick();
        PrintJobPropertiesActivity props = startNext(a, PrintJobPropertiesActivity.class);
        assertEquals(PLAN, text(props, R.id.activity_print_job_properties_tv_document_name));
        ((CheckBox) props.findViewById(R.id.allPages)).setChecked(false);
        ((EditText) props.findViewById(R.id.pageRange)).setText("2-3");
        ((NumberPicker) props.findViewById(R.id.copies)).setValue(3);
        props.findViewById(R.id.activity_print_job_properties_btn_save).performClick();
        returnResult(a, props);

        // The plan has no PIN, so it is released at once and the test just waits for the server to
        // record it.
        release(a, PLAN);
        waitUntil(() -> server.lastRelease(100003) != null);
        JSONObject sent = server.lastRelease(100003);
        // The range "2-3" is sent as StartPage 2 and EndPage 3, and the three copies go out with
        // Collate 1 although the test never sets collation.
        assertEquals(2, sent.getInt("StartPage"));
        assertEquals(3, sent.getInt("EndPage"));
        assertEquals(3, sent.getInt("Copies"));
        assertEquals(1, sent.getInt("Collate"));
    }

    @Test
    public void qrCodeChoosesThePrinter() throws Exception {
        PrintJobsActivity a = open("user@mirivex.net", "User-2026");
        // The back camera and the decoded frames come from ScanActivitiesTest helpers, since the
        // scan screen needs a camera to open.
        ScanActivitiesTest.addBackCamera();
        QrCodeScanActivity scan = Robolectric.buildActivity(QrCodeScanActivity.class, scanWith(a, R.id.qrcodeButton)).setup().get();
        assertTrue(scan.getIntent().getBooleanExtra("AutoFocus", false));
        // A frame without a code returns nothing yet.
        ScanActivitiesTest.showFrame(scan, null);
        assertFalse(scan.isFinishing());
        // An unknown code finishes the scan with a result, and the job screen answers with
        // error_unknown_device and opens nothing else.
        ScanActivitiesTest.showFrame(scan, "NO-SUCH-CODE");
        returnResult(a, scan);
        waitUntil(() -> a.getString(R.string.error_unknown_device).equals(lastToast()));
        assertNull(shadowOf(a).getNextStartedActivity());

        scan = Robolectric.buildActivity(QrCodeScanActivity.class, scanWith(a, R.id.qrcodeButton)).setup().get();
        ScanActivitiesTest.showFrame(scan, "MIRIVEX-QR-0001");
        returnResult(a, scan);
        // peekNextStartedActivity leaves the intent in place so that startNext can take it
        // afterwards.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        DevicePrintersActivity printers = startNext(a, DevicePrintersActivity.class);
        // The code stands by two printers: the user picks one.
        waitUntil(() -> rows(printers).size() == 2);
        row(printers, "Finance Laser").performClick();
        returnResult(a, printers);
        waitUntil(() -> text(a, R.id.printer_name).equals("Finance Laser"));
    }

    @Test
    public void nfcTagChoosesThePrinter() throws Exception {
        PrintJobsActivity a = open("user@mirivex.net", "User-2026");
        ScanActivitiesTest.enableNfc();
        ActivityController<NfcScanActivity> scan = Robolectric.buildActivity(NfcScanActivity.class, scanWith(a, R.id.nfcButton)).setup();
        // While the scan screen is resumed, it is the activity registered with the NFC adapter, so
        // tags reach it.
        assertSame(scan.get(), shadowOf(NfcAdapter.getDefaultAdapter(a)).getEnabledActivity());
        ScanActivitiesTest.readTag(scan, "04A1B2C3D4E5F6");
        returnResult(a, scan.get());

        // The tag stands by one printer, which is chosen without asking, also when the user
        // leaves while it is fetched and comes back.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The screen is built step by step instead of through setup, so the test can act between
        // resume and the finished fetch.
        ActivityController<DevicePrintersActivity> printers =
                Robolectric.buildActivity(DevicePrintersActivity.class, shadowOf(a).getNextStartedActivity()).create().start().resume();
        while (printers.get().mGetPrintersTask == null) shadowOf(Looper.getMainLooper()).runOneTask();
        // Leaving and returning mid-fetch must not lose the answer: the screen still finishes on
        // its own and returns its single printer.
        printers.pause().stop().start().resume();
        waitUntil(printers.get()::isFinishing);
        returnResult(a, printers.get());
        waitUntil(() -> text(a, R.id.printer_name).equals("Finance Laser"));

        // A device the screen cannot read closes it.
        assertTrue(Robolectric.buildActivity(DevicePrintersActivity.class,
                new Intent().putExtra(DevicePrintersActivity.EXTRA_DEVICE, "{}")).setup().get().isFinishing());
    }

    @Test
    public void beaconChoosesThePrinter() throws Exception {
        PrintJobsActivity a = open("user@mirivex.net", "User-2026");
        BluetoothAdapter adapter = AdminTest.enableBluetooth();
        ActivityController<BeaconPrintersScanActivity> controller =
                Robolectric.buildActivity(BeaconPrintersScanActivity.class, scanWith(a, R.id.beaconButton)).setup();
        BeaconPrintersScanActivity scan = controller.get();

        // An unregistered beacon is heard first; the registered one waits for its lookup, which
        // the user interrupts by leaving the screen and coming back.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The unregistered beacon is heard before the registered one, so an unknown beacon must
        // not keep the next one from being looked up.
        callback.onScanResult(1, AdminTest.advertisement(adapter, "F0:00:00:00:00:08", 8));
        callback.onScanResult(1, AdminTest.advertisement(adapter, "F0:00:00:00:00:07", 7));
        // Running just two queued tasks, instead of idling, leaves the lookups unfinished when the
        // screen is left and resumed below.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.pause().stop().start().resume();
        // Only the registered beacon's printer ends up as a row.
        waitUntil(() -> rows(scan).size() == 1);
        row(scan, "Engineering Colour").performClick();
        returnResult(a, scan);
        waitUntil(() -> text(a, R.id.printer_name).equals("Engineering Colour"));
    }
}
