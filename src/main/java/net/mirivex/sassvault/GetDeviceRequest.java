/*
 * Builds a GET request that looks up one proximity device by type code and data string, both
 * placed in the path, and parses the single reply object into mDevice through Device's streaming
 * constructor.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;

public class GetDeviceRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT_FMT = "/api/proximitydevices/type/%d/data/%s";

    public class DeviceResponse implements ResponseBody {
        public void read(JsonReader reader) throws IOException {
            mDevice = new Device(reader);
        }
    }

    Device mDevice;

    public Device getDevice() {
      return mDevice;
    }

    public GetDeviceRequest(int type, String data, String serverBaseUrl, AuthInfo authInfo, OnRequestErrorListener listener) {
        // The data string is inserted as given, so type 0 and "abc" give
        // "/api/proximitydevices/type/0/data/abc".
        super("GET", serverBaseUrl, String.format(API_URL_FRAGMENT_FMT, type, data), authInfo, listener);
        setResponseBody(new DeviceResponse());
    }
}
