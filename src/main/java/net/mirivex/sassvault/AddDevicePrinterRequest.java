/*
 * Builds a POST request that links a proximity device to a printer. The constructor copies the
 * device id and description and the printer id and name into a DTO. The inner Request body
 * serializes that DTO whenever the base request writes its body.
 */
package net.mirivex.sassvault;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * Adds device printer through InfinityCloud REST API.
 */
public class AddDevicePrinterRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT = "/api/proximitydevices/printer";
    /**
     * Filled once in the constructor. The inner Request reads it at write time, so any change made
     * before the body is written is sent.
     */
    ProximityDevicePrinterDto mDto;

    public class Request implements RequestBody {
        @Override
        public void write(JsonWriter jsonWriter) throws IOException {
            // Delegates to the DTO, so the JSON layout is whatever
            // ProximityDevicePrinterDto.toWriter emits.
            mDto.toWriter(jsonWriter);
        }
    }

    public AddDevicePrinterRequest(
            Device device,
            PrinterInfo printerInfo,
            String cloudUrl,
            AuthInfo authInfo,
            OnRequestErrorListener onRequestErrorListener) {
        super("POST", cloudUrl, API_URL_FRAGMENT,
                authInfo, onRequestErrorListener);

        mDto = new ProximityDevicePrinterDto(device.getProximityDeviceId(),
                printerInfo.getPrinterId(),
                device.getDescription(),
                printerInfo.getName());
        setRequestBody(new Request());
    }
}
