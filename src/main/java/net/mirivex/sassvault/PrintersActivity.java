/*
 * Lists the printers that can still be mapped to one proximity device, lets the user filter and
 * select them, and maps the selected ones to the device. The device and the ids of printers it
 * already has arrive as JSON intent extras. Loading and adding each go through a message on a
 * main-looper Handler, which starts an AsyncTask that calls the cloud client in the background and
 * updates the adapter and a progress dialog on the UI thread. Both tasks share mProgressDialog and
 * are cancelled in onStop, and a cancelled load is restarted in onStart. After a successful add
 * the activity finishes with RESULT_OK.
 */
package net.mirivex.sassvault;

import android.app.ProgressDialog;
import android.app.SearchManager;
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

/**
 * The printers activity
 * It supports printer mapping to the proximity device.
 */
public class PrintersActivity extends AppCompatActivity implements SelectablePrintersAdapter.PrinterItemListener {

    private static final boolean LOCAL_LOGD = false;
    private static final String LOG_TAG = "Printers";

    /**
     * Intent extra keys: the device as a JSON object string, and the ids of its existing printers
     * as a JSON array of strings.
     */
    public static final String Device = "DEVICE";
    public static final String PrinterIds = "PrinterIds";

    private Menu mOptionsMenu;

    private FloatingActionButton mFab;

    private SharedPreferences mPreferences;
    private Resources mResources;

    private int mFabEnabledColor;
    private int mFabDisabledColor;
    private int mFabEnabledTextColor;
    private int mFabDisabledTextColor;

    private int mBtnEnabledColor;
    private int mBtnDisabledColor;
    private int mBtnEnabledTextColor;
    private int mBtnDisabledTextColor;

    private ProgressDialog mProgressDialog;

    private Device mDevice;
    /**
     * Ids of printers already mapped to the device; GetPrintersTask leaves these printers out of
     * the list.
     */
    private HashSet<String> mDevicePrinterIds;

