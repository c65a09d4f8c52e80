/*
 * Builds a GET request with a fixed path and no parameters, whose reply is a JSON array read into
 * mPrinters as one PrinterInfo per element. The list is null until Response.read runs, and an
 * empty array gives an empty list rather than null.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class GetMappablePrintersRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT = "/api/proximitydevices/printers/mappable";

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
     * Exposed through getPrinterInfos and filled only by Response.read.
     */
    ArrayList<PrinterInfo> mPrinters;

    public ArrayList<PrinterInfo> getPrinterInfos() {
        return mPrinters;
    }

    public GetMappablePrintersRequest(String serverBaseUrl, AuthInfo authInfo, OnRequestErrorListener listener) {
      super("GET", serverBaseUrl, API_URL_FRAGMENT, authInfo, listener);
      setResponseBody(new Response());
    }
}
