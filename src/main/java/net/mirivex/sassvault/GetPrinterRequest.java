/*
 * Builds a GET request for one printer's details by string id placed in the path; Response.read
 * parses the single reply object into mPrinter, which stays null until a reply is read.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;

public class GetPrinterRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT_FMT = "/api/printers/info/%s";

    public class Response implements ResponseBody {
        public void read(JsonReader reader) throws IOException {
            mPrinter = new PrinterInfo(reader);
        }
    }

    PrinterInfo mPrinter;

    public PrinterInfo getPrinter() {
      return mPrinter;
    }

    public GetPrinterRequest(String printerId, String serverBaseUrl, AuthInfo authInfo, OnRequestErrorListener listener) {
        // The id is inserted as given, so "P1" gives "/api/printers/info/P1".
        super("GET", serverBaseUrl, String.format(API_URL_FRAGMENT_FMT, printerId), authInfo, listener);
        setResponseBody(new Response());
    }
}
