/*
 * Lets an admin register a device from a QR or NFC scan. onActivityResult stores the scan's type,
 * name and data in fields, then posts a handler message that starts GetDeviceTask. If the cloud
 * already knows the device, its printers screen opens; on a 404 a dialog asks for a description,
 * and AddDeviceTask posts the new device and opens that screen on success. Both tasks share one
 * progress-dialog field and report failures as long toasts.
 */
package net.mirivex.sassvault;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;

import java.net.HttpURLConnection;

public class AdminActivity extends AppCompatActivity {
    private static final String     TAG = "Admin";
    /**
     * Guards the debug logs. AddDeviceTask's onPreExecute and onPostExecute logs run regardless of
     * this flag.
     */
    private static final boolean    LOCAL_LOGD = false;

    /**
     * Request codes for startActivityForResult. onActivityResult branches on the QR and NFC codes
     * and passes any other code to super.
     */
    private static final int        REQUEST_QR_CODE         = 9001;
    private static final int        REQUEST_BEACON          = 9002;
    private static final int        REQUEST_NFC             = 9003;

    private SharedPreferences       mPreferences;
    private ProgressDialog          mProgressDialog;
    private Resources               mResources;
    /**
     * These three fields describe the most recent scan. onActivityResult writes them, and
     * onDeviceGot and handleAddDevice read them later.
     */
    private String                  mDeviceData;
    private int                     mDeviceType;
    private String                  mDeviceName;
    /**
     * Bound to the main looper, so both messages run on the UI thread after the current callback
     * returns.
     */
    private ThisHandler             mHandler;

    /**
     * Each task field is set when its task starts and cleared in that task's onPostExecute.
     */
    private GetDeviceTask           mGetDeviceTask;
    private AddDeviceTask           mAddDeviceTask;

    /**
     * Routes the two message kinds to the get-device and add-device steps. Unknown codes are
     * ignored.
     */
    private final class ThisHandler extends Handler {
        static final int MSG_HANDLE_ADD_DEVICE = 100;
        static final int MSG_HANDLE_GET_DEVICE = 101;

        ThisHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg) {
            if (LOCAL_LOGD) Log.d(TAG, "ThisHandler.handleMessage()");
            switch (msg.what) {
                case MSG_HANDLE_ADD_DEVICE:
                    // msg.obj carries the unsaved Device that onDeviceGot builds from the scan
                    // fields.
                    handleAddDevice((Device) msg.obj);
                    break;
                case MSG_HANDLE_GET_DEVICE:
                    handleGetDevice();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Looks the scanned device up in the cloud. A found device, or a 404, counts as success and
     * goes to onDeviceGot.
     */
    private class GetDeviceTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            if (LOCAL_LOGD) Log.d(TAG, "GetPrintersTask.onPreExecute()");
            // Only one progress dialog is tracked. If one is still shown, this is logged and the
            // field is overwritten with the new dialog.
            if (mProgressDialog != null) {
                Log.e(TAG, "GetPrintersTask.onPreExecute(): Progress dialog is not null!");
            }
            mProgressDialog = ProgressDialog.show(AdminActivity.this, "",
                    mResources.getString(R.string.get_device_message), true);
        }

        /**
         * Written on the background thread and read in onPostExecute. A null value with a true
         * result means the cloud answered 404.
         */
        private Device mDevice;
        private String mLastError;

        @Override
        protected Boolean doInBackground(Void... params) {
            if (LOCAL_LOGD) Log.d(TAG, "GetPrintersTask.doInBackground() enter");

            InfinityCloudClient client = new InfinityCloudClient();
            mDevice = client.getDevice(mDeviceType, mDeviceData);
            if (mDevice == null) {
                // Device not registered yet: treated as success so it can be added
                if (HttpURLConnection.HTTP_NOT_FOUND == client.getLastErrorCode()) {
                    return true;
                }
                mLastError = client.getLastError();
                return false;
            }

            boolean success = true;

            if (LOCAL_LOGD) {
                Log.d(TAG, "GetPrintersTask.doInBackground() success=" + success);
            }

            // Even when a device was found, cancellation or client.isFailed() turns the result
            // into false.
            return isCancelled() || client.isFailed() ? false : success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (LOCAL_LOGD) {
                Log.d(TAG, "GetPrintersTask.onPostExecute() success=" + success);
            }
            // Cleared before the result is dispatched, so onDeviceGot can start the next step with
            // no stale task reference.
            mGetDeviceTask = null;

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (success) {
                // Passes null in the 404 case, which makes onDeviceGot take the add path.
                AdminActivity.this.onDeviceGot(mDevice);
            } else {
                // Failures report the cloud's last error inside the error_get_device text. A
                // cancelled task shows nothing.
                if (!isCancelled()) {
                    ErrorMessageBuilder builder =
                            new ErrorMessageBuilder(mResources.
                                    getString(R.string.error_get_device), mLastError);
                    Toast.makeText(AdminActivity.this, builder.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Posts a new device to the cloud and, on success, hands the server's returned Device to
     * onDeviceAdded.
     */
    private class AddDeviceTask extends AsyncTask<Void, Void, Boolean> {
        private final String LOCAL_TAG = AddDeviceTask.class.getSimpleName();
        private Device mDevice;
        private String mLastError;

        AddDeviceTask(Device device) {
            mDevice = device;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, LOCAL_TAG + "onPreExecute()");
            if (mProgressDialog != null) {
                Log.e(TAG, LOCAL_TAG + ".onPreExecute(): Progress dialog is not null!");
            }
            mProgressDialog = ProgressDialog.show(AdminActivity.this, "",
                    mResources.getString(R.string.add_device_message), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (LOCAL_LOGD) Log.d(TAG, LOCAL_TAG + ".doInBackground() enter");

            InfinityCloudClient client = new InfinityCloudClient();
            // Replaces the local device with the server's reply, or with null on failure.
            // mLastError is then captured from the same client.
            mDevice = client.addDevice(mDevice);

            boolean success = true;
            if (mDevice == null) {
                success = false;
                mLastError = client.getLastError();
            }

            if (LOCAL_LOGD) {
                Log.d(TAG, LOCAL_TAG + ".doInBackground() success=" + success);
            }

            // The result is true only when the add returned a device and the task was not
            // cancelled.
            return !isCancelled() && success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            Log.d(TAG, LOCAL_TAG + ".onPostExecute(): cancelled=" + isCancelled());
            // Cleared first, as in GetDeviceTask, before the progress dialog is dismissed and the
            // result dispatched.
            mAddDeviceTask = null;

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (success) {
                AdminActivity.this.onDeviceAdded(mDevice);
            } else {
                if (!isCancelled()) {
                    ErrorMessageBuilder builder =
                            new ErrorMessageBuilder(mResources.getString(R.string.error_add_device), mLastError);
                    Toast.makeText(AdminActivity.this, builder.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (LOCAL_LOGD) Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin);

        mResources = getResources();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Handler creation must precede any onActivityResult call, because the scan results post
        // messages through it.
        mHandler = new ThisHandler(getMainLooper());

        PackageManager packageManager = getPackageManager();
        // Devices without NFC hardware never see the NFC button, so REQUEST_NFC cannot be started
        // from this screen.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
            findViewById(R.id.nfcButton).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        if (LOCAL_LOGD) Log.d(TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        if (LOCAL_LOGD) Log.d(TAG, "onStart");
        super.onStart();
    }

    /**
     * Dispatches by view id to one of the three scan activities. Any other id is ignored.
     */
    public void onButtonClick(View view) {
        if (LOCAL_LOGD) Log.d(TAG, "onButtonClick()");
        switch (view.getId()) {
            case R.id.qrcodeButton:
                openQrCodeScanActivity();
                break;
            case R.id.beaconButton:
                openBeaconScanActivity();
                break;
            case R.id.nfcButton:
                openNfcScanActivity();
                break;
            default:
                break;
        }
    }

    private void openQrCodeScanActivity() {
        if (LOCAL_LOGD) Log.d(TAG, "openQrCodeScanActivity()");
        Intent intent = new Intent(this, QrCodeScanActivity.class);
        // Both extras are sent as false, so the QR scanner is asked to run without autofocus or
        // flash.
        intent.putExtra("AutoFocus", false);
        intent.putExtra("UseFlash", false);
        startActivityForResult(intent, REQUEST_QR_CODE);
    }

    private void openBeaconScanActivity() {
        if (LOCAL_LOGD) Log.d(TAG, "openBeaconScanActivity()");
        Intent intent = new Intent(this, AdminBeaconScanActivity.class);
        startActivityForResult(intent, REQUEST_BEACON);
    }

    private void openNfcScanActivity() {
        if (LOCAL_LOGD) Log.d(TAG, "openNfcScanActivity()");
        Intent intent = new Intent(this, NfcScanActivity.class);
        startActivityForResult(intent, REQUEST_NFC);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (LOCAL_LOGD) Log.d(TAG, "onOptionsItemSelected()");
        int id = item.getItemId();

        // Only the Up/home item is handled here. It returns RESULT_OK to the caller and closes
        // this screen.
        if (id != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }

        setResult(Activity.RESULT_OK);
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (LOCAL_LOGD) Log.d(TAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode);

        if (REQUEST_QR_CODE == requestCode) {
            // QR code device type
            mDeviceType = Device.TYPE_QR_CODE;
            mDeviceName = "QR code";
            // The scan data is reset to empty before the result is checked, so a cancelled or
            // invalid QR scan leaves no earlier data in place.
            mDeviceData = "";

            // A non-OK result or a null intent stops here, leaving only the type and name updated.
            if (Activity.RESULT_OK == resultCode && data != null) {
                String rawValue = data.getStringExtra("RawValue");
                // A null or empty RawValue shows an error. Any other value is stored and triggers
                // the lookup.
                if (rawValue == null || rawValue.isEmpty()) {
                    Log.e(TAG, mResources.getString(R.string.error_invalid_qr_code));
                    Toast.makeText(this, mResources.getString(R.string.error_invalid_qr_code), Toast.LENGTH_LONG).show();
                } else {
                    mDeviceData = rawValue;
                    // Posting through the handler runs handleGetDevice after onActivityResult
                    // returns, not inside it.
                    Message message = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_GET_DEVICE);
                    mHandler.sendMessage(message);
                }
            }
        } else if (REQUEST_NFC == requestCode) {
            // NFC tag device type
            mDeviceType = Device.TYPE_NFC_TAG;
            mDeviceName = "NFC tag";

            if (Activity.RESULT_OK == resultCode && data != null) {
                String nfcTag = data.getStringExtra("NfcTag");
                if (nfcTag == null || nfcTag.isEmpty()) {
                    Log.e(TAG, mResources.getString(R.string.error_invalid_nfc_tag));
                    Toast.makeText(this, mResources.getString(R.string.error_invalid_nfc_tag), Toast.LENGTH_LONG).show();
                } else {
                    mDeviceData = nfcTag;
                    Message message = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_GET_DEVICE);
                    mHandler.sendMessage(message);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A non-null device already exists in the cloud and opens its printers screen. A null device
     * means 404, so an unsaved Device is built from the last scan and the add step is posted.
     */
    private void onDeviceGot(Device device) {
        if (LOCAL_LOGD) Log.d(TAG, "onDeviceGot()");
        if (device != null) {
            openAdminDevicePrintersActivity(device, false);
        } else {
            // For example, a QR scan gives data equal to the raw QR text, type TYPE_QR_CODE and
            // name "QR code".
            Device newDevice = new Device(mDeviceData, mDeviceType, mDeviceName);
            Message message = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_ADD_DEVICE, newDevice);
            mHandler.sendMessage(message);
        }
    }

    private void onDeviceAdded(Device device) {
        if (LOCAL_LOGD) Log.d(TAG, "onDeviceAdded()");
        // Only a device returned by the server opens the printers screen. A null device does
        // nothing.
        if (device != null) {
            openAdminDevicePrintersActivity(device, false);
        }
    }

    /**
     * The device travels as its JSON string in the "Device" extra. If toJson throws, the exception
     * is swallowed and no screen opens.
     */
    private void openAdminDevicePrintersActivity(Device device, boolean showPrinterId) {
        if (LOCAL_LOGD) Log.d(TAG, "openAdminDevicePrintersActivity()");
        try {
            Intent intent = new Intent(this, AdminDevicePrintersActivity.class);
            intent.putExtra("Device", device.toJson().toString());
            intent.putExtra("PrinterId", showPrinterId);
            startActivity(intent);
        } catch (JSONException ignore) {}
    }

    /**
     * Asks the admin to confirm adding the device and to enter a description. Only the Yes button
     * starts AddDeviceTask; No just closes the dialog.
     */
    private void handleAddDevice(final Device device) {
        if (LOCAL_LOGD) Log.d(TAG, "handleAddDevice()");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = this.getLayoutInflater();
        View dialogLayout = layoutInflater.inflate(R.layout.dialog_device_props, null);
        builder.setView(dialogLayout);

        final EditText description = (EditText) dialogLayout.findViewById(R.id.description);

        builder.setTitle(R.string.title_dialog_add_device);
        // The prompt is filled with the scan's display name, for example "QR code" or "NFC tag".
        builder.setMessage(String.format(mResources.getString(R.string.add_device_prompt_fmt), mDeviceName));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The description is trimmed, so "  Lobby  " becomes "Lobby" and input made only
                // of spaces becomes an empty string.
                device.setDescription(description.getText().toString().trim());

                mAddDeviceTask = new AddDeviceTask(device);
                mAddDeviceTask.execute();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (LOCAL_LOGD) Log.d(TAG, "handleAddDevice() User canceled add device");
            }
        });
        builder.show();
    }

    /**
     * Starts a fresh lookup for the current scan fields. The task shows its own progress dialog
     * while it runs.
     */
    private void handleGetDevice() {
        if (LOCAL_LOGD) Log.d(TAG, "handleGetDevice()");
        mGetDeviceTask = new GetDeviceTask();
        mGetDeviceTask.execute();
    }

}
