/*
 * Builds a POST to /api/printjobs/delete/v2 that carries a PIN and a list of print job ids. It
 * parses the reply, a JSON array, into one PrintJobStatus per element.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeletePrintJobsRequest extends InfinityCloudRequest
{
    private final static String API_URL_FRAGMENT = "/api/printjobs/delete/v2";

    private ArrayList<PrintJobStatus> mPrintJobStatuses;

    /**
     * Null until Response.read has run, and each read replaces the list.
     */
    public ArrayList<PrintJobStatus> getPrintJobStatuses() { return mPrintJobStatuses; }

    public DeletePrintJobsRequest(String pin, List<Long> printJobIds, String serverUrl, AuthInfo authInfo, OnRequestErrorListener onRequestErrorListener)
    {
        super("POST", serverUrl, API_URL_FRAGMENT, authInfo, onRequestErrorListener);

        setRequestBody(new Request(pin, printJobIds));
        setResponseBody(new Response());
    }

    public class Request implements InfinityCloudRequest.RequestBody
    {
        private String mPin;
        private List<Long> mPrintJobIds;

        Request(String pin, List<Long> printJobIds)
        {
            mPin = pin;
            mPrintJobIds = printJobIds;
        }

        /**
         * Writes an object such as {"Pin":"1234","PrintJobIds":[5,7]} for pin 1234 with ids 5 and
         * 7; an empty id list gives an empty array.
         */
        @Override
        public void write(JsonWriter jw) throws IOException
        {
            jw.beginObject();
            jw.name("Pin").value(mPin);
            jw.name("PrintJobIds");
            jw.beginArray();
            // Each Long is unboxed, so a null id in the list throws NullPointerException.
            for (long id: mPrintJobIds)
                jw.value(id);
            jw.endArray();
            jw.endObject();
        }
    }

    public class Response implements InfinityCloudRequest.ResponseBody
    {
        @Override
        public void read(JsonReader jr) throws IOException
        {
            mPrintJobStatuses = new ArrayList<>();

            // The reply must be a top-level array, and the PrintJobStatus constructor must consume
            // exactly one element so that hasNext moves on.
            jr.beginArray();
            while (jr.hasNext())
            {
                mPrintJobStatuses.add(new PrintJobStatus(jr));
            }
            jr.endArray();
        }
    }
}
