/*
 * Signs a user in from a user name and password carried in the launching Intent. getSignInIntent
 * stores the pair as a JSON string under EXTRA_CREDENTIALS, and onCreate parses it back into
 * Credentials. onStart then passes the pair to the inherited authorize step. When nothing was
 * parsed, onStart instead posts a delayed message on the main looper, and ThisHandler answers it
 * by calling onSignedOut. createAuthInfo builds the AuthInfo from the parsed user name only.
 */
package net.mirivex.sassvault;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentitySignInActivity extends SignInActivity {
    public static final String EXTRA_CREDENTIALS = "Credentials";

    private static final String LOG_TAG = IdentitySignInActivity.class.getSimpleName();

    Credentials mCredentials;
    private ThisHandler mHandler;


    /**
     * A failure while building the JSON is only logged, so the returned Intent lacks the extra and
     * the activity takes the sign-out path.
     */
    public static Intent getSignInIntent(final Context a_context, final String a_userName, final String a_password) {
        Intent intent = new Intent(a_context, IdentitySignInActivity.class);
        try {
            intent.putExtra(EXTRA_CREDENTIALS, (new Credentials(a_userName, a_password)).toJson().toString());
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
        return intent;
    }


    @Override
    protected AuthInfo createAuthInfo() {
        // Expects onCreate to have parsed mCredentials; the password does not go into the
        // AuthInfo.
        return new AuthInfo(AuthInfo.CLOUD_TYPE_NO_CLOUD, mCredentials.mUserName, "");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound to the main looper, so onSignedOut runs on the UI thread.
        mHandler = new ThisHandler(getMainLooper());

        String json = getIntent().getStringExtra(EXTRA_CREDENTIALS);
        if (json != null && !json.isEmpty()) {
            try {
                // A missing key or malformed JSON is logged and leaves mCredentials null, which
                // onStart treats as having no credentials.
                mCredentials = new Credentials(new JSONObject(json));
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

    }


    @Override
    protected void onStart() {
        super.onStart();

        if (mCredentials != null) {
            authorize(mCredentials.mUserName, mCredentials.mPassword);
        } else {
            // No credentials: report sign-out after a short delay.
            Message msg = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_SIGN_OUT);
            // onStart runs on every return to the foreground, so each start without credentials
            // posts another message, delivered after 1000 ms.
            mHandler.sendMessageDelayed(msg, 1000);
        }
    }


    private final class ThisHandler extends Handler {
        /**
         * Any message with a different what value is ignored by handleMessage.
         */
        static final int MSG_HANDLE_SIGN_OUT = 14;

        ThisHandler(Looper looper) {
            super(looper, null);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_HANDLE_SIGN_OUT) {
                onSignedOut();
            }
        }

    }


    /**
     * fromJson and toJson use the same "UserName" and "Password" keys, so a toJson result read
     * back through the JSONObject constructor restores both fields.
     */
    static class Credentials {
        String mUserName;
        String mPassword;


        public Credentials(final String a_userName, final String a_password) {
            mUserName = a_userName;
            mPassword = a_password;
        }


        public Credentials(final JSONObject a_json) throws JSONException, ParseException {
            fromJson(a_json);
        }


        public void fromJson(final JSONObject a_json) throws JSONException, ParseException {
            // getString throws JSONException when a key is absent, which ends up logged in
            // onCreate.
            mUserName = a_json.getString("UserName");
            mPassword = a_json.getString("Password");
        }


        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("UserName", mUserName);
            json.put("Password", mPassword);
            return json;
        }
    }

}
