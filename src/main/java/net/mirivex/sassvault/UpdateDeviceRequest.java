/*
 * Builds a PUT request to /api/proximitydevices on the given server, with a body that serializes
 * the given device as JSON.
 */
package net.mirivex.sassvault;

import android.util.JsonWriter;

import androidx.annotation.NonNull;

import java.io.IOException;

public class UpdateDeviceRequest extends InfinityCloudRequest {

    private final static String API_URL_FRAGMENT = "/api/proximitydevices";

    /**
     * A non-static inner class, so write reads the outer mDevice at the moment the body is
     * written.
     */
    public class Request implements RequestBody {

        @Override
        public void write( @NonNull JsonWriter writer ) throws IOException {
            mDevice.toWriter(writer);
        }
    }

    private Device mDevice;

    public UpdateDeviceRequest( Device device, String serverBaseUrl, final AuthInfo authInfo, OnRequestErrorListener errorListener ) {
        super( "PUT", serverBaseUrl, API_URL_FRAGMENT, authInfo, errorListener );
        mDevice = device;
        this.setRequestBody( new Request() );
    }
}
