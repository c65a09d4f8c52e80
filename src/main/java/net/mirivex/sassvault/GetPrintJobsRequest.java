/*
 * Builds a GET request for print jobs filtered by an integer status placed in the path, so status
 * 2 gives "/api/printjobs/2". Response.read turns the JSON array reply into PrintJob objects in
 * mPrintJobs.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class GetPrintJobsRequest extends InfinityCloudRequest {
    private static final String TAG = GetPrintJobsRequest.class.getSimpleName();

    private static final String API_URL_FRAGMENT_FMT = "/api/printjobs/%d";

    public class Response implements ResponseBody {
        public void read(JsonReader reader) throws IOException {
            // beginArray runs before the list is created, so a reply that is not an array throws
            // and leaves mPrintJobs as it was, null on a first read.
            reader.beginArray();

            mPrintJobs = new ArrayList<PrintJob>();

            while(reader.hasNext()) {
                mPrintJobs.add(new PrintJob(reader));
            }

            reader.endArray();
        }
    }

    private ArrayList<PrintJob> mPrintJobs;

    public ArrayList<PrintJob> getPrintJobs() { return mPrintJobs; }

    public GetPrintJobsRequest(int status, String serverBaseUrl, AuthInfo authInfo, OnRequestErrorListener listener) {
        super("GET", serverBaseUrl, String.format(API_URL_FRAGMENT_FMT, status), authInfo, listener);
        setResponseBody(new Response());
    }
}
