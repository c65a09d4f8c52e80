/*
 * Process-wide holder of the server base URL and auth info, created once by initialize and read
 * through instance(), which returns null before that.
 */
package net.mirivex.sassvault;

public class ServerInfo {
    private String mServerBaseUrl;
    private AuthInfo mAuthInfo;

    public void setServerBaseUrl(String serverBaseUrl) {
        this.mServerBaseUrl = serverBaseUrl;
    }

    public String getServerBaseUrl() {
        return mServerBaseUrl;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.mAuthInfo = authInfo;
    }

    public AuthInfo getAuthInfo() {
        return mAuthInfo;
    }

    public static ServerInfo instance() {
        return mInstance;
    }

    /**
     * Only the first call uses its arguments; later calls return the existing instance unchanged,
     * so changes must go through the setters.
     */
    public static ServerInfo initialize(String serverBaseUrl, AuthInfo authInfo) {
        if (mInstance == null)
            mInstance = new ServerInfo(serverBaseUrl, authInfo);
        return mInstance;
    }

    private ServerInfo(String serverBaseUrl, AuthInfo authInfo) {
        mServerBaseUrl = serverBaseUrl;
        mAuthInfo = authInfo;
    }

    private static ServerInfo mInstance;
}
