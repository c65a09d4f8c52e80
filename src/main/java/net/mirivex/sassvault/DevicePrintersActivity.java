/*
 * Receives a device as a JSON string extra, fetches the printers linked to its proximity id on a
 * background task, and returns the chosen printer id as the activity result. onCreate parses the
 * extra and posts a message to a main-looper handler, which starts GetPrintersTask; the task's
 * result goes to onPrintersGot, which finishes at once when there is no list, an empty list or a
 * single printer, and otherwise fills the list so the user picks one through
 * onDevicePrinterClicked. mGetPrintersTask is shared by onStart, onStop and the task: onStop
 * cancels a running task, onStart starts a new one if the last was cancelled, and onPostExecute
 * clears the field.
 */
package net.mirivex.sassvault;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.android.supportv7.widget.decorator.DividerItemDecoration;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DevicePrintersActivity extends AppCompatActivity implements DevicePrintersAdapter.DevicePrinterItemListener {
    private static final boolean LOCAL_LOGD = false;
    private static final String LOG_TAG = "BeaconScan";

    /**
     * EXTRA_DEVICE holds JSON text with the keys Device.fromJson requires; EXTRA_PRINTER_ID
     * carries the picked printer id back to the caller.
     */
    public static final String EXTRA_DEVICE = "Device";
    public static final String EXTRA_PRINTER_ID = "PrinterId";

    ThisHandler mHandler;
    private Resources mResources;
    private SharedPreferences mPreferences;

    private Device mDevice;

    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private DevicePrintersAdapter mPrintersAdapter;

    /**
     * Non-null while a fetch runs and after it is cancelled; onPostExecute resets it to null,
     * which is how onStart tells a cancelled fetch from a finished one.
     */
    GetPrintersTask mGetPrintersTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_printers);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        try {
            String deviceJson = getIntent().getStringExtra(EXTRA_DEVICE);
            // Parse failures are swallowed here; mDevice then stays null and the check below
            // cancels and finishes the activity.
            JSONObject deviceObj = new JSONObject(deviceJson);
            mDevice = new Device(deviceObj);
            // Only QR code and NFC tag types get a specific title; other types keep the layout's
            // default.
            if (mDevice.getDeviceType() == Device.TYPE_QR_CODE) {
                setTitle(R.string.title_qr_code_printers);
            } else if (mDevice.getDeviceType() == Device.TYPE_NFC_TAG) {
                setTitle(R.string.title_nfc_tag_printers);
            }
        } catch (JSONException e) {
        } catch (ParseException e) {
        }

        // A device extra that cannot be read leaves nothing to look up.
        if (mDevice == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mResources = getResources();

        mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);

        // Bound to the main looper, so handleGetPrinters and AsyncTask.execute run on the UI
        // thread.
        mHandler = new ThisHandler(getMainLooper());

        initRecyclerView();

        getPrinters();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fetch cancelled in onStop starts again when the user comes back.
        if (mGetPrintersTask != null && mGetPrintersTask.isCancelled()) {
            handleGetPrinters();
        }
    }

    @Override
    protected void onStop() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no result reaches
        // the UI after stop; onStart starts the fetch again.
        if (mGetPrintersTask != null) {
            mGetPrintersTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    public void onDevicePrinterClicked(final PrinterInfo printer) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_PRINTER_ID, printer.getPrinterId());
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_printers);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);
        mPrintersAdapter = new DevicePrintersAdapter(this);
        mRecyclerView.setAdapter(mPrintersAdapter);
    }

    private void getPrinters() {
        // The 0 is passed as the message object and is never read; posting the message instead of
        // calling directly runs the fetch after onCreate returns.
        Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_GET_DEVICE_PRINTERS, 0);
        mHandler.sendMessage(msg);
    }

    /**
     * Chooses the outcome by list size: null cancels, empty shows a toast naming the device type
     * and cancels, one printer returns its id without showing the list, and two or more fill the
     * list, for example three printers give three rows to choose from.
     */
    private void onPrintersGot(ArrayList<PrinterInfo> printers) {
        if (printers != null) {
            if (printers.isEmpty()) {
                Toast.makeText(this, String.format(mResources.getString(R.string.no_device_printers_fmt), mDevice.getTypeName()), Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }

            if (1 == printers.size()) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(EXTRA_PRINTER_ID, printers.get(0).getPrinterId());
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            } else {
                ArrayList<DevicePrintersAdapter.DevicePrinter> devicePrinters = new ArrayList<>(printers.size());
                for (PrinterInfo printer : printers) {
                    // The lookup has no distance, so each row gets 0; setPrinters keeps the given
                    // order.
                    DevicePrintersAdapter.DevicePrinter devicePrinter = new DevicePrintersAdapter.DevicePrinter(0, printer);
                    devicePrinters.add(devicePrinter);
                }
                mPrintersAdapter.setPrinters(devicePrinters);

                Toast.makeText(this, mResources.getString(R.string.beacons_select_printer_message), Toast.LENGTH_LONG).show();
            }
        } else {
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    /**
     * A new task object is created each time because one AsyncTask instance can execute only once.
     */
    private void handleGetPrinters() {
        mGetPrintersTask = new GetPrintersTask();
        mGetPrintersTask.execute();
    }

    private final class ThisHandler extends Handler {
        static final int MSG_HANDLE_GET_DEVICE_PRINTERS = 100;

        ThisHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HANDLE_GET_DEVICE_PRINTERS:
                    handleGetPrinters();
                    break;
            }
        }
    }

    private class GetPrintersTask extends AsyncTask<Void, Void, Boolean> {
        ArrayList<PrinterInfo> mPrinters;
        private String mLastError;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            InfinityCloudClient client = new InfinityCloudClient();
            mPrinters = client.getDevicePrinters(mDevice.getProximityDeviceId());
            // An error text is kept only when no list came back and the client reports failure.
            if (mPrinters == null && client.isFailed()) {
                mLastError = client.getLastError();
            }
            // A cancelled task never reaches onPostExecute, so this value matters only for a run
            // that finished uncancelled.
            return !isCancelled() && !client.isFailed();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Clearing the reference marks the fetch finished so onStart will not start it again.
            mGetPrintersTask = null;
            mProgressBar.setVisibility(View.GONE);
            if (success) {
                onPrintersGot(mPrinters);
            } else {
                // Shows the base error text, with the client's error in parentheses when one was
                // recorded.
                Toast.makeText(DevicePrintersActivity.this,
                        new ErrorMessageBuilder(mResources.getString(R.string.error_get_printers), mLastError).getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
