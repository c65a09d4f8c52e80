/*
 * Screen where the user picks how to scan for a printer. Tapping the QR code, beacon or NFC button
 * finishes the activity with RESULT_OK and the chosen method as an int extra.
 */
package net.mirivex.sassvault;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ScanForPrinterMethodActivity extends AppCompatActivity {
    public static final String EXTRA_SCAN_METHOD_KEY = "ScanMethod";

    /**
     * Values returned under EXTRA_SCAN_METHOD_KEY; 0 is kept free to mean no method.
     */
    public static final int SCAN_METHOD_QR_CODE = 1;
    public static final int SCAN_METHOD_IBEACON = 2;
    public static final int SCAN_METHOD_NFC = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_for_printer_method);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The up arrow just closes the screen, leaving the result unset.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onButtonClick(View view) {
        int scanMethod = 0;
        int id = view.getId();
        if (id == R.id.qrcodeButton) {
            scanMethod = SCAN_METHOD_QR_CODE;
        } else if (id == R.id.beaconButton) {
            scanMethod = SCAN_METHOD_IBEACON;
        } else if (id == R.id.nfcButton) {
            scanMethod = SCAN_METHOD_NFC;
        }
        // Clicks from any other view leave scanMethod at 0, so no result is set and the screen
        // stays open.
        if (scanMethod != 0) {
            Intent data = new Intent();
            data.putExtra(EXTRA_SCAN_METHOD_KEY, scanMethod);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
