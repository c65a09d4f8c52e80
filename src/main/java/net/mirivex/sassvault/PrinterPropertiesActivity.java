/*
 * Shows one release printer, passed in as JSON, and lets the user pick a print profile and a paper
 * bin for it, then returns both choices to the caller. onCreate parses the printer and the current
 * profile and bin ids from the launching intent, fills both spinners and preselects the caller's
 * values. onSave maps each spinner position back to an id through its adapter and sets the ids as
 * result extras. The adapters and spinners are kept in fields so that onSave can read the
 * selections.
 */
package net.mirivex.sassvault;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Activity for setting local printer properties such profile and bin settings
 */
public class PrinterPropertiesActivity extends AppCompatActivity {

    /**
     * Intent extra keys, used both for the incoming values and for the result intent built by
     * onSave; the printer travels as a JSON string and the two ids as ints.
     */
    public static final String EXTRA_RELEASE_PRINTER = "ReleasePrinter";
    public static final String EXTRA_PRINT_PROFILE_ID = "PrintProfileId";
    public static final String EXTRA_BIN_ID = "BinId";

    private ReleasePrinter mReleasePrinter;
    private int mPrintProfileId;
    private int mBinId;

    /**
     * Both stay null when the printer has no profiles or no bins; onSave checks for that before it
     * reads a selection.
     */
    private PrintProfilesAdapter mPrintProfilesAdapter;
    private BinsAdapter mBinsAdapter;

    private Spinner mPrintProfilesSpinner;
    private Spinner mBinsSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_properties);

        try {
            mReleasePrinter = new ReleasePrinter(new JSONObject(getIntent().getStringExtra(EXTRA_RELEASE_PRINTER)));
            // Both ids default to -1 when the caller did not pass the extra.
            mPrintProfileId = getIntent().getIntExtra(EXTRA_PRINT_PROFILE_ID, -1);
            mBinId = getIntent().getIntExtra(EXTRA_BIN_ID, -1);
        }
        catch (Exception e) {
            //TODO: Error
        }

        TextView tView = (TextView)findViewById(R.id.activity_printer_properties_tv_printer_name);
        tView.setText(mReleasePrinter.mName);

        ArrayList<PrintProfile> profiles = null;
        mPrintProfilesSpinner = (Spinner)findViewById(R.id.activity_printer_properties_sp_profiles);

        // The profile spinner gets an adapter only when the printer lists profiles; otherwise
        // profiles stays null and the spinner is disabled below.
        if (mReleasePrinter.mProfiles != null && !mReleasePrinter.mProfiles.isEmpty()) {
            boolean bFoundDefault = false;
            int nDefaultIndex = -1;
            int nUserProfileIndex  = -1;
            int n = 0;
            // nUserProfileIndex keeps the first profile whose id matches the caller's. Every
            // profile is checked for the active-or-default flag, and nDefaultIndex keeps the
            // first one found.
            for (PrintProfile pr : mReleasePrinter.mProfiles) {

                //Update indexes
                if (mPrintProfileId == pr.mPrintProfileId && -1 == nUserProfileIndex) {
                    nUserProfileIndex = n;
                }
                if (pr.mActiveOrDefault) {
                    bFoundDefault = true;
                    if (-1 == nDefaultIndex) {
                        nDefaultIndex = n;
                    }
                }

                n++;
            }

            // A new list is built so that inserting the None entry below does not change
            // mReleasePrinter.mProfiles.
            profiles = new ArrayList<>(mReleasePrinter.mProfiles);
            // With a default, the caller's profile wins and the default is the fallback: for
            // profiles [10, 20 default, 30], caller id 30 selects index 2 and caller id 99 selects
            // index 1.
            if (bFoundDefault) {
                //Adjust spinner selected item index
                if (-1 == nUserProfileIndex) {
                    nUserProfileIndex = nDefaultIndex;
                }
            }
            else {
                //Add 'None' option to the profile spinner
                profiles.add(0, PrintProfile.None);
                // Without a default, None is inserted at position 0 and every other entry moves
                // down one, so a match at index 1 becomes 2, and no match selects None.
                if (-1 == nUserProfileIndex) {
                    nUserProfileIndex = 0;
                }
                else {
                    ++nUserProfileIndex;
                }
            }

            mPrintProfilesAdapter = new PrintProfilesAdapter(this, R.layout.print_profile_item_dropdown, profiles);
            mPrintProfilesSpinner.setAdapter(mPrintProfilesAdapter);
            mPrintProfilesSpinner.setSelection(nUserProfileIndex);
        }
        // Disabled when there is nothing to choose, meaning no profiles or a single entry; a
        // single profile without a default still gives two entries, None and the profile, so the
        // spinner stays enabled.
        mPrintProfilesSpinner.setEnabled(null != profiles && profiles.size() > 1);

        mBinsSpinner = (Spinner)findViewById(R.id.activity_printer_properties_sp_bins);
        // Bins use the printer's own list with no None entry; if no bin id matches, the spinner
        // keeps its initial selection.
        if (mReleasePrinter.mBins != null && !mReleasePrinter.mBins.isEmpty()) {
            mBinsAdapter = new BinsAdapter(this, R.layout.printer_bin_item_dropdown, mReleasePrinter.mBins);
            mBinsSpinner.setAdapter(mBinsAdapter);

            //Adjust spinner selected item index
            int n = 0;
            for (ReleasePrinter.Bin bin : mReleasePrinter.mBins) {
                if (mBinId == bin.mBinId) {
                    mBinsSpinner.setSelection(n);
                    break;
                }
                ++n;
            }
        }
        // Enabled only when the printer has at least two bins.
        mBinsSpinner.setEnabled(null != mReleasePrinter.mBins && mReleasePrinter.mBins.size() > 1);

        Button btnSave = (Button)findViewById(R.id.activity_printer_properties_btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Each extra is set only when its adapter exists and has items, so a missing extra means no
     * choice was offered; the id comes from the adapter item at the spinner's current position,
     * which for profiles can be the None entry.
     */
    private void onSave() {
        Intent intent = new Intent();

        if (null != mPrintProfilesAdapter && !mPrintProfilesAdapter.isEmpty()) {
            intent.putExtra(EXTRA_PRINT_PROFILE_ID, mPrintProfilesAdapter.getItem(mPrintProfilesSpinner.getSelectedItemPosition()).mPrintProfileId);
        }

        if (null != mBinsAdapter && !mBinsAdapter.isEmpty()) {
            intent.putExtra(EXTRA_BIN_ID, mBinsAdapter.getItem(mBinsSpinner.getSelectedItemPosition()).mBinId);
        }

        setResult(RESULT_OK, intent);
        finish();
    }
}
