package net.mirivex.sassvault;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the error from the most recent call. Each public call clears it first, so read isFailed,
 * getLastErrorCode and getLastError right after the call they refer to. Failures arrive through
 * onRequestError.
 */
public class InfinityCloudClient implements InfinityCloudRequest.OnRequestErrorListener {
    private static final String LOG_TAG = InfinityCloudClient.class.getSimpleName();

    private boolean mFailed;
    private int mLastErrorCode;
    private String mLastErrorMessage;


    public boolean isFailed() {
        return mFailed;
    }

    public int getLastErrorCode() {
        return mLastErrorCode;
    }

    public String getLastError() {
        return mLastErrorMessage;
    }


    /**
     * Requests new tokens using the current refresh token.
     *
     * @return token descriptor received from the server
     */
    public TokenDescriptor getRefreshToken() {
        // Sent directly rather than through sendAuthorizedRequest, so a 401 here is not retried
        // and the refresh cannot recurse.
        GetRefreshTokenRequest request = new GetRefreshTokenRequest(
                ServerInfo.instance().getServerBaseUrl(),
                ServerInfo.instance().getAuthInfo(),
                this);

        // Also clears any error left by the request that triggered the refresh.
        clearError();

        request.send();

        return request.getTokenDescriptor();
    }


    /**
     * Makes login request to the server.
     *
     * @param a_userName user name
     * @param a_password password
     * @return token descriptor received from the server
     */
    public TokenDescriptor login(final String a_userName, final String a_password) {
        // LoginRequest passes no AuthInfo, so no Authorization header is sent, and a failure is
        // not retried.
        LoginRequest request = new LoginRequest(a_userName, a_password, ServerInfo.instance().getServerBaseUrl(), this);

        clearError();

        request.send();

        // Null unless the server answered with a 2xx status and the body was read.
        return request.getTokenDescriptor();
    }


    /**
     * Makes mobile login/signup request to the server.
     *
     * @param a_cloudType identity provider type
     * @param a_identityToken identity token
     * @param a_userId user id
     * @return token descriptor received from the server
     */
    public TokenDescriptor loginMobile(final int a_cloudType, final String a_identityToken, final String a_userId) {
        // Same flow as login: no AuthInfo and no retry.
        LoginMobileRequest request = new LoginMobileRequest(a_cloudType, a_identityToken, a_userId, ServerInfo.instance().getServerBaseUrl(), this);

        clearError();

        request.send();

        return request.getTokenDescriptor();
    }


