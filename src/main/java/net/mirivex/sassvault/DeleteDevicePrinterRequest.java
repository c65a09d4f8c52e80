/*
 * Builds a DELETE to /api/proximitydevices/printer whose JSON body is a ProximityDevicePrinterDto
 * for one device and printer pair; no response body is set.
 */
package net.mirivex.sassvault;

import android.util.JsonWriter;

import java.io.IOException;

public class DeleteDevicePrinterRequest extends InfinityCloudRequest
{
    private static final String
            API_URL_FRAGMENT = "/api/proximitydevices/printer";


    /**
     * Built once in the constructor from the device's id and description and the printer's id and
     * name, then written out by Request.write.
     */
    ProximityDevicePrinterDto mDto;

    public
    DeleteDevicePrinterRequest(Device device, PrinterInfo printer, String serverUrl, AuthInfo authInfo, OnRequestErrorListener onRequestErrorListener)
    {
        super("DELETE", serverUrl, API_URL_FRAGMENT, authInfo, onRequestErrorListener);

        mDto = new ProximityDevicePrinterDto(device.getProximityDeviceId(), printer.getPrinterId(),
                device.getDescription(), printer.getName());

        setRequestBody(new Request());
    }


    public class
    Request implements InfinityCloudRequest.RequestBody
    {
        @Override
        public void write(JsonWriter jw) throws IOException
        {
            mDto.toWriter(jw);
        }
    }
}
