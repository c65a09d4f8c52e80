/*
 * Scans for Bluetooth LE beacons, asks the cloud client which printers belong to each beacon, and
 * lists those printers so the user can pick one; the chosen printer id becomes the activity
 * result. Scan callbacks parse the advertisement bytes into a BeaconDevice and post it to a
 * main-looper handler. handleAddBeaconDevice then keeps each address once and either starts a
 * GetDevicePrintersTask or queues the beacon. Only one lookup runs at a time: a non-null
 * mGetDevicePrintersTask marks one in flight, and each finished lookup starts the next queued
 * beacon. Scanning follows onResume and onPause once the permission and Bluetooth checks begun in
 * onCreate have set up the scanner.
 */
package net.mirivex.sassvault;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.android.supportv7.widget.decorator.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the pre-API-21 scan callback through onLeScan, and as the list's click listener through
 * onDevicePrinterClicked.
 */
public class BeaconPrintersScanActivity extends AppCompatActivity
        implements BluetoothAdapter.LeScanCallback, DevicePrintersAdapter.DevicePrinterItemListener
{
    private static final boolean LOCAL_LOGD = false;
    private static final String LOG_TAG = "BeaconPrintersScan";

    /**
     * Extra key under which onDevicePrinterClicked returns the chosen printer id along with
     * RESULT_OK.
     */
    public static final String EXTRA_PRINTER_ID = "PrinterId";

    /**
     * Request code for the system enable-Bluetooth dialog, matched in onActivityResult.
     */
    private final static int RC_ENABLE_BLUETOOTH = 8001;
    /**
     * Request code for the coarse location permission, which requestBluetoothPermissions asks for
     * on API 23 and up before any Bluetooth setup.
     */
    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    private SharedPreferences mPreferences;
    private Resources mResources;
    /**
     * Bound to the main looper, so beacons found on scan callback threads are handled on the main
     * thread, where the maps, the queue and the task field are used.
     */
    ThisHandler mHandler;

    /**
     * Non-null while a lookup is in flight, or after onStop cancels it; a cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so the field keeps the cancelled task for onStart to
     * rerun.
     */
    GetDevicePrintersTask mGetDevicePrintersTask;
    /**
     * FIFO queue of new beacons that arrived while a lookup was running; the head is taken with
     * remove(0) when the current lookup ends.
     */
    private ArrayList<BeaconDevice> mBeaconDevicePendingUpdates = new ArrayList<>();
    /**
     * Every address handed to handleAddBeaconDevice, each holding the first record seen, so later
     * sightings of the same beacon, even with a new distance, are ignored; created lazily.
     */
    HashMap<String, BeaconDevice> mBeaconDevices;
    /**
     * Printers from all beacons keyed by printer id; null until the first successful lookup, which
     * also shows the one-time selection toast.
     */
    private HashMap<String, DevicePrintersAdapter.DevicePrinter> mDevicePrinters;
    private DevicePrintersAdapter mDevicePrintersAdapter;

    private BluetoothAdapter mBluetoothAdapter; // both SDK < 21 & >= 21
    private BluetoothLeScanner mBluetoothLeScanner; // SDK >= 21
    ScanCallback mScanCallback; // SDK >= 21
    ArrayList<ScanFilter> mScanFilters; // SDK >= 21
    ScanSettings mScanSettings; // SDK >= 21

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beacon_printers_scan);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mResources = getResources();
        // Must exist before initBluetooth can lead to scanning, since both scan callbacks post to
        // it.
        mHandler = new ThisHandler(getMainLooper());

        initRecyclerView();

        setProgressBarIndeterminateVisibility(true);

        // When the permission still has to be asked for, Bluetooth setup waits for
        // onRequestPermissionsResult instead.
        if (requestBluetoothPermissions())
            initBluetooth();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // A lookup cancelled in onStop is made again for the same beacon.
        if (mGetDevicePrintersTask != null && mGetDevicePrintersTask.isCancelled())
        {
            mGetDevicePrintersTask = new GetDevicePrintersTask(mGetDevicePrintersTask.mBeaconDevice);
            mGetDevicePrintersTask.execute();
        }
    }

    @Override
    protected void onResume()
    {
        // Does nothing until initBluetoothScanner (API 21+) or initBluetooth (older releases) has
        // set the scanner or the adapter.
        startBluetoothScan();

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        stopBluetoothScan();

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Drops beacons still queued in the handler and cancels the lookup in flight, which
        // onStart makes again. Entries already in mBeaconDevicePendingUpdates are kept.
        if (mHandler != null)
        {
            mHandler.removeMessages(ThisHandler.MSG_HANDLE_ADD_BEACON_DEVICE);
        }

        if (mGetDevicePrintersTask != null)
        {
            mGetDevicePrintersTask.cancel(true);
        }

        super.onStop();
    }

    /**
     * Returns true when setup may go ahead now, which is below API 23 or when coarse location is
     * already granted; otherwise it starts the system request and returns false.
     */
    private boolean requestBluetoothPermissions()
    {
        boolean hasPerm = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                hasPerm = false;
            }
        }

        return hasPerm;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // A denial leaves Bluetooth uninitialised, so startBluetoothScan finds no scanner and no
        // scan starts.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION)
        {
            // the result arrays are empty when the request was interrupted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                initBluetooth();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The action-bar Up button acts like Back, cancelling any lookup and finishing; other
        // items go to the superclass.
        if (id == android.R.id.home)
            onBackPressed();
        else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onBackPressed()
    {
        // After cancel, onPostExecute is not run for this task, so no lookup result reaches the
        // finishing activity.
        if (mGetDevicePrintersTask != null)
            mGetDevicePrintersTask.cancel(true);

        finish();
    }

    @Override
    public void onDevicePrinterClicked(PrinterInfo printer)
    {
        Intent data = new Intent();
        data.putExtra(EXTRA_PRINTER_ID, printer.getPrinterId());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the enable-Bluetooth request is handled here: accepting builds the scanner and
        // declining closes the activity.
        if (RC_ENABLE_BLUETOOTH == requestCode)
        {
            if (RESULT_OK == resultCode)
            {
                initBluetoothScanner();
            }
            else
            {
                finish();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void initRecyclerView()
    {
        RecyclerView recyclerView = findViewById(R.id.rv_printers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        RecyclerView.ItemDecoration itemDecoration =
                new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);

        // The activity is passed as the adapter's listener, so a tapped row reaches
        // onDevicePrinterClicked.
        mDevicePrintersAdapter = new DevicePrintersAdapter(this);
        recyclerView.setAdapter(mDevicePrintersAdapter);
    }

    private void initBluetooth()
    {
        // Without Bluetooth or BLE hardware nothing here can work, so the activity shows a toast
        // and closes.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH))
        {
            Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // BluetoothManager exists from API 18 on; older releases fall back to the default adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        else
        {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // A missing or disabled adapter brings up the system enable dialog, and the scanner is
        // built only once onActivityResult sees RESULT_OK.
        if ((mBluetoothAdapter == null) || (!mBluetoothAdapter.isEnabled()))
        {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, RC_ENABLE_BLUETOOTH);
        }
        else
        {
            initBluetoothScanner();
        }
    }

    private void initBluetoothScanner()
    {
        // Below API 21 nothing is built here; scanning then uses startLeScan with this activity as
        // the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            initScanFilters();
            initScanSettings();
            initScanCallback();
        }
    }

    private void startBluetoothScan() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (mBluetoothLeScanner != null)
                mBluetoothLeScanner.startScan(mScanFilters, mScanSettings, mScanCallback);
        }
        else
        {
            if (mBluetoothAdapter != null)
                mBluetoothAdapter.startLeScan(this);
        }
    }

    private void stopBluetoothScan()
    {

        // Must use the same callback object as startBluetoothScan, because stopScan and stopLeScan
        // identify the scan by its callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (mBluetoothLeScanner != null)
                mBluetoothLeScanner.stopScan(mScanCallback);
        }
        else
        {
            if (mBluetoothAdapter != null)
                mBluetoothAdapter.stopLeScan(this);
        }
    }

    /*
    BluetoothAdapter.LeScanCallback, used below SDK 21
     */
    @Override
    public void
    onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        Log.d(LOG_TAG, "onLeScan(): thread ID=" + Thread.currentThread().getId() + ", device=" + device.getName());

        int startByte = 2;
        boolean patternFound = false;

        // The bytes 0x02 0x15 are searched for at offsets 4 through 7 (startByte 2 to 5, plus 2),
        // and the matching startByte anchors every later field; for startByte 5 the UUID is bytes
        // 9-24, major 25-26, minor 27-28 and the power byte 29.
        for (startByte = 2; startByte <= 5; startByte++)
        {
            if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    ((int) scanRecord[startByte + 3] & 0xff) == 0x15)
            { //Identifies correct data length
                patternFound = true;
                break;
            }
        }

        if (patternFound)
        {
            //Convert to hex String
            byte[] uuidBytes = new byte[16];
            System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);
            String hexString = bytesToHex(uuidBytes);

            //Here is your UUID
            String uuid =  hexString.substring(0,8) + "-" +
                    hexString.substring(8,12) + "-" +
                    hexString.substring(12,16) + "-" +
                    hexString.substring(16,20) + "-" +
                    hexString.substring(20,32);

            //Here is your Major value
            int major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);

            //Here is your Minor value
            int minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);

            // Major and minor were read as big-endian two-byte values, so bytes 0x01 0x02 give
            // 1*256+2 = 258; the UUID is lowercased because bytesToHex emits uppercase digits.
            BeaconDevice beaconDevice = new BeaconDevice(device.getAddress(), device.getName(),
                    uuid.toLowerCase(), major, minor);
            // The power byte at startByte+24 is passed without & 0xff, so a signed value such as
            // -59 stays negative, like the RSSI it is divided into.
            beaconDevice.setDistance(calculateDistance(scanRecord[startByte + 24], rssi));

            // The handler moves the beacon onto the main thread; from there handleAddBeaconDevice
            // decides whether to look it up.
            Message message = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_ADD_BEACON_DEVICE, beaconDevice);
            mHandler.sendMessage(message);
        }
    }

    /**
     * Builds the API 21+ callback, stores it in mScanCallback and returns it; that stored object
     * is what startScan and stopScan receive.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback initScanCallback()
    {
        mScanCallback = new ScanCallback()
        {
            @Override
            public void
            onScanResult(int callbackType, ScanResult result)
            {
                ScanRecord scanRecord = result.getScanRecord();
                // Only manufacturer data under id 0x4C is examined, and advertisers without it
                // return here.
                byte[] manuData = scanRecord.getManufacturerSpecificData(0x4C);
                if (null == manuData) return;

                // The payload starts with the two prefix bytes, so every offset is fixed: UUID
                // bytes 2-17, major 18-19, minor 20-21 and the power byte 22.
                if (0x02 == manuData[0] && 0x15 == manuData[1])
                {
                    int rssi = result.getRssi();

                    //Convert to hex String
                    byte[] uuidBytes = new byte[16];
                    System.arraycopy(manuData, 2, uuidBytes, 0, 16);
                    String hexString = bytesToHex(uuidBytes);

                    //Here is your UUID
                    String uuid =  hexString.substring(0,8) + "-" +
                            hexString.substring(8,12) + "-" +
                            hexString.substring(12,16) + "-" +
                            hexString.substring(16,20) + "-" +
                            hexString.substring(20,32);

                    //Here is your Major value
                    int major = (manuData[18] & 0xff) * 0x100 + (manuData[19] & 0xff);

                    //Here is your Minor value
                    int minor = (manuData[20] & 0xff) * 0x100 + (manuData[21] & 0xff);

                    // The name comes from the advertisement record, whereas onLeScan takes it from
                    // the BluetoothDevice.
                    BeaconDevice beaconDevice = new BeaconDevice(result.getDevice().getAddress(),
                            scanRecord.getDeviceName(), uuid.toLowerCase(), major, minor);
                    beaconDevice.setDistance(calculateDistance(manuData[22], rssi));

                    Message message = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_ADD_BEACON_DEVICE, beaconDevice);
                    mHandler.sendMessage(message);
                }
            }

            @Override
            public void
            onBatchScanResults(List<ScanResult> results)
            { }

            @Override
            public void
            onScanFailed(int errorCode)
            {
                Log.e(LOG_TAG, "Scan failed. Error ode: " + errorCode);
            }
        };

        return mScanCallback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanFilters()
    {
        ScanFilter.Builder builder = new ScanFilter.Builder();

        // do not add filters to see all beacon types
        mScanFilters = new ArrayList<>();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanSettings()
    {
        // use low latency mode even though higher power consumption
        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        mScanSettings = builder.build();
    }

    /**
     * Uppercase hex digits indexed by nibble value, 0 to 15.
     */
    static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private static String
    bytesToHex(byte[] bytes)
    {
        // Two characters per byte, so empty input gives an empty string.
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            // The & 0xFF turns a negative byte such as -91 into 165, which splits into nibbles 10
            // and 5 and gives the characters A5.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /*
    Distance in meters = (0.89976)*pow(ratio,7.7095) + 0.111;
     */
    public double
    calculateDistance(int RSSI1m, double RSSI)
    {

        // An RSSI of exactly 0 yields -1.0. The ratio is RSSI over the one-meter value, both
        // usually negative. For example, -50 against -59 gives 0.847, and 0.847^10 is about 0.19
        // m, while -70 against -59 gives 1.186 and about 3.47 m.
        if (RSSI == 0)
            return -1.0;

        double ratio = (RSSI * 1.0) / RSSI1m;
        double accuracy;

        // At a ratio of exactly 1.0 the second branch applies and gives 0.89976 + 0.111, about
        // 1.01 m.
        if (ratio < 1.0)
            accuracy = Math.pow(ratio, 10);
        else
        {
            accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
        }

        return accuracy;
    }

    void
    mockupScan()
    {
    }

    /**
     * Merges one beacon's printers into mDevicePrinters, refreshes the list and starts the next
     * queued lookup. Entries are keyed by printer id, so a printer reached through two beacons
     * keeps the distance from whichever lookup finished last. A null list ends the activity with
     * RESULT_CANCELED.
     */
    private void
    onDevicePrintersGot(BeaconDevice beaconDevice, ArrayList<PrinterInfo> printers)
    {
        if (printers != null)
        {
            if (mDevicePrinters == null)
            {
                mDevicePrinters = new HashMap<>();
                Toast.makeText(this, mResources.getString(R.string.beacons_select_printer_message), Toast.LENGTH_LONG).show();
            }

            for (PrinterInfo printer : printers)
            {
                mDevicePrinters.put(printer.getPrinterId(),
                        new DevicePrintersAdapter.DevicePrinter(beaconDevice.getDistance(), printer));
            }

            // The adapter gets a fresh copy of every printer found so far, ordered by
            // DevicePrinter's own comparison.
            ArrayList<DevicePrintersAdapter.DevicePrinter> devicePrinters = new ArrayList<>(mDevicePrinters.values());
            Collections.sort(devicePrinters);
            mDevicePrintersAdapter.setPrinters(devicePrinters);

            if (!mBeaconDevicePendingUpdates.isEmpty())
            {
                BeaconDevice nextBeaconDevice = mBeaconDevicePendingUpdates.remove(0);
                mGetDevicePrintersTask = new GetDevicePrintersTask(nextBeaconDevice);
                mGetDevicePrintersTask.execute();
            }
        }
        else
        {
            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }

    /**
     * Reached only through ThisHandler, on the main thread. Each address is looked up once per
     * activity instance. While a lookup runs, new beacons wait in arrival order until it
     * ends.
     */
    private void
    handleAddBeaconDevice(BeaconDevice beaconDevice)
    {
        if (mBeaconDevices == null)
        {
            mBeaconDevices = new HashMap<>();
        }

        if (!mBeaconDevices.containsKey(beaconDevice.getAddress()))
        {
            mBeaconDevices.put(beaconDevice.getAddress(), beaconDevice);

            // A null task field means no lookup is in flight, because onPostExecute clears it
            // before any next lookup starts.
            if (mGetDevicePrintersTask == null)
            {
                mGetDevicePrintersTask = new GetDevicePrintersTask(beaconDevice);
                mGetDevicePrintersTask.execute();
            }
            else
            {
                mBeaconDevicePendingUpdates.add(beaconDevice);
            }
        }
    }



    /**
     * Runs two server calls off the main thread: it resolves the beacon to a Device and then
     * fetches that device's printers. The result is true only when the task was not cancelled and
     * a printer list came back.
     */
    private class GetDevicePrintersTask extends AsyncTask<Void, Void, Boolean>
    {
        BeaconDevice mBeaconDevice; // input
        ArrayList<PrinterInfo> mPrinters; // output
        /**
         * The server's record for the beacon, null when none was found.
         */
        Device mDevice;
        private String mLastError; // output


        GetDevicePrintersTask(BeaconDevice beaconDevice)
        {
            mBeaconDevice = beaconDevice;
        }

        @Override
        protected void
        onPreExecute()
        {
        }

        @Override
        protected Boolean
        doInBackground(Void... params)
        {
            InfinityCloudClient serverProxy = new InfinityCloudClient();
            // A null Device skips the printer call and leaves mPrinters null, so the task fails
            // with no mLastError and shows no toast.
            mDevice = serverProxy.getDevice(Device.TYPE_BEACON, mBeaconDevice.getData());

            if (mDevice != null)
            {
                mPrinters = serverProxy.getDevicePrinters(mDevice.getProximityDeviceId());
                // The error text is kept only when the client reports a failure; a null list
                // without one fails silently.
                if (mPrinters == null && serverProxy.isFailed())
                    mLastError = serverProxy.getLastError();
            }

            return !(isCancelled() || mPrinters == null);
        }

        @Override
        protected void
        onPostExecute(Boolean aBoolean)
        {
            Log.d(LOG_TAG, "GetBeaconPrintersTask.onPostExecute(): cancelled=" + isCancelled());

            // Cleared before anything else, so a beacon arriving after this point starts its own
            // lookup instead of being queued.
            mGetDevicePrintersTask = null;

            if (aBoolean)
            {
                onDevicePrintersGot(mBeaconDevice, mPrinters);
            }
            else
            {
                if (!isCancelled())
                {
                    if (mLastError != null)
                    {
                        String msg = new ErrorMessageBuilder(mResources.getString(R.string.error_get_beacon_printers), mLastError).getMessage();
                        Toast.makeText(BeaconPrintersScanActivity.this, msg, Toast.LENGTH_LONG).show();
                    }

                    // The next queued beacon is looked up, as after a success.
                    if (!mBeaconDevicePendingUpdates.isEmpty())
                    {
                        mGetDevicePrintersTask = new GetDevicePrintersTask(mBeaconDevicePendingUpdates.remove(0));
                        mGetDevicePrintersTask.execute();
                    }
                }
            }
        }
    }

    /**
     * Passes posted beacons to handleAddBeaconDevice on the looper it was built with and ignores
     * any other message code.
     */
    private final class ThisHandler extends Handler
    {
        /**
         * The only message code, also used by onStop to drop beacons still waiting in the queue.
         */
        static final int MSG_HANDLE_ADD_BEACON_DEVICE = 100;

        ThisHandler(Looper mainLooper)
        {
            // With a null callback, every message is dispatched to handleMessage.
            super(mainLooper, null);
        }

        @Override
        public void
        handleMessage(Message msg)
        {
            if (msg.what == MSG_HANDLE_ADD_BEACON_DEVICE)
            {
                handleAddBeaconDevice((BeaconDevice) msg.obj);
            }
        }
    }
}