    /**
     * Set while a task is pending. mGetPrintersTask is cleared in onPostExecute, so a non-null
     * reference that reports cancelled means onStop interrupted a load.
     */
    private GetPrintersTask mGetPrintersTask;
    private AddPrintersTask mAddPrintersTask;
    private SelectablePrintersAdapter mPrintersAdapter;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Handler on the main looper that creates and starts both tasks, so AsyncTask.execute is
     * called on the UI thread.
     */
    ThisHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        try {
            String jsonStr = getIntent().getStringExtra(Device);
            JSONObject jsonDevice = new JSONObject(jsonStr);
            mDevice = new Device(jsonDevice);

            //Make sure to clear the set
            mDevicePrinterIds = new HashSet<>();

            jsonStr = getIntent().getStringExtra(PrinterIds);
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); ++i) {
                mDevicePrinterIds.add(jsonArray.getString(i));
            }
        }
        catch (JSONException | ParseException e) {
        }

        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mResources = getResources();

        //Add device FAB initialization
        mFabEnabledColor = ContextCompat.getColor(this, R.color.fabEnabled);
        mFabDisabledColor = ContextCompat.getColor(this, R.color.fabDisabled);
        mFabEnabledTextColor = ContextCompat.getColor(this, R.color.fabEnabledText);
        mFabDisabledTextColor = ContextCompat.getColor(this, R.color.fabDisabledText);

        mBtnEnabledColor = ContextCompat.getColor(this, R.color.btnEnabled);
        mBtnDisabledColor = ContextCompat.getColor(this, R.color.btnDisabled);
        mBtnEnabledTextColor = ContextCompat.getColor(this, R.color.btnEnabledText);
        mBtnDisabledTextColor = ContextCompat.getColor(this, R.color.btnDisabledText);


        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdd();
            }
        });

        // Must exist before getPrinters below, which posts to it; the posted message is handled
        // only after onCreate returns.
        mHandler = new ThisHandler(getMainLooper());

        // initRecyclerView runs first so that mPrintersAdapter exists before any loaded printers
        // are handed to it.
        initRecyclerView(savedInstanceState); //RecyclerView setup
        getPrinters();
    }

    /**
     * Loads the printers again when a load was cancelled in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Calls handleGetPrinters directly and so creates a new task, because a cancelled
        // AsyncTask instance cannot be executed again.
        if (null != mGetPrintersTask && mGetPrintersTask.isCancelled()) {
            handleGetPrinters();
        }
    }

    /**
     * A cancelled AsyncTask receives onCancelled instead of onPostExecute, so its results are not
     * applied to the list, and the progress dialog that onPostExecute would dismiss goes here.
     */
    @Override
    protected void onStop() {
        if (null != mGetPrintersTask) {
            mGetPrintersTask.cancel(true);
        }

        if (null != mAddPrintersTask) {
            mAddPrintersTask.cancel(true);
        }

        if (null != mProgressDialog) {
            mProgressDialog.dismiss();
        }
        super.onStop();
    }

    private void initRecyclerView(Bundle savedInstanceState) {
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_printers);

        //Fixed size
        mRecyclerView.setHasFixedSize(true);

        //LinearLayout
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        //Adapter
        mPrintersAdapter = new SelectablePrintersAdapter(this, this);
        // Both arguments are this activity, which implements
        // SelectablePrintersAdapter.PrinterItemListener; selection changes come back through
        // onPrinterSelectionChanged and refresh the menus and the FAB.
        mRecyclerView.setAdapter(mPrintersAdapter);

        //Decorator
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_printers, menu);

        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The SearchView gets the searchable configuration registered for this activity's
        // component from SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // mEditSearch is the SearchView's inner text field, found by the id search_src_text; its
        // text drives the filtering in onQueryTextChange.
        mEditSearch = (EditText) searchView.findViewById(R.id.search_src_text);
        mEditSearch.setHintTextColor(getResources().getColor(R.color.colorTextWhite));

        // Both callbacks return true, so the search item is allowed to expand and collapse
        // normally.
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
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

                // Returning false lets the SearchView carry out its default close handling.
                return false;
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                // Returning true marks the submit as handled, so the SearchView performs no
                // default search action; filtering already happens on every change.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                String strFilter = mEditSearch.getText().toString();

                // Filtering runs on each keystroke and can change the item count, which
                // updateMenus uses to enable or disable the menu items.
                mPrintersAdapter.filter(strFilter);
                updateMenus(); //The printers count may have been changed

                return true;
            }
        });

        // Stored before updateMenus, which returns early while mOptionsMenu is null.
        mOptionsMenu = menu;
        updateMenus();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            onRefresh();
            return true;
        }
        else if (id == R.id.action_select_all) {
            onSelectAll();
            // Select all changes the selection count, so the FAB state is refreshed.
            updateMenus();
            return true;
        }
        else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateMenus() {
        // The printers can arrive before the menu exists; onCreateOptionsMenu updates it then.
        if (mOptionsMenu == null) return;

        boolean bByDestination = true;
        // Select all and search are enabled only when the adapter has at least one item.
        boolean bHasPrinters = (null != mPrintersAdapter && mPrintersAdapter.getItemCount() > 0); //Select all-enabled
        boolean bEnabled = bHasPrinters && bByDestination;

        MenuItem item = mOptionsMenu.findItem(R.id.action_select_all);
        // Each item is touched only when its enabled state changes; the SRC_ATOP filter tints the
        // whole icon in the enabled or disabled colour.
        if (item.isEnabled() != bEnabled) {
            item.setEnabled(bEnabled);
            item.getIcon().setColorFilter(new PorterDuffColorFilter(bEnabled ? mBtnEnabledColor : mBtnDisabledColor, PorterDuff.Mode.SRC_ATOP));
        }

        item = mOptionsMenu.findItem(R.id.action_search);
        if (item.isEnabled() != bEnabled) {
            item.setEnabled(bEnabled);
            item.getIcon().setColorFilter(new PorterDuffColorFilter(bEnabled ? mBtnEnabledColor : mBtnDisabledColor, PorterDuff.Mode.SRC_ATOP));
        }

        // The FAB also needs at least one selected printer: with 5 printers and 0 selected, search
        // stays enabled and the FAB is disabled.
        if (bEnabled) {
            bEnabled = (mPrintersAdapter.getSelectedItemCount() > 0);
        }
        if (mFab.isEnabled() != bEnabled) {
            mFab.setEnabled(bEnabled);

            int fabBgColor = bEnabled ? mFabEnabledColor : mFabDisabledColor;
            int fabColor = bEnabled ? mFabEnabledTextColor : mFabDisabledTextColor;
            mFab.setBackgroundTintList(ColorStateList.valueOf(fabBgColor));
            mFab.setColorFilter(new PorterDuffColorFilter(fabColor, PorterDuff.Mode.SRC_ATOP));
        }
    }

    private void onSelectAll() {
        if (null != mPrintersAdapter) {
            // Select all toggles: with 3 printers and 3 selected it clears the selection, and with
            // 2 of 3 selected it selects all.
            if (mPrintersAdapter.getItemCount() == mPrintersAdapter.getSelectedItemCount()) {
                mPrintersAdapter.deSelectAll();
            }
            else {
                mPrintersAdapter.selectAll();
            }
        }
    }

    /**
     * Refresh the printers list
     */
    private void onRefresh() {
        getPrinters();
    }

    /**
     * Initiate a new add device printer procedure
     */
    private void onAdd() {
        // The selected printers travel in the message's obj and reach handleAddPrinters through
        // ThisHandler.
        ArrayList<PrinterInfo> printers = mPrintersAdapter.getSelectedPrinters();

        Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_ADD_PRINTERS, printers);
        mHandler.sendMessage(msg);
    }

    /**
     * A new printer was added. We can return back to the main activity
     */
    private void onAdded() {
        // The result intent carries no extras; RESULT_OK alone tells the caller that printers were
        // mapped.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPrinterClicked(PrinterInfo printer) {

    }

    /**
     * Handle printer selection change event
     * Used to enable / disable UI UX (buttons, lists, etc.)
     */
    @Override
    public void onPrinterSelectionChanged() {
        updateMenus();
    }


    //PRINTER MANAGEMENT METHODS (BEGIN)

    /**
     * Get mappable printers list
     */
    private void getPrinters() {
        // The Integer 0 goes into msg.obj and is never read by handleMessage for this code.
        Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_GET_PRINTERS, 0);
        mHandler.sendMessage(msg);
    }

    /**
     * Get the new printers list
     */
    private void handleGetPrinters() {
        // A new task each time, since an AsyncTask instance runs only once; the field lets onStop
        // cancel it and onStart detect the cancel.
        mGetPrintersTask = new GetPrintersTask();
        mGetPrintersTask.execute();
    }

    /**
     * Add new printers to the device
     */
    private void handleAddPrinters(ArrayList<PrinterInfo> printers) {
        //Execute async task - Map printers to the proximity device
        mAddPrintersTask = new AddPrintersTask(printers);
        mAddPrintersTask.execute();
    }

    //PRINTER MANAGEMENT METHODS (END)

    /**
     * Printers refresh task
     */
    private class GetPrintersTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when the client returns null, and shown in the error toast.
         */
        private String mLastError;
        private ArrayList<PrinterInfo> mPrinters;

        @Override
        protected void onPreExecute() {
            if (null != mProgressDialog) {
                Log.e(LOG_TAG, "GetPrintersTask.onPreExecute(): Progress dialog is not null!");
            }
            // Indeterminate dialog, shown until onPostExecute or onStop dismisses it.
            mProgressDialog = ProgressDialog.show(PrintersActivity.this, "", mResources.getString(R.string.get_printers_message), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            InfinityCloudClient client = new InfinityCloudClient();

            //Get mappable (selectable) printers
            ArrayList<PrinterInfo> allMappablePrinters = client.getMappablePrinters();
            // A null list from getMappablePrinters means failure, and the error text is read from
            // the same client.
            if (null == allMappablePrinters) {
                mLastError = client.getLastError();
            }
            else {
                //Filter printers that could be assigned to the device
                mPrinters = new ArrayList<>();
                // Printers the device already has are skipped: for mappable ids A, B, C and device
                // ids {B}, the list becomes A, C.
                for (PrinterInfo pi : allMappablePrinters) {
                    if (!mDevicePrinterIds.contains(pi.getPrinterId())) {
                        mPrinters.add(pi);
                    }
                }
            }

            // false when the task was cancelled or the client failed; a cancelled task's result
            // goes to onCancelled instead, so onPostExecute sees false only when the client
            // failed.
            return !isCancelled() && null != mPrinters;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared here so that onStart restarts only a load that was cancelled before it
            // finished.
            mGetPrintersTask = null;

            if (null != mProgressDialog) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (success) {
                mPrintersAdapter.setPrinters(mPrinters); //Direct printer list replacement
                mPrintersAdapter.notifyDataSetChanged();

                updateMenus();
            }
            else {
                // The toast text is built from the fixed resource message and mLastError.
                Toast.makeText(PrintersActivity.this, new ErrorMessageBuilder(mResources.getString(R.string.error_get_printers), mLastError).getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Add device printer task
     * Map printers
     */
    private class AddPrintersTask extends AsyncTask<Void, PrinterInfo, Boolean> {

        /**
         * The printers to map, in the order they are sent; the list size sets the progress
         * maximum.
         */
        ArrayList<PrinterInfo> mPrinters;

        private int mPrintersAdded;
        private String mLastError;
        /**
         * Set when the user cancels the progress dialog; doInBackground checks this field after
         * each printer instead of the AsyncTask cancel state.
         */
        private boolean mCancelled;

        AddPrintersTask(ArrayList<PrinterInfo> printers) {
            mPrinters = printers;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(PrintersActivity.this);
            mProgressDialog.setMessage(mResources.getString(R.string.add_device_printers_message));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setIndeterminate(false);
            // Cancelable, so the user can stop the loop; the printer in progress still finishes
            // first.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setMax(mPrinters.size());
            mProgressDialog.setProgress(0);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mCancelled = true;
                }
            });
            mProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean bRet = true;
            InfinityCloudClient client = new InfinityCloudClient();

            // Printers are mapped one at a time; a failure does not stop the loop, and mLastError
            // keeps the text of the latest failure only.
            for (PrinterInfo printer : mPrinters) {
                if (client.addDevicePrinter(mDevice, printer)) {
                    ++mPrintersAdded;
                }
                else {
                    //Error
                    bRet = false;
                    mLastError = client.getLastError();
                }

                //Publish progress
                publishProgress(printer);

                // The cancel check comes after publishProgress, so the printer just attempted is
                // still counted in the bar and removed from the list.
                if (mCancelled) {
                    break;
                }
            }

            // true only if each attempted printer was mapped, including when a cancel ended the
            // loop early; for example, 3 printers with the second failing give mPrintersAdded 2
            // and false.
            return bRet;

        }

        @Override
        protected void onProgressUpdate(PrinterInfo... values) {
            // Runs on the UI thread once per attempted printer, so the bar reaches the list size
            // unless a cancel ended the loop early.
            mProgressDialog.incrementProgressBy(1);

            if (null != values && values.length == 1) {
                PrinterInfo printer = values[0];
                mPrintersAdapter.removePrinter(printer); //Remove printer from the list (already added)
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (null != mProgressDialog) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (success) {
                // The success message is formatted with the number of mapped printers, then
                // onAdded finishes the activity.
                Toast.makeText(PrintersActivity.this,
                        String.format(mResources.getString(R.string.add_device_printers_success_fmt), mPrintersAdded),
                        Toast.LENGTH_SHORT).show();
                onAdded();
            }
            else {
                // On failure the activity stays open, and mLastError supplies the detail text.
                Toast.makeText(PrintersActivity.this, new ErrorMessageBuilder(mResources.getString(R.string.error_add_device_printers), mLastError).getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Dispatches the get and add printer tasks on the main looper
     */
    private final class ThisHandler extends Handler {

        /**
         * Message codes: the get message carries no data, and the add message carries the selected
         * printers in obj.
         */
        static final int MSG_HANDLE_GET_PRINTERS = 100;
        static final int MSG_HANDLE_ADD_PRINTERS = 101;

        ThisHandler(Looper looper) {
            // Bound to the given looper with no callback, so every message is dispatched to
            // handleMessage.
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HANDLE_GET_PRINTERS:
                    handleGetPrinters();
                    break;
                case MSG_HANDLE_ADD_PRINTERS:
                    // Unchecked cast; only onAdd sends this code, and it always puts an ArrayList
                    // of PrinterInfo in obj.
                    handleAddPrinters((ArrayList<PrinterInfo>)msg.obj);
                    break;
            }
        }
    }

    /**
     * Set in onCreateOptionsMenu and null until the options menu has been created.
     */
    EditText mEditSearch;
}
