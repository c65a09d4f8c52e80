/*
 * Entry screen that decides where the user goes. onCreate loads the saved AuthInfo JSON and the
 * server base URL from the default shared preferences into ServerInfo. onStart then opens
 * PrintJobsActivity and finishes for an authorized user, or otherwise opens SettingsActivity for a
 * result. When settings return, the auth state is checked again, and settings reopen until the
 * user is authorized. The two started flags keep repeated onStart calls from launching the same
 * activity twice.
 */
package net.mirivex.sassvault;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LaunchActivity extends AppCompatActivity {
    /**
     * Request code of the SettingsActivity that this activity starts for a result.
     */
    private static int RC_SETTINGS = 9100;

    private boolean mSettingsActivityStarted;
    private boolean mPrintJobsActivityStarted;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which reads ServerInfo.instance().
        initServerInfo();
    }


    private void initServerInfo() {
        Resources res = getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        AuthInfo authInfo = null;

        String json = sharedPref.getString(res.getString(R.string.prefs_auth_info_key), "");
        if (json != null && !json.isEmpty()) {
            try {
                // A parse failure is swallowed, and the default AuthInfo built below is used as if
                // nothing was saved.
                authInfo = new AuthInfo(new JSONObject(json));
            } catch (Exception e) {
            }
        }
        if (authInfo == null)
            authInfo = new AuthInfo();

        // Falls back to the resource default when the preference was never stored.
        String serverBaseUrl = sharedPref.getString(res.getString(R.string.prefs_server_base_url_key), res.getString(R.string.prefs_server_base_url));

        ServerInfo.initialize(serverBaseUrl, authInfo);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Make sure an authorized user accesses the app; otherwise start login.
        AuthInfo authInfo = ServerInfo.instance().getAuthInfo();
        if (authInfo.isAuthorized()) {
            startPrintJobsActivity();
        } else {
            startSettingsActivity();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (RC_SETTINGS == requestCode) {
            AuthInfo authInfo = ServerInfo.instance().getAuthInfo();
            if (authInfo.isAuthorized()) {
                startPrintJobsActivity();
            } else {
                // Clearing the flag lets startSettingsActivity open settings again; otherwise the
                // user would be left on this screen.
                mSettingsActivityStarted = false;
                startSettingsActivity();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void startSettingsActivity() {
        if (!mSettingsActivityStarted) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra(SettingsActivity.EXTRA_AUTO_CLOSE, true);
            startActivityForResult(intent, RC_SETTINGS);
            mSettingsActivityStarted = true;
        }
    }


    private void startPrintJobsActivity() {
        if (!mPrintJobsActivityStarted) {
            Intent intent = new Intent(this, PrintJobsActivity.class);
            startActivity(intent);
            mPrintJobsActivityStarted = true;
            // Finishing removes this screen from the back stack, so Back from the print jobs
            // screen does not return here.
            finish();
        }
    }

}
