/*
 * Builds a POST to the print-job release endpoint. The request body carries a PIN and a list of
 * release queues, and the response body parses a JSON array into PrintJobStatus objects. The
 * constructor attaches both bodies, so getPrintJobStatuses returns what the response parsed once
 * the request has run.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

public class ReleasePrintJobsRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT = "/api/printjobs/release/v2";

    /**
     * Stays null until Response.read runs; each read replaces it with a fresh list.
     */
    private ArrayList<PrintJobStatus> mPrintJobStatuses;

    public ArrayList<PrintJobStatus> getPrintJobStatuses() {
        return mPrintJobStatuses;
    }


    public class Request implements InfinityCloudRequest.RequestBody {
        private String mPin;
        private ArrayList<PrintJobReleaseQueue> mReleaseQueues;

        Request(String pin, ArrayList<PrintJobReleaseQueue> releaseQueues) {
            mPin = pin;
            mReleaseQueues = releaseQueues;
        }

        public void write(JsonWriter out) throws IOException {
            out.beginObject();
            out.name("Pin").value(mPin);
            out.name("ReleaseQueues");
            out.beginArray();

            // Each queue writes its own element, so the element's JSON shape is set by
            // PrintJobReleaseQueue.
            for (PrintJobReleaseQueue releaseQueue: mReleaseQueues)
                releaseQueue.toWriter(out);

            out.endArray();
            out.endObject();
        }
    }


    public class Response implements InfinityCloudRequest.ResponseBody {
        public void read(JsonReader in) throws IOException {
            mPrintJobStatuses = new ArrayList<>();

            // The response must be a top-level JSON array, and the PrintJobStatus constructor
            // reads each element.
            in.beginArray();

            while (in.hasNext()) {
                mPrintJobStatuses.add(new PrintJobStatus(in));
            }

            in.endArray();
        }
    }

    public ReleasePrintJobsRequest(String pin, ArrayList<PrintJobReleaseQueue> releaseQueues, String serverBaseUrl, AuthInfo authInfo, OnRequestErrorListener listener) {
        super("POST", serverBaseUrl, API_URL_FRAGMENT, authInfo, listener);
        this.setRequestBody(new Request(pin, releaseQueues));
        this.setResponseBody(new Response());
    }
}
