/*
 * Scans for nearby Bluetooth LE beacons, lists each new one, looks each up in the backend, and
 * lets the user open a registered beacon or register an unknown one. Scan results come from either
 * the pre-Lollipop LeScanCallback path or the API 21+ ScanCallback. Both parse the advertisement
 * into a BeaconDevice and post it through ThisHandler to the main thread, where
 * handleAddBeaconDevice removes duplicates by address and feeds the list adapter. GetDeviceTask
 * lookups run one at a time, with later beacons queued. Tapping a beacon opens
 * AdminDevicePrintersActivity when it has a backend Device, or else asks whether to add it with
 * AddDeviceTask.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.android.supportv7.widget.decorator.DividerItemDecoration;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Implements LeScanCallback for the pre-Lollipop scan path (onLeScan) and the adapter's item
 * listener, so list taps arrive in onBeaconDeviceClicked.
 */
public class AdminBeaconScanActivity extends AppCompatActivity implements BluetoothAdapter.LeScanCallback, BeaconDevicesAdapter.BeaconDeviceItemListener
{
    private static final String LOG_TAG = "AdminBeaconScan";
    private static final boolean LOCAL_LOGD = BuildConfig.DEBUG && false;
    /**
     * Request code matched in onRequestPermissionsResult; only the first grant result is checked
     * there.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Request code of the enable-Bluetooth system dialog, matched in onActivityResult.
     */
    private static final int RC_ENABLE_BLUETOOTH = 8001;

    /**
     * Intent extra keys for AdminDevicePrintersActivity. Both carry JSON strings made by toJson(),
     * not parcelables.
     */
    private static final String KEY_DEVICE = "Device";
    private static final String KEY_BEACON_DEVICE = "BeaconDevice";

    @SuppressWarnings("deprecation")
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only on API 21+ by initBluetoothScanner. While it is null, startBluetoothScan and
     * stopBluetoothScan do nothing.
     */
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Built once and reused for every start and stop. stopScan must receive the same callback
     * object that was passed to startScan.
     */
    ScanCallback mScanCallback;
    ArrayList<ScanFilter> mScanFilters;
    ScanSettings mScanSettings;

    private BeaconDevicesAdapter mBeaconsAdapter;
    private ProgressBar mProgressBar;

    /**
     * The beacon whose tap is being handled. It is compared by identity, not by address, so
     * repeated taps on the same list object are ignored.
     */
    private BeaconDevice mSelectedBeaconDevice;

    /**
     * Bound to the main looper, so scan callbacks from any thread hand their results to the UI
     * thread. All list, map and task state is then touched there only.
     */
    ThisHandler mHandler;

    /**
     * Keyed by Bluetooth address and created lazily on the first result. Later results from an
     * address already present are dropped, so the first parsed data and distance are kept.
     */
    HashMap<String, BeaconDevice> mBeacons;
    /**
     * FIFO of beacons that wait for a lookup while another GetDeviceTask runs. Entries are taken
     * from index 0 after each lookup ends.
     */
    private ArrayList<BeaconDevice> mBeaconDevicePendingUpdates = new ArrayList<>();

    /**
     * Non-null while a lookup runs, or after onStop has cancelled one. onPostExecute sets it back
     * to null, which lets handleAddBeaconDevice start the next lookup directly.
     */
    GetDeviceTask mGetDeviceTask;
    /**
     * Kept so onStop can cancel a running add. onPostExecute sets it back to null.
     */
    AddDeviceTask mAddDeviceTask;

    private Resources mResources;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_admin_beacon_scan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        mResources = getResources();

        // Created before any Bluetooth setup, because both scan callbacks post to it.
        mHandler = new ThisHandler(getMainLooper());

        initRecyclerView();

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The bar stays visible while scanning. It is hidden only when an AddDeviceTask finishes.
        mProgressBar.setVisibility(View.VISIBLE);
        setProgressBarIndeterminateVisibility(true);

        // When the permission has to be requested, Bluetooth setup waits for
        // onRequestPermissionsResult.
        if (requestBluetoothPermissions())
        {
            initBluetooth();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Back from the device's printers screen, or from a stop that cancelled the add, a beacon
        // can be tapped again.
        mSelectedBeaconDevice = null;

        // A lookup cancelled in onStop is made again for the same beacon.
        if (mGetDeviceTask != null && mGetDeviceTask.isCancelled())
        {
            // An AsyncTask can run only once, so a new task is built with the cancelled task's
            // beacon and update flag.
            mGetDeviceTask = new GetDeviceTask(mGetDeviceTask.mBeaconDevice, mGetDeviceTask.mBeaconUpdate);
            mGetDeviceTask.execute();
        }
    }

