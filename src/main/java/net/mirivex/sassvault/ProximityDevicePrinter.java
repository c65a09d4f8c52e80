/*
 * Holds one mapping of a proximity device id to a printer id and reads or writes it as a JSON
 * object with the keys ProximityDeviceId and PrinterId, using Android's streaming JsonReader and
 * JsonWriter. Reading consumes the whole object, braces included, so a caller can read it as a
 * nested value.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;

public class ProximityDevicePrinter {
    private int mProximityDeviceId;
    private String mPrinterId;

    public ProximityDevicePrinter() {
    }

    public ProximityDevicePrinter(JsonReader jr) throws IOException {
        fromReader(jr);
    }

    public ProximityDevicePrinter(int proximityDeviceId, String printerId)  {
        mProximityDeviceId = proximityDeviceId;
        mPrinterId = printerId;
    }

    /**
     * Keys may come in any order; a key that is absent leaves its field at the default, 0 for the
     * device id and null for the printer id.
     */
    private void fromReader(JsonReader jr) throws IOException {
        jr.beginObject();
        while (jr.hasNext()) {
            String strName = jr.nextName();
            if (strName.equals("ProximityDeviceId")) {
                mProximityDeviceId = jr.nextInt();
            }
            else if (strName.equals("PrinterId")) {
                // toWriter writes a null printer id as JSON null.
                if (jr.peek() == JsonToken.NULL) {
                    jr.nextNull();
                }
                else {
                    mPrinterId = jr.nextString();
                }
            }
        }
        jr.endObject();
    }

    public void toWriter(JsonWriter jw) throws IOException {
        jw.beginObject();
        jw.name("ProximityDeviceId").value(mProximityDeviceId);
        jw.name("PrinterId").value(mPrinterId);
        jw.endObject();
    }
}
