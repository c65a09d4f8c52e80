/*
 * Builds a DELETE to /api/proximitydevices that sends the device as JSON and reads the reply back
 * as a Device.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class DeleteDeviceRequest extends InfinityCloudRequest
{
    private static final String API_URL_FRAGMENT = "/api/proximitydevices";

    /**
     * Serialized by Request.write; Response.read replaces it with the Device parsed from the
     * server's reply, so once the reply is read it holds the server's version.
     */
    private Device mDevice;

    public DeleteDeviceRequest(Device device, String serverUrl, AuthInfo authInfo, OnRequestErrorListener onRequestErrorListener)
    {
        super("DELETE", serverUrl, API_URL_FRAGMENT, authInfo, onRequestErrorListener);
        mDevice =  device;

        setRequestBody(new Request());
        setResponseBody(new Response());
    }

    public class
    Request implements InfinityCloudRequest.RequestBody
    {
        @Override
        public void write(JsonWriter jw) throws IOException
        {
            mDevice.toWriter(jw);
        }
    }

    public class
    Response implements InfinityCloudRequest.ResponseBody
    {
        @Override
        public void read(JsonReader jr) throws IOException
        {
            mDevice = new Device(jr);
        }
    }
}
