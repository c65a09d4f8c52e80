/*
 * Shows the cloud printers that are not yet mapped to a device, lets the user filter and select
 * them, and adds the selected ones to that device. onCreate reads the device and its existing
 * printer ids from the intent extras, builds the list, and posts a load message. ThisHandler runs
 * that message on the main thread and starts GetPrintersTask, which fills the adapter. The
 * floating button posts an add message, which starts AddPrintersTask; on success the activity
 * finishes with RESULT_OK. Both tasks share mProgressDialog. onStop cancels both tasks, and
 * onStart reloads if a load was cut off.
 */
package net.mirivex.sassvault;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.android.supportv7.widget.decorator.DividerItemDecoration;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailablePrintersActivity extends AppCompatActivity
        implements SelectablePrintersAdapter.PrinterItemListener {

    private static final boolean LOCAL_LOGD = false;
    private static final String LOG_TAG = "Printers";

    /**
     * Intent extra keys. Device carries the device as a JSON object string, and PrinterIds carries
     * a JSON array of the printer id strings already on that device.
     */
    public static final String Device = "DEVICE";
    public static final String PrinterIds = "PrinterIds";

    private SharedPreferences mPreferences;
    private Resources mResources;
    private Menu mOptionsMenu;

    /**
     * Set in onCreateOptionsMenu. Its text, not the listener's argument, is what the adapter is
     * filtered by.
     */
    EditText mEditSearch;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private SelectablePrintersAdapter mPrintersAdapter;
    /**
     * Stays non-null until onPostExecute clears it, so onStart can tell whether a load was
     * cancelled before it finished.
     */
    private GetPrintersTask mGetPrintersTask;
    private AddPrintersTask mAddPrintersTask;
    /**
     * Each task's onPreExecute assigns this dialog and its onPostExecute dismisses it and sets it
     * to null. onStop also dismisses it.
     */
    private ProgressDialog mProgressDialog;

    private FloatingActionButton mFab;
    /**
     * Colors are resolved once here so that updateMenus only swaps tints.
     */
    private int     mFabEnabledColor;
    private int     mFabDisabledColor;
    private int     mFabEnabledTextColor;
    private int     mFabDisabledTextColor;
    private int     mBtnEnabledColor;
    private int     mBtnDisabledColor;
    private int     mBtnEnabledTextColor;
    private int     mBtnDisabledTextColor;

    /**
     * Built on the main looper, so each task is created and executed on the UI thread.
     */
    ThisHandler mHandler;

    private Device mDevice;
    /**
     * Ids of printers the device already has. GetPrintersTask leaves these out of the list.
     */
    private HashSet<String> mDevicePrinterIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_available_printers);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // If either extra fails to parse, filling stops at that point and the exception is
        // ignored.
        try {
            String jsonStr = getIntent().getStringExtra(AvailablePrintersActivity.Device);
            JSONObject jsonObj = new JSONObject(jsonStr);
            mDevice = new Device(jsonObj);

            mDevicePrinterIds = new HashSet<>();
            jsonStr = getIntent().getStringExtra(AvailablePrintersActivity.PrinterIds);
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                mDevicePrinterIds.add(jsonArray.getString(i));
            }
        }
        catch (JSONException | ParseException e) { }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mResources = getResources();

        mFabEnabledColor = ContextCompat.getColor(this, R.color.fabEnabled);
        mFabDisabledColor = ContextCompat.getColor(this, R.color.fabDisabled);
        mFabEnabledTextColor = ContextCompat.getColor(this, R.color.fabEnabledText);
        mFabDisabledTextColor = ContextCompat.getColor(this, R.color.fabDisabledText);
        mBtnEnabledColor = ContextCompat.getColor(this, R.color.btnEnabled);
        mBtnDisabledColor = ContextCompat.getColor(this, R.color.btnDisabled);
        mBtnEnabledTextColor = ContextCompat.getColor(this, R.color.btnEnabledText);
        mBtnDisabledTextColor = ContextCompat.getColor(this, R.color.btnDisabledText);

        mFab = findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdd();
            }
        });

        // The handler has to exist before initRecyclerView and getPrinters, because getPrinters
        // posts through it.
        mHandler = new ThisHandler(getMainLooper());

        // The adapter is created before the load starts, because the load task's onPostExecute
        // writes into it.
        initRecyclerView(savedInstanceState);
        getPrinters();
    }

    // Loads the printers again when a load was cancelled in onStop.
    @Override
    protected void onStart() {
        super.onStart();
        // A load that onStop cancelled never reached onPostExecute, so mGetPrintersTask still
        // refers to it and a fresh load is needed.
        if (null != mGetPrintersTask && mGetPrintersTask.isCancelled()) {
            handleGetPrinters();
        }
    }

    // Cancels any running tasks when the activity stops.
    @Override
    protected void onStop() {
        // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so the progress dialog that onPostExecute would dismiss goes here.
        if (null != mGetPrintersTask) {
            mGetPrintersTask.cancel(true);
        }
        if (null != mAddPrintersTask) {
            mAddPrintersTask.cancel(true);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        super.onStop();
    }


    private void initRecyclerView(Bundle savedInstanceState) {
        mRecyclerView = findViewById(R.id.rv_printers);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The activity is both the context and the PrinterItemListener, so selection changes come
        // back to onPrinterSelectionChanged.
        mPrintersAdapter = new SelectablePrintersAdapter(this, this);
        mRecyclerView.setAdapter(mPrintersAdapter);

        RecyclerView.ItemDecoration itemDecoration =
                new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_available_printers, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.getActionView();
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // The text field inside the SearchView, looked up by the appcompat id.
        mEditSearch = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        mEditSearch.setHintTextColor(getResources().getColor(R.color.colorTextWhite));

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true marks the submit as handled; filtering already happens on every
                // text change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering can change how many items are shown, so the menu and button states are
                // recomputed right after.
                String text = mEditSearch.getText().toString();
                mPrintersAdapter.filter(text);
                updateMenus();
                return true;
            }
        });

        // Kept so that updateMenus can reach the items later, including after the printers load.
        mOptionsMenu = menu;

        updateMenus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_refresh:
                onRefresh();
                return true;
            // Toggles the selection, then refreshes the button state, because the selected count
            // changed.
            case R.id.action_select_all:
                onSelectAll();
                updateMenus();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrinterSelectionChanged() {
        updateMenus();
    }

    @Override
    public void onPrinterClicked(PrinterInfo printer) {
        // For now, this is not used
    }

    private void updateMenus() {
        // The printers can arrive before the menu exists; onCreateOptionsMenu updates it then.
        if (mOptionsMenu == null) return;

        // Example: 3 listed and 0 selected enables Select all and Search but disables the floating
        // button; 3 listed and 1 selected enables all of them.
        boolean menuEnabled = mPrintersAdapter != null && mPrintersAdapter.getItemCount() > 0;
        boolean fabEnabled = menuEnabled && mPrintersAdapter.getSelectedItemCount() > 0;

        MenuItem item = mOptionsMenu.findItem(R.id.action_select_all);
        // Each item is re-tinted only when its enabled state actually changes.
        if (item.isEnabled() != menuEnabled) {
            item.setEnabled(menuEnabled);
            item.getIcon().setColorFilter(new
                    PorterDuffColorFilter(menuEnabled ? mBtnEnabledColor : mBtnDisabledColor,
                    PorterDuff.Mode.SRC_ATOP));
        }

        item = mOptionsMenu.findItem(R.id.action_search);
        if (item.isEnabled() != menuEnabled) {
            item.setEnabled(menuEnabled);
            item.getIcon().setColorFilter(new
                    PorterDuffColorFilter(menuEnabled ? mBtnEnabledColor : mBtnDisabledColor,
                    PorterDuff.Mode.SRC_ATOP));
        }

        if (mFab.isEnabled() != fabEnabled) {
            mFab.setEnabled(fabEnabled);
            int bc = fabEnabled ? mFabEnabledColor : mFabDisabledColor;
            int fgc = fabEnabled ? mFabEnabledTextColor : mFabDisabledTextColor;
            mFab.setBackgroundTintList(ColorStateList.valueOf(bc));
            mFab.setColorFilter(new PorterDuffColorFilter(fgc, PorterDuff.Mode.SRC_ATOP));
        }
    }

    private void onSelectAll() {
        if (mPrintersAdapter != null) {
            // Example: 4 listed with 4 selected clears the selection; 4 listed with 2 selected
            // selects all 4.
            if (mPrintersAdapter.getItemCount() == mPrintersAdapter.getSelectedItemCount()) {
                mPrintersAdapter.deSelectAll();
            }
            else {
                mPrintersAdapter.selectAll();
            }
        }
    }

    private void onRefresh() {
        getPrinters();
    }

    private void onAdd() {
        ArrayList<PrinterInfo> printers = mPrintersAdapter.getSelectedPrinters();
        // The selected list travels as the message object; ThisHandler casts it back before
        // starting the add.
        Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_ADD_PRINTERS, printers);
        mHandler.sendMessage(msg);
    }

    private void onAdded() {
        // The empty result intent with RESULT_OK only tells the caller that printers were added.
        Intent returnIntent = new Intent();
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void getPrinters() {
        // The 0 passed as the message object is not read by ThisHandler.
        Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_GET_PRINTERS, 0);
        mHandler.sendMessage(msg);
    }

    private void handleGetPrinters() {
        // An AsyncTask runs only once, so each load needs a new instance.
        mGetPrintersTask = new GetPrintersTask();
        mGetPrintersTask.execute();
    }

    private void handleAddPrinters(ArrayList<PrinterInfo> printers) {
        mAddPrintersTask = new AddPrintersTask(printers);
        mAddPrintersTask.execute();
    }

    private class GetPrintersTask extends AsyncTask<Void, Void, Boolean> {

        private String mLastError;
        private ArrayList<PrinterInfo> mPrinters;

        // Executed on UI thread.
        @Override
        protected void onPreExecute() {
            if (mProgressDialog != null) {
                Log.e(LOG_TAG, "GetPrintersTask.onPreExecute(): Progress dialog is not null!");
            }
            // Shown as an indeterminate spinner for the duration of the fetch.
            mProgressDialog = ProgressDialog.show(AvailablePrintersActivity.this, "",
                    mResources.getString(R.string.get_printers_message), true);
        }

        // Executed on worker thread.
        @Override
        protected Boolean doInBackground(Void... params) {

            InfinityCloudClient client = new InfinityCloudClient();
            // A null list means the fetch failed, and the client's last error is kept for the
            // toast.
            ArrayList<PrinterInfo> printers = client.getMappablePrinters();

            if (null == printers) {
                mLastError = client.getLastError();
            }
            else {
                mPrinters = new ArrayList<>();
                for (PrinterInfo printer : printers) {
                    // Example: fetched A, B and C while the device has B leaves A and C.
                    if (!mDevicePrinterIds.contains(printer.getPrinterId()))
                        mPrinters.add(printer);
                }
            }

            // Gives false when the fetch failed (mPrinters stays null) or the task was cancelled.
            return !isCancelled() && mPrinters != null;
        }

        // Executed on UI thread.
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Clearing the reference marks that no load is pending, so onStart will not reload.
            mGetPrintersTask = null;

            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (aBoolean) {
                mPrintersAdapter.setPrinters(mPrinters);
                mPrintersAdapter.notifyDataSetChanged();
                updateMenus();
            } else {
                // Builds the toast from the generic load-failure text and the client's error.
                ErrorMessageBuilder builder = new ErrorMessageBuilder(
                        mResources.getString(R.string.error_get_printers),
                        mLastError);
                Toast.makeText(AvailablePrintersActivity.this,
                        builder.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Adds the printers one at a time. Cancelling the dialog sets mCancelled, and the loop checks
     * it only after the current printer finishes. Each printer is reported to onProgressUpdate,
     * which advances the bar and removes that printer from the list.
     */
    private class AddPrintersTask extends AsyncTask<Void, PrinterInfo, Boolean> {

        private String mLastError;
        ArrayList<PrinterInfo> mPrinters;
        private int mPrintersAdded;
        private boolean mCancelled;

        AddPrintersTask(ArrayList<PrinterInfo> printers) {
            mPrinters = printers;
        }

        // Executed on UI thread.
        @Override
        protected void onPreExecute() {

            mProgressDialog = new ProgressDialog(AvailablePrintersActivity.this);
            mProgressDialog.setMessage(mResources.getString(R.string.add_device_printers_message));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(true);
            // The maximum equals the printer count, so each progress step is one printer.
            mProgressDialog.setMax(mPrinters.size());
            mProgressDialog.setProgress(0);

            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AddPrintersTask.this.mCancelled = true;
                }
            });

            // Show the dialog so that it can be canceled
            mProgressDialog.show();
        }

        // Executed on worker thread.
        @Override
        protected Boolean doInBackground(Void... params) {

            // Stays true only while every attempted add succeeds. After a failure, mLastError
            // holds the error from the most recent failed add.
            boolean ret = true;
            InfinityCloudClient client = new InfinityCloudClient();

            for (PrinterInfo printer : mPrinters) {
                if (client.addDevicePrinter(mDevice, printer)) {
                    mPrintersAdded++;
                } else {
                    mLastError = client.getLastError();
                    ret = false;
                }
                // Reported whether the add succeeded or not, so the bar reaches the number
                // attempted.
                publishProgress(printer);
                // Example: cancelling after 1 of 3 successful adds returns true, so the toast
                // reports 1 added and the activity finishes. If instead the 2nd of 3 fails,
                // mPrintersAdded is 2, the result is false, and an error toast shows while the
                // activity stays open.
                if (mCancelled)
                    break;
            }

            return ret;
        }

        // Executed on UI thread.
        @Override
        protected void onProgressUpdate(PrinterInfo... printers) {
            mProgressDialog.incrementProgressBy(1);
            if (printers != null && printers.length == 1) {
                PrinterInfo printer = printers[0];
                // Removes the printer from the adapter so it no longer appears in the list.
                mPrintersAdapter.removePrinter(printer);
            }
        }

        // Executed on UI thread.
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (aBoolean) {
                // The success message is formatted with the count of printers actually added.
                Toast.makeText(AvailablePrintersActivity.this,
                        String.format(mResources.getString(R.string.add_device_printers_success_fmt),
                        mPrintersAdded), Toast.LENGTH_SHORT).show();
                onAdded();
            } else {
                ErrorMessageBuilder builder = new ErrorMessageBuilder(
                        mResources.getString(R.string.error_add_device_printers),
                        mLastError);
                Toast.makeText(AvailablePrintersActivity.this,
                        builder.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs both task starts on the main thread. Messages with any other what value are ignored.
     */
    private final class ThisHandler extends Handler {

        static final int MSG_HANDLE_GET_PRINTERS = 100;
        static final int MSG_HANDLE_ADD_PRINTERS = 101;

        ThisHandler(Looper mainLooper) {
            // A null callback means every message goes to handleMessage.
            super(mainLooper, null);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_HANDLE_GET_PRINTERS:
                    handleGetPrinters();
                    break;
                case MSG_HANDLE_ADD_PRINTERS:
                    // The object is the list that onAdd took from the adapter's selection.
                    ArrayList<PrinterInfo> printers = (ArrayList<PrinterInfo>)msg.obj;
                    handleAddPrinters(printers);
                    break;
            }
        }
    }

}
