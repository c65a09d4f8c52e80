/*
 * Pairs a device-printer mapping with the display names of the device and the printer, and reads
 * or writes all of it as a JSON object whose ProximityDevicePrinter key holds the nested mapping
 * object.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class ProximityDevicePrinterDto {
    private String mProximityDeviceName;

    private String mPrinterName;

    private ProximityDevicePrinter mProximityDevicePrinter;

    public ProximityDevicePrinterDto(int proximityDeviceId, String printerId, String proximityDeviceName, String printerName) {
        mProximityDevicePrinter = new ProximityDevicePrinter(proximityDeviceId, printerId);
        mProximityDeviceName = proximityDeviceName;
        mPrinterName = printerName;
    }

    public ProximityDevicePrinterDto(JsonReader jr) throws IOException {
        fromReader(jr);
    }

    private void fromReader(JsonReader jr) throws IOException {
        jr.beginObject();

        while (jr.hasNext()) {
            String strName = jr.nextName();
            if (strName.equals("ProximityDeviceName")) {
                mProximityDeviceName = jr.nextString();
            }
            else if (strName.equals("PrinterName")){
                mPrinterName = jr.nextString();
            }
            else if (strName.equals("ProximityDevicePrinter")) {
                // The nested reader consumes the inner object through its closing brace, so the
                // loop continues at the next outer key.
                mProximityDevicePrinter = new ProximityDevicePrinter(jr);
            }

        }

        jr.endObject();
    }

    public void toWriter(JsonWriter jw) throws IOException {
        jw.beginObject();
        jw.name("ProximityDeviceName").value(mProximityDeviceName);
        jw.name("PrinterName").value(mPrinterName);
        jw.name("ProximityDevicePrinter");
        // mProximityDevicePrinter must be set here: the field constructor always sets it, while
        // the reader constructor sets it only when the input contains the ProximityDevicePrinter
        // key.
        mProximityDevicePrinter.toWriter(jw);
        jw.endObject();
    }
}
