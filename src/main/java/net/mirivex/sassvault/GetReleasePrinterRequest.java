/*
 * Builds a GET request for the release printer details of one printer id placed in the path;
 * ReleasePrinterResponse.read parses the single reply object into mReleasePrinter, which stays
 * null until a reply is read.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;

public class GetReleasePrinterRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT_FMT = "/api/renderstations/mobile/release/printer/%s";

    public class ReleasePrinterResponse implements ResponseBody {
        public void read(JsonReader reader) throws IOException {
            mReleasePrinter = new ReleasePrinter(reader);
        }
    }

    ReleasePrinter mReleasePrinter;

    public ReleasePrinter getReleasePrinter() {
      return mReleasePrinter;
    }

    public GetReleasePrinterRequest(String printerId, String serverBaseUrl, AuthInfo authInfo, OnRequestErrorListener listener) {
        // The id is inserted as given, so "P1" gives
        // "/api/renderstations/mobile/release/printer/P1".
        super("GET", serverBaseUrl, String.format(API_URL_FRAGMENT_FMT, printerId), authInfo, listener);
        setResponseBody(new ReleasePrinterResponse());
    }
}
