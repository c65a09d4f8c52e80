/*
 * Posts a device to the proximity-devices endpoint and parses the reply back into a Device.
 * getDevice returns the constructor's device until the response body is read, and the server's
 * version after that.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * Adds proximity device through InfinityCloud REST API.
 */
public class AddDeviceRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT = "/api/proximitydevices";
    /**
     * Shared by both inner bodies: Request serializes it and Response replaces it.
     */
    private Device                  mDevice;

    public Device getDevice() {
        return mDevice;
    }

    public class Request implements RequestBody {
        @Override
        public void write(JsonWriter jsonWriter) throws IOException {
            mDevice.toWriter(jsonWriter);
        }
    }

    public class Response implements ResponseBody {
        @Override
        public void read(JsonReader jsonReader) throws IOException {
            // Overwrites the caller's device with the parsed one, so fields the server fills in
            // become visible through getDevice.
            mDevice = new Device(jsonReader);
        }
    }

    public AddDeviceRequest(
            Device device,
            String cloudUrl,
            AuthInfo authInfo,
            OnRequestErrorListener onRequestErrorListener) {
        super("POST", cloudUrl, API_URL_FRAGMENT,
                authInfo, onRequestErrorListener);
        mDevice = device;

        // Both bodies are registered here, so this request always sends JSON and expects a JSON
        // reply.
        setRequestBody(new Request());
        setResponseBody(new Response());
    }
}
