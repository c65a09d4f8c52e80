/*
 * Abstract base for sign-in screens. A subclass calls one of the authorize overloads with a user
 * name and password or with a cloud type and ID token. AuthorizeTask then logs in off the main
 * thread, using the server URL stored in preferences. On success, onAuthorized fills the
 * subclass's AuthInfo with the returned tokens and finishes with it as a JSON extra, which
 * SignInFragment reads. Failures go through onAuthorizeError.
 */
package net.mirivex.sassvault;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

abstract public class SignInActivity extends AppCompatActivity {
    private final static String LOG_TAG = SignInActivity.class.getSimpleName();

    /**
     * The result extra holding the AuthInfo JSON; SignInFragment reads it under this key.
     */
    public static final String EXTRA_AUTH_INFO = "AuthInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
    }

    protected void onSignedOut() {
        String message = getResources().getString(R.string.message_signed_out);
        Log.d(LOG_TAG, message);

        // Finishes with RESULT_OK and no data.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Shows and logs the message, then finishes with RESULT_CANCELED.
     */
    protected  void onError(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        Log.e(LOG_TAG, errorMessage);

        setResult(RESULT_CANCELED);
        finish();
    }

    protected void authorize(String userName, String password) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Uses the preference key that SettingsActivity saves; when nothing has been saved, the
        // task gets an empty string.
        String serverBaseUrl = preferences.getString(
                getResources().getString(R.string.prefs_server_base_url_key), "");

        AuthorizeTask authorizeTask = new AuthorizeTask(serverBaseUrl, AuthInfo.CLOUD_TYPE_NO_CLOUD, userName, password);
        authorizeTask.execute();
    }

    protected void authorize(int cloudType, String idToken) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String serverBaseUrl = preferences.getString(
                getResources().getString(R.string.prefs_server_base_url_key), "");

        // The token constructor sets no user name, so loginMobile receives null for it.
        AuthorizeTask authorizeTask = new AuthorizeTask(serverBaseUrl, cloudType, idToken);
        authorizeTask.execute();
    }

    /**
     * If toJson fails, the intent is returned without the extra, but the result is still
     * RESULT_OK.
     */
    protected void onAuthorized(String accessToken, String refreshToken, String rts, String roles) {
        AuthInfo authInfo = createAuthInfo();

        authInfo.setAccessToken(accessToken);
        authInfo.setRefreshToken(refreshToken);
        authInfo.setRts(rts);
        authInfo.setRoles(roles);

        Intent intent = new Intent();
        try {
            intent.putExtra(EXTRA_AUTH_INFO, authInfo.toJson().toString());
        }
        catch(Exception e) {
            Log.e(LOG_TAG, e.toString());
        }

        setResult(AppCompatActivity.RESULT_OK, intent);

        Log.d(LOG_TAG, "********* Authorization to InfinityCloud succeeded ******");

        finish();
    }

    protected void onAuthorizeError(int cloudType, String errorMessage) {
        reportError(errorMessage);

        // Only a failed password sign-in cancels. For any other cloud type, the activity still
        // completes through onAuthorized with four empty strings, so the caller gets RESULT_OK and
        // an AuthInfo with empty tokens.
        if (AuthInfo.CLOUD_TYPE_NO_CLOUD == cloudType) { // Identity
            setResult(AppCompatActivity.RESULT_CANCELED);
            finish();
        }
        else {
            onAuthorized("", "", "", "");
        }
    }

    protected void reportError(String errorMessage) {
        Log.e(LOG_TAG, errorMessage);
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Supplies the AuthInfo that onAuthorized fills; each subclass decides its starting contents.
     */
    abstract protected AuthInfo createAuthInfo();

    /**
     * doInBackground runs the login on a worker thread; onPostExecute runs on the main thread and
     * calls back into the enclosing activity.
     */
    private class AuthorizeTask extends AsyncTask<Void, Void, Boolean> {
        private final String LOG_TAG = AuthorizeTask.class.getSimpleName();

        TokenDescriptor mTokenDescriptor;

        private String mServerBaseUrl;
        private int mCloudType;
        private String mIdToken;
        private String mUserName;
        private String mPassword;
        private String mLastError;

        /**
         * Leaves user name and password null; the other constructor leaves the ID token null.
         */
        public AuthorizeTask(String serverBaseUrl, int cloudType, String idToken) {
            mServerBaseUrl = serverBaseUrl;
            mCloudType = cloudType;
            mIdToken = idToken;
        }

        public AuthorizeTask(String serverBaseUrl, int cloudType, String userName, String password) {
            mServerBaseUrl = serverBaseUrl;
            mCloudType = cloudType;
            mUserName = userName;
            mPassword = password;
        }

        @Override
        protected void onPreExecute() {
            Log.d(LOG_TAG, "onPreExecute");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            InfinityCloudClient client = new InfinityCloudClient();

            if (AuthInfo.CLOUD_TYPE_NO_CLOUD == mCloudType) { // Identity
                mTokenDescriptor = client.login(mUserName, mPassword);
            }
            else {
                mTokenDescriptor = client.loginMobile(mCloudType, mIdToken, mUserName);
            }

            // A null descriptor from either login call counts as failure.
            return null != mTokenDescriptor;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                onAuthorized(mTokenDescriptor.getAccessToken(), mTokenDescriptor.getRefreshToken(),
                        mTokenDescriptor.getRts(), mTokenDescriptor.getRoles());
            }
            else {
                String error = getResources().getString(R.string.error_authorize);
                onAuthorizeError(mCloudType, error);
            }
        }
    }
}