    @Override
    protected void onResume()
    {
        // Both branches check for null, so this does nothing until Bluetooth setup has finished.
        // The permission and enable results are delivered before the following onResume, which
        // then starts the scan.
        startBluetoothScan();

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Stopping here means no results are posted while the screen is not in the foreground.
        stopBluetoothScan();

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Cancelling prevents onPostExecute from running, so no dialog, toast or screen change
        // follows once the activity is stopped. onStart makes a cancelled lookup again.
        if (mGetDeviceTask != null) mGetDeviceTask.cancel(true);
        if (mAddDeviceTask != null) mAddDeviceTask.cancel(true);

        super.onStop();
    }

    private boolean requestBluetoothPermissions()
    {
        // Runtime permissions exist only from API 23. On earlier versions the permission is
        // granted at install, so this returns true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                // False tells onCreate not to start Bluetooth setup yet.
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // A denial, or an empty result from an interrupted request, leaves Bluetooth
        // uninitialized, and the screen stays without scan results.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            initBluetooth();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (RC_ENABLE_BLUETOOTH == requestCode)
        {
            if (RESULT_OK == resultCode)
            {
                // Bluetooth is now on, so setup continues with the scanner. mBluetoothAdapter is
                // still the adapter read in initBluetooth.
                initBluetoothScanner();
            }
            else
            {
                // Refusing to turn on Bluetooth closes the screen, since nothing could be scanned.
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
        RecyclerView beaconsList = (RecyclerView) this.findViewById(R.id.rv_beacons);
        beaconsList.setLayoutManager(new LinearLayoutManager(this));
        beaconsList.setHasFixedSize(true);

        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        beaconsList.addItemDecoration(itemDecoration);

        // The activity is passed as the item listener, so row taps call onBeaconDeviceClicked.
        mBeaconsAdapter = new BeaconDevicesAdapter(AdminBeaconScanActivity.this);
        beaconsList.setAdapter(mBeaconsAdapter);
    }

    private void initBluetooth()
    {
        // Checks that Bluetooth and BLE are supported on the device.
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

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        else
        {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Asks the user to enable Bluetooth if it is not available or off.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, RC_ENABLE_BLUETOOTH);
            return;
        }

        initBluetoothScanner();
    }

    private void initBluetoothScanner()
    {
        // Below API 21 nothing is prepared here. Scanning then uses mBluetoothAdapter with this
        // activity as callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            initScanFilters();
            initScanSettings();
            // The callback must exist before onResume calls startScan with it.
            initScanCallback();
        }
    }