    /**
     * Sends HTTP Get Device request and returns the request's result.
     *
     * @return the device received from the server
     */
    public Device getDevice(final int a_type, final String a_uid) {
        // Falls back to the raw id if encoding throws; a null a_uid stays null.
        String uid = a_uid;
        try {
            // URL-safe Base64 keeps the id usable in the URL. For example, "ab?" encodes to "YWI_"
            // instead of "YWI/".
            uid = Base64.encodeToString(a_uid.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (Exception e) {
        }

        GetDeviceRequest request = new GetDeviceRequest(a_type, uid, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return request.getDevice();
    }


    /**
     * Sends HTTP Add Device request and returns the request's result.
     *
     * @param a_deviceToAdd device to add
     * @return the device received from the server
     */
    public Device addDevice(final Device a_deviceToAdd) {
        AddDeviceRequest request = new AddDeviceRequest(a_deviceToAdd, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        // The request holds the submitted device until a reply replaces it, so a failure gives null.
        return request.isFailed() ? null : request.getDevice();
    }


    /**
     * Sends HTTP Update Device request and returns the request's result.
     *
     * @param a_device the updated device
     * @return true if succeeded, false otherwise
     */
    public boolean updateDevice(final Device a_device) {
        UpdateDeviceRequest request = new UpdateDeviceRequest(a_device, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return !request.isFailed();
    }


    /**
     * Sends HTTP DELETE request to delete device.
     *
     * @param a_deviceToDelete device to delete
     * @return true if succeeded, false otherwise
     */
    public boolean deleteDevice(final Device a_deviceToDelete) {
        DeleteDeviceRequest request = new DeleteDeviceRequest(a_deviceToDelete, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return !request.isFailed();
    }


    /**
     * Sends HTTP GET Device Printers request to retrieve printers of a proximity device.
     *
     * @param a_proximityDeviceId the identifier of the proximity device
     * @return printer infos
     */
    public ArrayList<PrinterInfo> getDevicePrinters(final int a_proximityDeviceId) {
        GetDevicePrintersRequest request = new GetDevicePrintersRequest(a_proximityDeviceId, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return request.getPrinters();
    }


    /**
     * Sends HTTP Add Device Printer request to associate a printer with the device.
     *
     * @param a_device device to associate a printer with
     * @param a_printer printer to associate with a device
     * @return true if succeeded, false otherwise
     */
    public boolean addDevicePrinter(final Device a_device, final PrinterInfo a_printer) {
        AddDevicePrinterRequest request = new AddDevicePrinterRequest(a_device, a_printer, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return !request.isFailed();
    }


    /**
     * Delete device printer association.
     *
     * @param a_device device the printer is associated with
     * @param a_printer printer associated with the device
     * @return true if succeeded, false otherwise
     */
    public boolean deleteDevicePrinter(final Device a_device, final PrinterInfo a_printer) {
        DeleteDevicePrinterRequest request = new DeleteDevicePrinterRequest(a_device, a_printer, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return !request.isFailed();
    }


    /**
     * Sends HTTP Get Printer request to retrieve the requested printer data.
     *
     * @param a_printerId identifier of the printer to retrieve
     * @return PrinterInfo instance
     */
    public PrinterInfo getPrinter(final String a_printerId) {
        GetPrinterRequest request = new GetPrinterRequest(a_printerId, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return request.getPrinter();
    }


    /**
     * Sends HTTP Get Release Printer request to retrieve the requested release printer data.
     *
     * @param a_printerId identifier of the printer to retrieve
     * @return ReleasePrinter instance
     */
    public ReleasePrinter getReleasePrinter(final String a_printerId) {
        GetReleasePrinterRequest request = new GetReleasePrinterRequest(a_printerId, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return request.getReleasePrinter();
    }


    /**
     * Sends HTTP Get Mappable Printers request to retrieve printers available for mapping to an end point device.
     *
     * @return printer infos
     */
    public ArrayList<PrinterInfo> getMappablePrinters() {
        GetMappablePrintersRequest request = new GetMappablePrintersRequest(ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return request.getPrinterInfos();
    }


    /**
     * Sends HTTP Get Print Jobs request to retrieve print job infos for a specific status.
     *
     * @param a_status print job status, e.g. PrintJob.STATUS_NORMAL
     * @return print jobs of the selected status
     */
    public ArrayList<PrintJob> getPrintJobs(final int a_status) {
        GetPrintJobsRequest request = new GetPrintJobsRequest(a_status, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return request.getPrintJobs();
    }


    /**
     * Sends HTTP Release Print Jobs request to release print jobs on the destination printers.
     *
     * @param a_pin pin required to release a job if necessary; empty string - otherwise
     * @param a_printJobReleaseQueues print jobs to release in the destination queue format
     * @return print job statuses for the job ids
     */
    ArrayList<PrintJobStatus> releasePrintJobs(final String a_pin, final ArrayList<PrintJobReleaseQueue> a_printJobReleaseQueues) {
        ReleasePrintJobsRequest request =
                new ReleasePrintJobsRequest(a_pin, a_printJobReleaseQueues, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return request.getPrintJobStatuses();
    }


    /**
     * Sends HTTP Delete Print Job request to delete print jobs from an account.
     *
     * @param a_pin pin required to delete a job if necessary; empty string - otherwise
     * @param a_printJobIds collection of job ids to delete
     * @return print job statuses for the job ids
     */
    ArrayList<PrintJobStatus> deletePrintJobs(final String a_pin, final List<Long> a_printJobIds) {
        DeletePrintJobsRequest request =
                new DeletePrintJobsRequest(a_pin, a_printJobIds, ServerInfo.instance().getServerBaseUrl(), ServerInfo.instance().getAuthInfo(), this);

        sendAuthorizedRequest(request);

        return request.getPrintJobStatuses();
    }


    /**
     * Called by requests with -1 for I/O failures and with the HTTP status for any non-2xx
     * response.
     */
    @Override
    public void onRequestError(int a_errorCode, String a_errorMessage) {
        mFailed = true;
        mLastErrorCode = a_errorCode;
        mLastErrorMessage = a_errorMessage;
    }


    private void clearError() {
        mFailed = false;
        mLastErrorCode = 0;
        mLastErrorMessage = "";
    }


    private void sendAuthorizedRequest(final InfinityCloudRequest a_request) {
        // At most two sends, with a token refresh after a first send that comes back 401.
        final int MAX_AUTHORIZATION_RETRIES = 2; // On HTTP 401, renew the access token and retry.

        for (int i = 0; i < MAX_AUTHORIZATION_RETRIES; i++) {
            // Drops the error from the previous pass so only the last attempt's outcome remains.
            clearError();

            int status = a_request.send();

            // A -1 from an I/O failure also ends the loop; only 401 is retried. A 401 on the last
            // pass is not refreshed, so its error state stays for the caller.
            if (HttpURLConnection.HTTP_UNAUTHORIZED != status || i == MAX_AUTHORIZATION_RETRIES - 1) { // Succeed or failed with other status code.
                break;
            }

            TokenDescriptor tokenDescriptor = getRefreshToken();
            // The refresh failed; the error state now describes the refresh call, not the original
            // request.
            if (tokenDescriptor == null) {
                break;
            }

            // Store the received access and refresh token.
            AuthInfo authInfo = ServerInfo.instance().getAuthInfo();
            // The next send builds a new connection whose headers come from the request's
            // AuthInfo, so these values must land in that object to take effect.
            authInfo.setAccessToken(tokenDescriptor.getAccessToken());
            authInfo.setRefreshToken(tokenDescriptor.getRefreshToken());
            authInfo.setRts(tokenDescriptor.getRts());
            authInfo.setRoles(tokenDescriptor.getRoles());
        }
    }

}
