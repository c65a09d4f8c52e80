/*
 * Lets the user sign in or out and choose which server base URL the app talks to. onCreate reads
 * the auto-close extra, builds the version text and views, then shows a sign-in or sign-out
 * fragment depending on whether the shared ServerInfo reports an authenticated session. The
 * fragments call back into onSignIn and onSignOut, which store the AuthInfo as JSON in the default
 * SharedPreferences and in ServerInfo before swapping fragments. The server URL section is hidden
 * on every resume and revealed by long-pressing the logo. Saving a new URL while the sign-out
 * fragment is showing also signs the user out through that fragment.
 */
package net.mirivex.sassvault;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class SettingsActivity extends AppCompatActivity
    implements SignInFragment.OnSignInListener, SignOutFragment.OnSignOutListener {
    private final static String LOG_TAG = SettingsActivity.class.getSimpleName();

    /**
     * When the extra is true, a successful sign-in finishes this activity with RESULT_OK instead
     * of switching to the sign-out fragment.
     */
    public static String EXTRA_AUTO_CLOSE = "AutoClose";

    /**
     * Which fragment occupies the sign container; tracked so that setCurrentSignFragment can skip
     * replacing a fragment with one of the same kind.
     */
    enum SignFragment {
        SignIn,
        SignOut
    }

    private boolean mAutoClose;

    private Resources mResources;
    private SharedPreferences mPreferences;

    private ImageView mSettingsLogo;
    private TextView mVersionTextView;
    private FrameLayout mSignContainer;

    private LinearLayout mServerUrlContainer;
    private TextInputLayout mServerUrlTextInputLayout;
    private TextInputEditText mServerUrlEditText;
    private Button mSaveButton;
    private Switch mProductionSwitch;

    private String mVersion;

    /**
     * Null until the first setCurrentSignFragment call, so the call made from onCreate always
     * attaches a fragment.
     */
    private SignFragment mCurrentSignFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mAutoClose = getIntent().getBooleanExtra(EXTRA_AUTO_CLOSE, false);

        mResources = getResources();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run before initializeUI, because the version text view is formatted from mVersion.
        initializeVersion();
        initializeUI();

        // The starting fragment depends on isAuthenticated, while leaving the screen through Back
        // or Up depends on isAuthorized.
        SignFragment signFragment = ServerInfo.instance().getAuthInfo().isAuthenticated() ?
                SignFragment.SignOut :
                        SignFragment.SignIn;
        setCurrentSignFragment(signFragment);
    }

    /**
     * Reads versionName for this package from the PackageManager; any exception, such as the
     * package not being found, leaves "Unknown" instead.
     */
    private void initializeVersion() {
        String packageName = getApplicationContext().getPackageName();
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            mVersion = packageInfo.versionName;
        }
        catch (Exception e) {
            mVersion = "Unknown";
        }
    }

    private void initializeUI() {
        mSettingsLogo = findViewById(R.id.ivSettingsLogo);
        // A long press is the only way the shown code makes the server URL section visible, and
        // onResume hides it again.
        mSettingsLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mServerUrlContainer.setVisibility(View.VISIBLE);
                return true;
            }
        });

        mVersionTextView = findViewById(R.id.tvVersion);
        mVersionTextView.setText(String.format(mResources.getString(R.string.application_version_fmt),
                mVersion));

        mSignContainer = findViewById(R.id.flSigningContainer);

        // Case-insensitive comparison with the production URL resource; the result sets both
        // whether the URL field is editable and the switch's starting position.
        boolean productionUrl = ServerInfo.instance().getServerBaseUrl().
                equalsIgnoreCase(mResources.getString(R.string.prefs_server_base_url));

        mServerUrlContainer = findViewById(R.id.llServerUrlContainer);
        mServerUrlTextInputLayout = findViewById(R.id.tilServerUrl);
        mServerUrlEditText = findViewById(R.id.tietServerUrl);
        mServerUrlEditText.setEnabled(!productionUrl);
        // The text is set before the watcher is attached, so the starting value does not run the
        // watcher, which uses mSaveButton, a view only looked up further down.
        mServerUrlEditText.setText(ServerInfo.instance().getServerBaseUrl());
        mServerUrlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Save is enabled only for a valid URL that differs, ignoring case, from the
                // current server URL; typing the current URL in upper case keeps Save disabled.
                String url = charSequence.toString().trim();
                if (!FieldValidator.isUrl(url)) {
                    mServerUrlTextInputLayout.setError(mResources.getString(R.string.error_invalid_url));
                    mSaveButton.setEnabled(false);
                } else {
                    mServerUrlTextInputLayout.setError(null);
                    mSaveButton.setEnabled(!ServerInfo.instance().getServerBaseUrl().equalsIgnoreCase(url));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mServerUrlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When focus is lost, an invalid URL is flagged again; the Save button is left as
                // the text watcher set it.
                if (!hasFocus) {
                    String url = mServerUrlEditText.getText().toString().trim();
                    if (!FieldValidator.isUrl(url)) {
                        mServerUrlTextInputLayout.setError(mResources.getString(R.string.error_invalid_url));
                    }
                }
            }
        });

        mSaveButton = findViewById(R.id.btnSave);
        // Starts disabled and is enabled only by an edit that yields a different valid URL.
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveServerBaseUrl(mServerUrlEditText.getText().toString().trim());
            }
        });

        mProductionSwitch = findViewById(R.id.swProduction);
        // Checked before the listener is attached, so setting the starting state saves nothing.
        mProductionSwitch.setChecked(productionUrl);
        mProductionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Switching on: ServerInfo is updated to the production URL before setText, so the
                // watcher sees an equal URL and keeps Save disabled. Switching off: setText
                // briefly enables Save, then saveServerBaseUrl disables it again.
                mServerUrlEditText.setEnabled(!checked);
                mSaveButton.setEnabled(!checked);

                if (checked) {
                    String prodUrl = mResources.getString(R.string.prefs_server_base_url);
                    // Production is saved only when it is not already the current URL; otherwise
                    // only the field text is reset.
                    if (!ServerInfo.instance().getServerBaseUrl().equalsIgnoreCase(prodUrl)) {
                        ServerInfo.instance().setServerBaseUrl(prodUrl);
                        saveServerBaseUrl(prodUrl);
                    }

                    mServerUrlEditText.setText(prodUrl);
                }
                else {
                    // Switching off always saves the staging URL, even if it is already current,
                    // so a signed-in user is signed out each time.
                    String stageUrl = mResources.getString(R.string.prefs_server_base_url_stage);
                    mServerUrlEditText.setText(stageUrl);
                    saveServerBaseUrl(stageUrl);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Hidden before super.onResume on every resume, so the long-press reveal lasts only until
        // the activity is next resumed.
        mServerUrlContainer.setVisibility(View.INVISIBLE);

        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed unless the session is authorized, which keeps the user on this screen
        // until sign-in is complete.
        if (ServerInfo.instance().getAuthInfo().isAuthorized()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes with RESULT_OK only when authorized; otherwise the superclass
                // handles the item.
                if (ServerInfo.instance().getAuthInfo().isAuthorized()) {
                    setResult(Activity.RESULT_OK);
                    finish();

                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Requesting the fragment already shown does nothing, which avoids rebuilding it and losing
     * its state.
     */
    private void setCurrentSignFragment(SignFragment fragment) {
        if (fragment == mCurrentSignFragment) return;

        mCurrentSignFragment = fragment;
        displayFragment(mCurrentSignFragment);
    }

    private void displayFragment(SignFragment signFragment) {
        switch (signFragment) {
            case SignIn: {
                // The sign-in fragment gets the stored user name; the sign-out fragment below also
                // gets the cloud type.
                SignInFragment fragment = SignInFragment.newInstance(ServerInfo.instance().getAuthInfo().getUserName());
                attachFragment(fragment);

                break;
            }

            case SignOut:
                SignOutFragment fragment = SignOutFragment.newInstance(
                        ServerInfo.instance().getAuthInfo().getUserName(),
                        ServerInfo.instance().getAuthInfo().getCloudType());
                attachFragment(fragment);

                break;
        }
    }

    private void attachFragment(Fragment fragment) {
        // replace removes whatever is in the container before adding the new fragment, with a fade
        // transition.
        getSupportFragmentManager().
                beginTransaction().
                setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).
                replace(mSignContainer.getId(), fragment).
                commit();
    }

    /**
     * SignIn interface
     * @param authInfo AuthInfo encapsulating authentication information
     */
    @Override
    public void onSignIn(AuthInfo authInfo) {
        // A null AuthInfo skips saving and auto-close but still falls through to showing the
        // sign-out fragment.
        if (null != authInfo) {
            saveAuthInfo(authInfo);
            if (mAutoClose) {
                setResult(Activity.RESULT_OK);
                finish();

                return;
            }
        }

        setCurrentSignFragment(SignFragment.SignOut);
    }

    /**
     * SignOut interface
     */
    @Override
    public void onSignOut() {
        // A new AuthInfo is built from the current one and reset, then saveAuthInfo persists it
        // and installs it in ServerInfo.
        AuthInfo authInfo = new AuthInfo(ServerInfo.instance().getAuthInfo());
        authInfo.reset();

        saveAuthInfo(authInfo);

        setCurrentSignFragment(SignFragment.SignIn);
    }

    /**
     * Writes the URL under the preference key that SignInActivity reads when it authorizes,
     * updates ServerInfo, and disables Save; any exception is shown as a toast and logged.
     */
    private void saveServerBaseUrl(String url) {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();

            String key = mResources.getString(R.string.prefs_server_base_url_key);
            editor.putString(key, url);
            editor.apply();

            ServerInfo.instance().setServerBaseUrl(url);

            mSaveButton.setEnabled(false);

            // The cast relies on mCurrentSignFragment matching the fragment that attachFragment
            // put in the container.
            if (SignFragment.SignOut == mCurrentSignFragment) {
                SignOutFragment fragment = (SignOutFragment)getSupportFragmentManager().
                        findFragmentById(mSignContainer.getId());
                fragment.signOut();
            }
        }
        catch (Exception e) {
            handleException(R.string.error_save_server_url, e);
        }
    }

    /**
     * Stored as the JSON string of toJson, so a failure there leaves both the preference and
     * ServerInfo unchanged.
     */
    private void saveAuthInfo(AuthInfo authInfo) {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();

            String key = mResources.getString(R.string.prefs_auth_info_key);
            editor.putString(key, authInfo.toJson().toString());
            editor.apply();

            ServerInfo.instance().setAuthInfo(authInfo);
        }
        catch (Exception e) {
            handleException(R.string.error_save_auth_info, e);
        }
    }

    private void handleException(int resourceId, Exception e) {
        handleException(mResources.getString(resourceId), e);
    }

    /**
     * The exception text is appended directly to the message with no separator.
     */
    private void handleException(String message, Exception e) {
        handleError(message + e.toString());
    }

    private void handleError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        Log.e(LOG_TAG, message);
    }
}
