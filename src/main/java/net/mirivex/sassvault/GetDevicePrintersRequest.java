/*
 * Builds a GET request for the printers linked to one proximity device, with the device id
 * formatted into the path, for example 7 gives "/api/proximitydevices/printers/7". setResponseBody
 * registers Response, whose read expects a JSON array and turns each element into a PrinterInfo.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class GetDevicePrintersRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT_FMT = "/api/proximitydevices/printers/%d";

    public class Response implements ResponseBody {
        public void read(JsonReader reader) throws IOException {
            mPrinters = new ArrayList<PrinterInfo>();

            reader.beginArray();

            while(reader.hasNext()) {
                mPrinters.add(new PrinterInfo(reader));
            }

            reader.endArray();
        }
    }

    /**
     * Null until a reply is read; each read replaces it with a new list, which is empty for an
     * empty array.
     */
    ArrayList<PrinterInfo> mPrinters;

    public ArrayList<PrinterInfo> getPrinters() {
        return mPrinters;
    }

    public GetDevicePrintersRequest(int proximityDeviceId, String serverBaseUrl, AuthInfo authInfo, OnRequestErrorListener listener) {
        super("GET", serverBaseUrl, String.format(API_URL_FRAGMENT_FMT, proximityDeviceId), authInfo, listener);
        setResponseBody(new Response());
    }
}