    private void startBluetoothScan()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (mBluetoothLeScanner != null) mBluetoothLeScanner.startScan(mScanFilters, mScanSettings, mScanCallback);
        }
        else
        {
            if (mBluetoothAdapter != null) mBluetoothAdapter.startLeScan(this);
        }
    }

    private void stopBluetoothScan()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if (mBluetoothLeScanner != null) mBluetoothLeScanner.stopScan(mScanCallback);
        }
        else
        {
            if (mBluetoothAdapter != null) mBluetoothAdapter.stopLeScan(this);
        }
    }

    // Device scan callback.
    @SuppressWarnings("deprecation")
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
        Log.d(LOG_TAG, "onLeScan(): thread ID=" + Thread.currentThread().getId() + ", device=" + device.getName());

        // The legacy callback gets the raw advertisement bytes. Offsets 2 to 5 are tried in turn
        // until bytes startByte+2 and startByte+3 are 0x02 and 0x15. For example, startByte 2
        // checks bytes 4 and 5. If no offset matches, the result is ignored.
        int startByte = 2;
        boolean patternFound = false;
        while (startByte <= 5)
        {
            if (((int) scanRecord[startByte + 2] & 0xff) == 0x02 && ((int) scanRecord[startByte + 3] & 0xff) == 0x15)
            {
                // This is an iBeacon
                patternFound = true;
                break;
            }
            startByte++;
        }

        // After the prefix come the UUID (16 bytes from startByte+4), major (startByte+20 and
        // +21), minor (+22 and +23) and a power byte (+24). With startByte 2 these are bytes 6–21,
        // 22–23, 24–25 and 26.
        if (patternFound)
        {
            byte[] uuidBytes = new byte[16];
            System.arraycopy(scanRecord, startByte + 4, uuidBytes, 0, 16);

            // Gives 32 uppercase hex characters, which are split 8-4-4-4-12 with hyphens and then
            // lowercased when the BeaconDevice is built.
            String hexString = bytesToHex(uuidBytes);

            //Here is your UUID
            String uuid =  hexString.substring(0,8) + "-" +
                           hexString.substring(8,12) + "-" +
                           hexString.substring(12,16) + "-" +
                           hexString.substring(16,20) + "-" +
                           hexString.substring(20,32);

            //Here is your MAJOR
            int major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);

            //Here is your MINOR
            int minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);

            // Major and minor are read big-endian from two unsigned bytes. For example, bytes 0x01
            // and 0x02 give 1*256+2 = 258.
            BeaconDevice beaconDevice = new BeaconDevice(device.getAddress(), device.getName(), uuid.toLowerCase(), major, minor);
            // The power byte is sign-extended when passed as int, so 0xC5 becomes -59, the same
            // sign as the RSSI.
            beaconDevice.setDistance(calculateDistance(scanRecord[startByte + 24], rssi));

            // Only the handler, on the main thread, checks for duplicates and updates the list.
            Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_ADD_BEACON_DEVICE, beaconDevice);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Parses the same beacon frame as onLeScan, but from the manufacturer data the platform has
     * already split out of the scan record.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback initScanCallback()
    {
        mScanCallback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                ScanRecord scanRecord = result.getScanRecord();

                // The returned array starts after the two-byte company identifier, so the 0x02
                // 0x15 prefix sits at indices 0 and 1.
                byte[] manufacturerData = scanRecord.getManufacturerSpecificData(0x4C); // Apple's manufacturer identifier
                if (manufacturerData == null) return;

                // Offsets are fixed here: UUID at 2–17, major at 18–19, minor at 20–21 and the
                // power byte at 22.
                if (((int)manufacturerData[0] & 0xff) == 0x02 && ((int)manufacturerData[1] & 0xff) == 0x15)
                {
                    int rssi = result.getRssi();

                    byte[] uuidBytes = new byte[16];
                    System.arraycopy(manufacturerData, 2, uuidBytes, 0, 16);

                    String hexString = bytesToHex(uuidBytes);

                    //Here is your UUID
                    String uuid = hexString.substring(0, 8) + "-" +
                            hexString.substring(8, 12) + "-" +
                            hexString.substring(12, 16) + "-" +
                            hexString.substring(16, 20) + "-" +
                            hexString.substring(20, 32);

                    //Here is your MAJOR
                    int major = ((int)manufacturerData[18] & 0xff) * 0x100 + ((int)manufacturerData[19] & 0xff);

                    //Here is your MINOR
                    int minor = ((int)manufacturerData[20] & 0xff) * 0x100 + ((int)manufacturerData[21] & 0xff);

                    // The name comes from the scan record's local name, not from the
                    // BluetoothDevice as in onLeScan.
                    BeaconDevice beaconDevice = new BeaconDevice(result.getDevice().getAddress(), scanRecord.getDeviceName(), uuid.toLowerCase(), major, minor);
                    beaconDevice.setDistance(calculateDistance(manufacturerData[22], rssi));

                    // Posted to the same main-thread handler as the legacy path.
                    Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_ADD_BEACON_DEVICE, beaconDevice);
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                Log.e(LOG_TAG,"Scan failed. Error ode: " + errorCode);
            }
        };

        return mScanCallback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanFilters()
    {
        ScanFilter.Builder builder = new ScanFilter.Builder();

        byte[] manufacturerData = new byte[2];
        // data
        manufacturerData[0] = (byte)0x01;
        manufacturerData[1] = (byte)0x15;
        // mask
        byte[] manufacturerDataMask = new byte[2];
        manufacturerDataMask[0] = (byte)0x01;
        manufacturerDataMask[1] = (byte)0x01;

        builder.setManufacturerData(0x4c, manufacturerData, manufacturerDataMask);

        mScanFilters = new ArrayList<>();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initScanSettings()
    {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Low-latency mode scans most often, so beacons show up quickly while the screen is
        // visible.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        mScanSettings = builder.build();
    }

    /**
     * Uppercase digits, indexed by a 4-bit value from 0 to 15.
     */
    final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two characters, high nibble first. For example, 0xAB gives v = 171, 171
     * >>> 4 = 10 → 'A', and 171 & 0x0F = 11 → 'B'. A 16-byte input gives 32 characters.
     */
    private static String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Both arguments are normally negative, so the ratio is positive. With rssi -59 and txPower
     * -59 the ratio is 1.0, giving 0.89976*1 + 0.111 ≈ 1.011. With rssi -30 the ratio is about
     * 0.508, below 1, giving 0.508^10 ≈ 0.0011. An rssi of 0 returns -1.
     */
    public double calculateDistance(int txPower, double rssi)
    {
        if (rssi == 0) {
            return -1.0; // if we cannot determine distance, return -1.
        }

        double ratio = rssi*1.0/txPower;

        if (ratio < 1.0)
        {
            return Math.pow(ratio,10);
        }
        else
        {
            return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
        }
    }

    @Override
    public void onBeaconDeviceClicked(BeaconDevice beaconDevice)
    {
        // Taps are ignored until isProximityDeviceChecked() reports true for this beacon.
        if (!beaconDevice.isProximityDeviceChecked()) return;

        // This is an identity check. The same beacon is ignored until mSelectedBeaconDevice is
        // cleared, when the add dialog is declined, the add fails or the screen starts again.
        if (mSelectedBeaconDevice == beaconDevice) return;

        // Set before the branch, so a second tap on the same object does nothing while the screen
        // opens or the dialog is shown.
        mSelectedBeaconDevice = beaconDevice;

        if (beaconDevice.getProximityDevice() != null) // already added to the backend
        {
            openAdminDevicePrintersActivity(beaconDevice);
        }
        else // need to add to the backend
        {
            // The new backend device is built from the same getData() and type that
            // GetDeviceTask passes to getDevice.
            Device newProximityDevice = new Device(beaconDevice.getData(), Device.TYPE_BEACON, beaconDevice.getName());
            // Pairs the scanned beacon with the unsaved Device so both travel in one Message to
            // handleAddDevice.
            DeviceCombo deviceCombo = new DeviceCombo(beaconDevice, newProximityDevice);

            // The handler shows the add dialog. Nothing is sent to the backend until the user
            // confirms.
            Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_ADD_DEVICE, deviceCombo);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Callers set the beacon's proximity device before calling, and getProximityDevice() is
     * dereferenced here. If a JSONException occurs, no screen is opened and nothing is shown.
     */
    private void openAdminDevicePrintersActivity(BeaconDevice beaconDevice)
    {
        try
        {
            Intent intent = new Intent(this, AdminDevicePrintersActivity.class);
            intent.putExtra(KEY_DEVICE, beaconDevice.getProximityDevice().toJson().toString());
            intent.putExtra(KEY_BEACON_DEVICE, beaconDevice.toJson().toString());

            startActivity(intent);
        }
        catch (JSONException exc)
        {
        }
    }

    /**
     * Routes the two message codes to their handlers. Any other code is ignored.
     */
    private final class ThisHandler extends Handler
    {
        static final int MSG_HANDLE_ADD_BEACON_DEVICE = 101;
        static final int MSG_HANDLE_ADD_DEVICE = 102;

        ThisHandler(Looper looper)
        {
            // A null callback means every message reaches handleMessage.
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_HANDLE_ADD_BEACON_DEVICE: handleAddBeaconDevice((BeaconDevice)msg.obj); break;
                case MSG_HANDLE_ADD_DEVICE: handleAddDevice((DeviceCombo)msg.obj); break;
            }
        }
    }

    /**
     * A null deviceGot means the backend had no such device (a 404). It is still stored on the
     * beacon before branching, so the beacon's proximity device is null in that case.
     */
    private void onDeviceGot(Device deviceGot, BeaconDevice beaconDevice, boolean beaconUpdate)
    {
        beaconDevice.setProximityDevice(deviceGot);

        if (!beaconUpdate) // from the end of the scan
        {
            if (deviceGot != null)
            {
                openAdminDevicePrintersActivity(beaconDevice);
            }
            else // got nothing, need to add to the backend
            {
                Device newProximityDevice = new Device(beaconDevice.getData(), Device.TYPE_BEACON, beaconDevice.getName());
                DeviceCombo deviceCombo = new DeviceCombo(beaconDevice, newProximityDevice);

                Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_ADD_DEVICE, deviceCombo);
                mHandler.sendMessage(msg);
            }
        }
        else // update of a scanned beacon in the list
        {
            // Refreshes the beacon's row now that its backend device is known.
            mBeaconsAdapter.notifyDeviceChanged(beaconDevice);

            // Chains the next queued beacon. A task is created here only when mGetDeviceTask has
            // just been set to null, so lookups stay one at a time.
            if (!mBeaconDevicePendingUpdates.isEmpty())
            {
                mGetDeviceTask = new GetDeviceTask(mBeaconDevicePendingUpdates.remove(0), true);
                mGetDeviceTask.execute();
            }
        }
    }

    /**
     * The returned Device, not the one that was sent, is attached, so the next screen gets the
     * backend's copy.
     */
    private void onDeviceAdded(Device deviceAdded, BeaconDevice beaconDevice)
    {
        beaconDevice.setProximityDevice(deviceAdded);

        openAdminDevicePrintersActivity(beaconDevice);
    }

    /**
     * Looks up one beacon's backend device off the main thread. mBeaconUpdate decides whether
     * onDeviceGot only refreshes the row or also continues to open or add.
     */
    private class GetDeviceTask extends AsyncTask<Void, Void, Boolean>
    {
        private Device mDevice;
        private String mLastError;

        private BeaconDevice mBeaconDevice;
        private boolean mBeaconUpdate;

        GetDeviceTask(BeaconDevice beaconDevice, boolean beaconUpdate)
        {
            mBeaconDevice = beaconDevice;
            mBeaconUpdate = beaconUpdate;
        }

        @Override
        protected void onPreExecute()
        {
            Log.d(LOG_TAG, GetDeviceTask.class.getSimpleName() + ".onPreExecute()");
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            InfinityCloudClient cloudClient = new InfinityCloudClient();
            // Runs on a background thread, and a new client is made for each task. The beacon's
            // getData() is the key, the same value later used to build a new Device.
            mDevice = cloudClient.getDevice(Device.TYPE_BEACON, mBeaconDevice.getData());

            // A 404 means the device is not registered yet, which is not an error
            if (mDevice == null && HttpURLConnection.HTTP_NOT_FOUND != cloudClient.getLastErrorCode())
            {
                mLastError = cloudClient.getLastError();
            }

            // Success is also reported when mDevice is null after a 404, and onDeviceGot handles
            // that as "not registered". A cancelled task reports false.
            return !isCancelled() && mLastError == null;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Cleared first, so anything started from onDeviceGot, and any later
            // handleAddBeaconDevice, sees that no lookup is running.
            mGetDeviceTask = null;

            if (success)
            {
                onDeviceGot(mDevice, mBeaconDevice, mBeaconUpdate);
            }
            else if (!isCancelled())
            {
                // A failed lookup shows a toast and leaves the beacon's proximity device
                // unchanged.
                ErrorMessageBuilder emb = new ErrorMessageBuilder(mResources.getString(R.string.error_get_device), mLastError);
                Toast.makeText(AdminBeaconScanActivity.this, emb.getMessage(), Toast.LENGTH_LONG).show();

                // The next queued beacon is looked up, as after a success.
                if (!mBeaconDevicePendingUpdates.isEmpty())
                {
                    mGetDeviceTask = new GetDeviceTask(mBeaconDevicePendingUpdates.remove(0), true);
                    mGetDeviceTask.execute();
                }
            }
        }
    }

    /**
     * Registers one new beacon Device in the backend. On success it opens the printers screen.
     */
    private class AddDeviceTask extends AsyncTask<Void, Void, Boolean>
    {
        private Device mDeviceIn;
        private Device mDeviceOut;
        private String mLastError;
        private BeaconDevice mBeaconDevice;

        AddDeviceTask(Device device, BeaconDevice beaconDevice)
        {
            mDeviceIn = device;
            mBeaconDevice = beaconDevice;
        }

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            InfinityCloudClient cloudClient = new InfinityCloudClient();
            // Runs on a background thread. A null result is failure, and the client's last error
            // text is kept for the toast.
            mDeviceOut = cloudClient.addDevice(mDeviceIn);

            if (mDeviceOut == null)
            {
                mLastError = cloudClient.getLastError();
            }

            // A cancelled task reports false even when the add succeeded on the server.
            return !isCancelled() && mDeviceOut != null;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            mAddDeviceTask = null;
            // The bar is hidden whether the add succeeds or fails.
            mProgressBar.setVisibility(View.GONE);

            if (success)
            {
                onDeviceAdded(mDeviceOut, mBeaconDevice);
            }
            else if (!isCancelled())
            {
                // The beacon can be tapped again to retry.
                mSelectedBeaconDevice = null;
                ErrorMessageBuilder emb = new ErrorMessageBuilder(mResources.getString(R.string.error_add_device), mLastError);
                Toast.makeText(AdminBeaconScanActivity.this, emb.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void handleScanEnd(BeaconDevice matchBeaconDevice)
    {
        stopBluetoothScan();

        if (mBeacons == null || mBeacons.isEmpty())
        {
            mProgressBar.setVisibility(View.GONE);
            Toast.makeText(this, mResources.getString(R.string.beacons_not_found_message), Toast.LENGTH_LONG).show();
        }
        else
        {
            // Use the given beacon, or else the first one scanned
            BeaconDevice beacon = matchBeaconDevice == null ? (BeaconDevice) mBeacons.values().toArray()[0] : matchBeaconDevice;

            mGetDeviceTask = new GetDeviceTask(beacon, false);
            mGetDeviceTask.execute();
        }

    }

    /**
     * Runs on the main thread for each parsed scan result. Only the first sighting of an address
     * is added, looked up, or queued for lookup.
     */
    private void handleAddBeaconDevice(BeaconDevice beaconDevice)
    {
        if (mBeacons == null) mBeacons = new HashMap<>();

        if (!mBeacons.containsKey(beaconDevice.getAddress()))
        {
            mBeacons.put(beaconDevice.getAddress(), beaconDevice);

            mBeaconsAdapter.addDevice(beaconDevice);

            // Only one GetDeviceTask runs at a time. Later beacons wait in
            // mBeaconDevicePendingUpdates and are started one by one as each lookup ends.
            if (mGetDeviceTask == null)
            {
                mGetDeviceTask = new GetDeviceTask(beaconDevice, true);
                mGetDeviceTask.execute();
            }
            else
            {
                mBeaconDevicePendingUpdates.add(beaconDevice);
            }

            // mBeacons reaches size 1 only on the first new beacon, so this toast shows once per
            // map.
            if (1 == mBeacons.size())
            {
                Toast.makeText(AdminBeaconScanActivity.this, mResources.getString(R.string.beacon_scan_stop_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Asks whether to add the beacon, with a description field. Only the positive button starts
     * AddDeviceTask, and only the negative button clears the selection.
     */
    private void handleAddDevice(DeviceCombo deviceCombo)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_device_props, null);
        alertDialogBuilder.setView(view);

        // Final so the positive-button listener can read it when clicked.
        final EditText description = (EditText) view.findViewById(R.id.description);

        alertDialogBuilder.setTitle(R.string.title_dialog_add_device);

        alertDialogBuilder.setMessage(String.format(mResources.getString(R.string.add_device_prompt_fmt), deviceCombo.mBeaconDevice.getName()));

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The trimmed text may be empty. It is set on the Device before the task copies
                // the reference.
                deviceCombo.mProximityDevice.setDescription(description.getText().toString().trim());

                mAddDeviceTask = new AddDeviceTask(deviceCombo.mProximityDevice, deviceCombo.mBeaconDevice);
                mAddDeviceTask.execute();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Clearing the selection lets the same beacon be tapped again.
                mSelectedBeaconDevice = null;
            }
        });

        AlertDialog deviceAddAlertDialog = alertDialogBuilder.create();

        deviceAddAlertDialog.show();
    }

    /**
     * Holder used as Message.obj, so one message carries both the scanned beacon and its unsaved
     * backend Device.
     */
    static class DeviceCombo
    {
        BeaconDevice mBeaconDevice;
        Device mProximityDevice;

        DeviceCombo(BeaconDevice beaconDevice, Device proximityDevice)
        {
            mBeaconDevice = beaconDevice;
            mProximityDevice = proximityDevice;
        }
    }

    void mockupScan()
    {
    }
}
