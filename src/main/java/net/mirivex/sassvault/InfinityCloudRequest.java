/*
 * Base for JSON-over-HTTP calls to the server. A subclass gives the method, base URL, path
 * fragment and optional AuthInfo to the constructor, then installs a RequestBody that writes its
 * JSON and a ResponseBody that reads the reply. send opens the connection through
 * createConnection, writes the body if one is set, and calls parseResponse, which reads the status
 * and parses the body only for 2xx. Non-2xx statuses and I/O failures mark the request failed and
 * notify the OnRequestErrorListener. Bodies must be set before send, because createConnection
 * picks the input, output and content headers from them.
 */
package net.mirivex.sassvault;

import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class InfinityCloudRequest {
    private static final String TAG = InfinityCloudClient.class.getSimpleName();

    /**
     * Default values copied into each instance's mConnectTimeout and mReadTimeout: 15 s to
     * connect, 60 s to read.
     */
    private static int CONNECT_TIMEOUT = 15 * 1000; // msec
    private static int READ_TIMEOUT = 60 * 1000; // msec


    /**
     * Gets the HTTP status for a non-2xx reply, or -1 when send caught an exception.
     */
    interface OnRequestErrorListener {
        void onRequestError(int a_errorCode, String a_errorMessage);
    }

    protected String mMethod;
    protected int mConnectTimeout = CONNECT_TIMEOUT;
    protected int mReadTimeout = READ_TIMEOUT;
    protected AuthInfo mAuthInfo;
    protected RequestBody mRequestBody;
    protected ResponseBody mResponseBody;
    protected String mServerBaseUrl;
    protected String mApiUrlFragment;
    protected OnRequestErrorListener mErrorListener;

    private boolean mFailed;
    private String mLastError;

    /**
     * Holds -1 until parseResponse reads a status, and stays -1 if the connection fails before
     * that.
     */
    protected int mResponseCode;
    protected String mResponseMessage;


    /**
     * Common HTTP request methods.
     */
    public static class Method {
        public static final String  GET = "GET";
        public static final String  POST = "POST";
        public static final String  PUT = "PUT";
        public static final String  DELETE = "DELETE";
    }

    protected InfinityCloudRequest(final String a_method, final String a_serverBaseUrl, final String a_apiUrlFragment,
                                   final AuthInfo a_authInfo, OnRequestErrorListener a_errorListener) {
        mMethod = a_method;
        mServerBaseUrl = a_serverBaseUrl;
        mApiUrlFragment = a_apiUrlFragment;
        mAuthInfo = a_authInfo;
        mErrorListener = a_errorListener;
    }


    public boolean isFailed() {
        return mFailed;
    }

    public String getLastError() {
        return mLastError;
    }


    protected void setRequestBody(final RequestBody a_requestBody) {
        mRequestBody = a_requestBody;
    }

    protected void setResponseBody(final ResponseBody a_responseBody) {
        mResponseBody = a_responseBody;
    }


    /**
     *
     * @return server HTTP response code, or -1 if failed
     */
    int send() {
        Log.d(TAG, "send()");

        // Reset at each call, so a second send of the same object, as after a token refresh,
        // reports its own code, message and failed flag.
        mResponseCode = -1;
        mResponseMessage = "";
        mFailed = false;

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = createConnection();

            // Send.
            if (null != mRequestBody) {
                // The body must be written before parseResponse reads the status, because reading
                // the response completes the request.
                sendRequest(mRequestBody, urlConnection.getOutputStream());
            }

            // Receive.
            parseResponse(urlConnection, mResponseBody);

        } catch (IOException | IllegalStateException e) {
            // Failures here, a 2xx body that is not the expected JSON among them, report -1 both
            // to the listener and as the return value.
            Log.e(TAG, "get(): " + e.getMessage(), e);
            mResponseCode = -1;
            mFailed = true;
            mLastError = e.getMessage();
            if (null != mErrorListener) {
                // Example: a timeout while connecting reaches the listener as (-1, message), and
                // send also returns -1.
                mErrorListener.onRequestError(-1, e.getMessage());
            }
        } finally {
            if (null != urlConnection) {
                // Runs on success and failure alike, so no connection is left open after send.
                urlConnection.disconnect();
            }
        }

        return mResponseCode;
    }


    protected HttpURLConnection createConnection() throws IOException {
        // Plain concatenation: the fragments shown start with "/", so the base URL is expected to
        // have no trailing slash.
        URL url = new URL(mServerBaseUrl + mApiUrlFragment);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod(mMethod);
        urlConnection.setConnectTimeout(mConnectTimeout);
        urlConnection.setReadTimeout(mReadTimeout);
        urlConnection.setUseCaches(false);
        // Headers are set here, before any stream is opened, since request properties cannot
        // change once the connection is made.
        setAuthorizationHeaders(urlConnection);
        urlConnection.setRequestProperty("Connection", "keep-alive");
        urlConnection.setRequestProperty("Cache-Control", "no-cache");
        if (mRequestBody != null) {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/json");
        }
        if (mResponseBody != null) {
            urlConnection.setDoInput(true);
            urlConnection.setRequestProperty("Accept", "application/json");
        }

        return urlConnection;
    }


    protected void setAuthorizationHeaders(final HttpURLConnection a_conn) throws UnsupportedEncodingException {
        if (mAuthInfo != null) {
            // A null or empty token sends no Authorization header; login requests pass a null
            // AuthInfo and so send neither header.
            if (mAuthInfo.getAccessToken() != null && !mAuthInfo.getAccessToken().isEmpty())
                a_conn.setRequestProperty("Authorization", "Bearer " + mAuthInfo.getAccessToken());
            if (mAuthInfo.getUserName() != null && !mAuthInfo.getUserName().isEmpty())
                a_conn.setRequestProperty("UserId", mAuthInfo.getUserName());
        }
    }


    protected void sendRequest(final RequestBody a_requestBody, final OutputStream a_os) throws IOException {
        JsonWriter json = null;
        try {
            json = new JsonWriter(new OutputStreamWriter(a_os, "UTF-8"));
            a_requestBody.write(json);
        } finally {
            if (null != json) {
                try {
                    // Flushing in finally pushes out any JSON already buffered, even if write
                    // threw partway; a close error is only logged, so an exception from write
                    // still reaches send.
                    json.flush();
                    json.close();
                } catch (IOException e) {
                    Log.e(TAG, "sendRequest(): " + e.getMessage());
                }
            }
        }
    }


    /**
     * Reads the server response code/message and, on success, the response body.
     *
     * @param a_conn connection to read from
     * @param a_responseBody body to read the response into, or null
     * @throws IOException
     */
    protected void parseResponse(final HttpURLConnection a_conn, final ResponseBody a_responseBody) throws IOException {
        mResponseCode = a_conn.getResponseCode();
        mResponseMessage = a_conn.getResponseMessage();
        Log.d(TAG, "Server response: " + mResponseCode + "/" + mResponseMessage);

        // 200 to 299 count as success; for example 201 parses the body, while 301 or 401 take the
        // error branch.
        if (mResponseCode >= HttpURLConnection.HTTP_OK && mResponseCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            if (a_responseBody != null) {
                JsonReader json = null;
                try {
                    json = new JsonReader(new InputStreamReader(a_conn.getInputStream(), "UTF-8"));
                    a_responseBody.read(json);
                } finally {
                    if (null != json) {
                        try {
                            json.close();
                        } catch (IOException e) {
                            Log.e(TAG, "parseResponse(): " + e.getMessage());
                        }
                    }
                }
            }
        } else {
            // The error body is never read; only the status line's message goes to mLastError and
            // the listener.
            Log.e(TAG, "parseResponse(): Received unexpected response code/message from the server: " + mResponseCode + ", " + mResponseMessage);
            mFailed = true;
            mLastError = mResponseMessage;
            if (mErrorListener != null) {
                mErrorListener.onRequestError(mResponseCode, mResponseMessage);
            }
        }
    }


    /**
     * Implemented by subclasses to write the JSON sent as the request body.
     */
    interface RequestBody {
        void write(final JsonWriter a_writer) throws IOException;
    }

    /**
     * read is called only for a 2xx reply, and an IOException it throws makes send report -1.
     */
    interface ResponseBody {
        void read(final JsonReader a_reader) throws IOException;
    }


    /**
     * On an UnsupportedEncodingException this logs and returns "".
     */
    protected static String base64Encode(final String a_text) {
        String base64 = "";
        try {
            base64 = Base64.encodeToString(a_text.getBytes("UTF-8"), Base64.NO_WRAP); // Use Base64.NO_WRAP - does not append '\n'.
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "base64Encode(): " + e.getMessage());
        }

        return base64;
    }

}
