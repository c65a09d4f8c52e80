/*
 * Lets the user edit the page range, copy count and collation of one release queue entry, then
 * hands the entry back to the caller. onCreate rebuilds the entry from a JSON string extra, shows
 * the document name and date from plain string extras, and fills the controls from the entry. The
 * save button runs validate, which writes the page range into the entry only when it passes.
 * onSave then copies in the copies and collate values and returns the entry as JSON with
 * RESULT_OK. Leaving through back or the home button finishes without these steps.
 */
package net.mirivex.sassvault;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintJobPropertiesActivity extends AppCompatActivity {
    public static final String EXTRA_DOCUMENT_NAME = "DocumentName";
    public static final String EXTRA_DOCUMENT_DATE = "DocumentDate";
    public static final String EXTRA_PRINT_JOB_RELEASE_QUEUE = "PrintJobReleaseQueue";

    /**
     * Rebuilt from the intent in onCreate and changed in place by validate and onSave; this whole
     * object is what goes back to the caller.
     */
    private PrintJobReleaseQueue mPrintJobReleaseQueue;

    CheckBox mAllPagesCheck;
    EditText mPageRangeEdit;
    NumberPicker mCopiesPicker;
    CheckBox mCollateCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_job_properties);

        // Retrieve PrintJobReleaseQueue object
        try {
            // Exceptions are swallowed here, so the later reads of mPrintJobReleaseQueue depend on
            // this extra holding JSON that fromJson accepts.
            String printJobReleaseQueueJson = getIntent().getStringExtra(EXTRA_PRINT_JOB_RELEASE_QUEUE);
            mPrintJobReleaseQueue = new PrintJobReleaseQueue(new JSONObject(printJobReleaseQueueJson));
        } catch (Exception e) {
        }

        // Document name
        TextView tvName = (TextView) findViewById(R.id.activity_print_job_properties_tv_document_name);
        tvName.setText(getIntent().getStringExtra(EXTRA_DOCUMENT_NAME));

        // Document date
        TextView tvDate = (TextView) findViewById(R.id.activity_print_job_properties_tv_document_date);
        tvDate.setText(getIntent().getStringExtra(EXTRA_DOCUMENT_DATE));

        mAllPagesCheck = (CheckBox) findViewById(R.id.allPages);
        mPageRangeEdit = (EditText) findViewById(R.id.pageRange);

        mCopiesPicker = (NumberPicker) findViewById(R.id.copies);

        mCollateCheck = (CheckBox) findViewById(R.id.collate);

        // Set listener for all pages check
        boolean allPages = mPrintJobReleaseQueue.mPageCount == (mPrintJobReleaseQueue.mEndPage - mPrintJobReleaseQueue.mStartPage + 1);
        mAllPagesCheck.setChecked(allPages);
        if (allPages) {
            mPageRangeEdit.setEnabled(false);
        } else {
            if ((mPrintJobReleaseQueue.mEndPage - mPrintJobReleaseQueue.mStartPage + 1) == mPrintJobReleaseQueue.mPageCount) {
                mPageRangeEdit.setText("");
            } else {
                mPageRangeEdit.setText(String.format("%1$d-%2$d", mPrintJobReleaseQueue.mStartPage, mPrintJobReleaseQueue.mEndPage));
            }
        }
        // Only enables or disables the field. Its text is kept, and validate ignores it while the
        // box is checked.
        mAllPagesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPageRangeEdit.setEnabled(!isChecked);
            }
        });

        // Set listener for copies number picker
        mCopiesPicker.setMinValue(1);
        mCopiesPicker.setMaxValue(99);
        mCopiesPicker.setWrapSelectorWheel(false);
        mCopiesPicker.setValue(mPrintJobReleaseQueue.mCopies);
        // Collation only matters with more than one copy, so the checkbox is enabled from 2 copies
        // up; its checked state is kept.
        mCopiesPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCollateCheck.setEnabled(newVal > 1);
            }
        });

        // Set collate states
        mCollateCheck.setChecked(mPrintJobReleaseQueue.mCollate != 0);
        mCollateCheck.setEnabled(mPrintJobReleaseQueue.mCopies > 1);

        // Save button
        Button saveButton = (Button) findViewById(R.id.activity_print_job_properties_btn_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PrintJobPropertiesActivity.this.finish();
    }

    /**
     * validate must run first because it stores the page range into the entry; when it fails, the
     * activity stays open with the error shown on the range field.
     */
    private void onSave() {
        // Save current values
        if (!validate()) {
            return;
        }

        mPrintJobReleaseQueue.mCopies = mCopiesPicker.getValue();
        // Collate is forced to 0 for a single copy even if the box is still checked: 1 copy with
        // the box checked saves 0, while 3 copies with the box checked saves 1.
        mPrintJobReleaseQueue.mCollate = ((mPrintJobReleaseQueue.mCopies > 1) && mCollateCheck.isChecked()) ? 1 : 0;

        // Return current values to the caller
        Intent data = new Intent();
        // If toJson throws, no result is set and the activity stays open.
        try {
            data.putExtra(EXTRA_PRINT_JOB_RELEASE_QUEUE, mPrintJobReleaseQueue.toJson().toString());
            PrintJobPropertiesActivity.this.setResult(RESULT_OK, data);
            PrintJobPropertiesActivity.this.finish();
        } catch (JSONException e) {
        }
    }

    /**
     * Writes the range into the entry only on success, so a rejected entry keeps its previous
     * range; with all pages checked, the range becomes 1 to the page count and always passes.
     */
    boolean validate() {
        boolean valid = true;

        // Check page range
        if (!mAllPagesCheck.isChecked()) {
            String pageRange = mPageRangeEdit.getText().toString().trim();
            // Check that page range has the form "start" or "start-end", of at most nine digits
            // each, so that both fit in an int
            Pattern pattern = Pattern.compile("\\d{1,9}(\\-\\d{1,9})?");
            Matcher matcher = pattern.matcher(pageRange);
            valid = matcher.matches();
            if (valid) {
                // Check that start can be converted to int
                String[] range = matcher.group(0).split("\\-");
                int start = Integer.parseInt(range[0]);
                int end = start;
                if (range.length > 1) {
                    end = Integer.parseInt(range[1]);
                }
                // With 10 pages, "2-4" gives 2 to 4 and "5" gives 5 to 5, while "4-2" fails end >=
                // start, "0" fails start >= 1 and "3-12" fails end <= 10.
                valid = (start >= 1) && (end >= start) && (end <= mPrintJobReleaseQueue.mPageCount);
                if (valid) {
                    mPrintJobReleaseQueue.mStartPage = start;
                    mPrintJobReleaseQueue.mEndPage = end;
                }
            }
        } else {
            mPrintJobReleaseQueue.mStartPage = 1;
            mPrintJobReleaseQueue.mEndPage = mPrintJobReleaseQueue.mPageCount;
        }
        if (!valid) {
            mPageRangeEdit.setError("Invalid page range");
        } else {
            mPageRangeEdit.setError(null);
        }

        return valid;
    }

    /**
     * Requires a non-empty string that matches Android's email address pattern.
     */
    private static final boolean isUsernameValid(String username) {
        if (username == null || username.isEmpty()) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(username).matches();
    }

    private static final boolean isPasswordValid(String password) {
        return password != null && !password.isEmpty();
    }
}
