/*
 * Holds one user's sign-in state: the cloud type, the user name, the ID, access and refresh
 * tokens, an Rts value and a roles string. reset gives every string field an empty value so that
 * the isEmpty checks in isAuthenticated and isAuthorized can run. isAuthorized adds three token
 * checks on top of isAuthenticated. toJson writes the same keys that fromJson reads, so its output
 * can be passed back to the JSON constructor.
 */
package net.mirivex.sassvault;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthInfo {

    /**
     * Holds one of the three CLOUD_TYPE constants. NO_CLOUD is the value reset sets, and it drops
     * the ID-token requirement in isAuthenticated.
     */
    private int mCloudType;
    public static final int CLOUD_TYPE_AZURE_AD = 1;
    public static final int CLOUD_TYPE_GSUITE = 2;
    public static final int CLOUD_TYPE_NO_CLOUD = 3;

    private String mUserName;
    private String mIdToken;
    private String mAccessToken;

    private String mRefreshToken;
    private String mRts;
    private String mRoles;
    private static final String ADMINISTRATOR_ROLE = "Administrator";

    public int getCloudType() {
        return mCloudType;
    }
    public String getUserName() {
        return mUserName;
    }
    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public String getRts() {
        return mRts;
    }

    public void setRts(String rts) {
        mRts = rts;
    }

    public void setRoles(String roles) { mRoles = roles; }

    /**
     * Searches for the role name anywhere in the roles string, so "User,Administrator" yields
     * true. Null or empty roles yield false.
     */
    public boolean isAdministrator() {
        return null != mRoles && mRoles.indexOf(ADMINISTRATOR_ROLE) >= 0;
    }

    public void reset() {
        mUserName = "";
        mCloudType = CLOUD_TYPE_NO_CLOUD;
        mIdToken = "";
        mAccessToken = "";
        mRefreshToken = "";
        mRts = "";
        mRoles = "";
    }

    /**
     * Example: a NO_CLOUD object with user "user1" and an empty ID token is authenticated; the
     * same object with AZURE_AD is not.
     */
    public boolean isAuthenticated() {
        // A user name is required; an ID token only when a cloud type is used.
        return !mUserName.isEmpty() && (CLOUD_TYPE_NO_CLOUD == mCloudType ||
                !mIdToken.isEmpty());
    }

    public boolean isAuthorized() {
        return isAuthenticated() && (!mAccessToken.isEmpty() &&
                !mRefreshToken.isEmpty() &&
                !mRts.isEmpty());
    }

    public AuthInfo() {
        reset();
    }

    /**
     * reset runs first so that the access, refresh, Rts and role fields start empty instead of
     * null.
     */
    public AuthInfo(int cloudType, String userName, String idToken) {
        reset();
        mCloudType = cloudType;
        mUserName = userName;
        mIdToken = idToken;
    }

    /**
     * Strings are immutable, so sharing the references leaves the two objects independent.
     */
    public AuthInfo(AuthInfo other) {
        mCloudType = other.mCloudType;
        mUserName = other.mUserName;
        mIdToken = other.mIdToken;
        mAccessToken = other.mAccessToken;
        mRefreshToken = other.mRefreshToken;
        mRts = other.mRts;
        mRoles = other.mRoles;
    }

    public AuthInfo(JSONObject jsonObj) throws JSONException, ParseException {
        fromJson(jsonObj);
    }

    /**
     * Every key except Roles must be present, or getInt or getString throws JSONException. The
     * JSON constructor skips reset, so mRoles stays null when Roles is absent, and isAdministrator
     * accepts that.
     */
    private void fromJson(JSONObject jsonObj) throws JSONException, ParseException {
        mCloudType = jsonObj.getInt("CloudType");
        mUserName = jsonObj.getString("UserName");
        mAccessToken = jsonObj.getString("AccessToken");
        mIdToken = jsonObj.getString("IdToken");
        mRefreshToken = jsonObj.getString("RefreshToken");
        mRts = jsonObj.getString("Rts");
        if (jsonObj.has("Roles"))
            mRoles = jsonObj.getString("Roles");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = new JSONObject();

        jsonObj.put("CloudType", mCloudType);
        jsonObj.put("UserName", mUserName);
        jsonObj.put("AccessToken", mAccessToken);
        jsonObj.put("IdToken", mIdToken);
        jsonObj.put("RefreshToken", mRefreshToken);
        jsonObj.put("Rts", mRts);
        jsonObj.put("Roles", mRoles);

        return jsonObj;
    }
}
