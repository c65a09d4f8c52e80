/*
 * Sign-in form shown inside the container of the host activity, which must implement
 * OnSignInListener; onAttach enforces this. Text watchers check the user name and password on
 * every edit and enable the sign-in button only when both are valid. Each of the three buttons
 * starts a sign-in activity for a result with its own request code. onActivityResult routes OK
 * results to handleSignIn, which parses the AuthInfo JSON and passes it to the host.
 */
package net.mirivex.sassvault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

public class SignInFragment extends Fragment {
    private final static String LOG_TAG = SignInFragment.class.getSimpleName();

    /**
     * newInstance stores the user name under this argument key, and onCreate reads it back.
     */
    private final static String ARG_USER_NAME = "UserName";

    /**
     * Distinct request codes tell onActivityResult which sign-in activity returned.
     */
    private final static int RC_SIGN_IN_IDENTITY = 9000;
    private final static int RC_SIGN_IN_AZURE_AD = 9001;
    private final static int RC_SIGN_IN_GSUITE = 9002;

    // UI
    TextInputLayout mUserNameTextInputLayout;
    TextInputEditText mUserNameEditText;
    TextInputLayout mPasswordTextInputLayout;
    TextInputEditText mPasswordEditText;
    Button mSignInButton;
    Button mAzureAdButton;
    Button mGsuiteButton;

    private String mUserName;

    private Resources mResources;
    private OnSignInListener mSignInListener;

    public SignInFragment() {
    }

    /**
     * Passing the value through arguments, not a field, keeps it when the system recreates the
     * fragment.
     */
    public static SignInFragment newInstance(String userName) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_NAME, userName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor.
        if (getArguments() != null) {
            mUserName = getArguments().getString(ARG_USER_NAME);
        }

        mResources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        initializeUI(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails fast with a RuntimeException when the host does not implement the listener.
            mSignInListener = (OnSignInListener)context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener and OnSignInListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that no reference to the detached activity is kept.
        mSignInListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch(requestCode) {
            case RC_SIGN_IN_IDENTITY:
                handleIdentitySignIn(resultCode, data);
                break;

            case RC_SIGN_IN_AZURE_AD:
                handleAzureAdSignIn(resultCode, data);
                break;

            case RC_SIGN_IN_GSUITE:
                handleGsuiteSignIn(resultCode, data);
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void initializeUI(@NonNull View view) {
        mUserNameTextInputLayout = view.findViewById(R.id.tilUserName);
        mUserNameEditText = view.findViewById(R.id.tietUserName);
        mUserNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // An invalid name disables sign-in. A valid name enables it only if the password
                // has no error and is not blank; for example, a valid name with an empty password
                // keeps the button disabled.
                String upn = charSequence.toString().trim();
                if (!FieldValidator.isUpn(upn)) {
                    mUserNameTextInputLayout.setError(mResources.getString(R.string.error_invalid_upn));
                    mSignInButton.setEnabled(false);
                }
                else {
                    mUserNameTextInputLayout.setError(null);
                    mSignInButton.setEnabled(null == mPasswordTextInputLayout.getError() &&
                            !mPasswordEditText.getText().toString().trim().isEmpty());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String upn = mUserNameEditText.getText().toString().trim();
                    // Only non-empty invalid values are flagged on focus loss, so leaving an empty
                    // field untouched shows no error.
                    if (!upn.isEmpty() && !FieldValidator.isUpn(upn)) {
                        mUserNameTextInputLayout.setError(mResources.getString(R.string.error_invalid_upn));
                    }
                }
            }
        });

        mPasswordTextInputLayout = view.findViewById(R.id.tilPassword);
        mPasswordEditText = view.findViewById(R.id.tietPassword);
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String password = charSequence.toString().trim();
                if (!FieldValidator.isPassword(password)) {
                    mPasswordTextInputLayout.setError(mResources.getString(R.string.error_invalid_password));
                    mSignInButton.setEnabled(false);
                }
                else {
                    mPasswordTextInputLayout.setError(null);
                    // Mirrors the user name watcher: both fields must be error-free and non-blank
                    // before sign-in is enabled.
                    mSignInButton.setEnabled(null == mUserNameTextInputLayout.getError() &&
                            !mUserNameEditText.getText().toString().trim().isEmpty());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String password = mPasswordEditText.getText().toString().trim();
                    // As with the user name, an empty password is not flagged when focus leaves.
                    if (!password.isEmpty() && !FieldValidator.isPassword(password)) {
                        mPasswordTextInputLayout.setError(mResources.getString(R.string.error_invalid_password));
                    }
                }
            }
        });

        // Looked up after the watchers that use it are attached; they only run on later edits, by
        // which time the field is set.
        mSignInButton = view.findViewById(R.id.btSignIn);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int height = v.getHeight();
                int heightDpi = convertToDp(height);

                String userName = mUserNameEditText.getText().toString().trim();
                String password = mPasswordEditText.getText().toString().trim();
                startIdentitySignIn(userName, password);
            }
        });

        mAzureAdButton = view.findViewById(R.id.btnAzureAd);
        mAzureAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAzureAdSignIn();
            }
        });

        mGsuiteButton = view.findViewById(R.id.btnGsuite);
        mGsuiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGsuiteSignIn();
            }
        });
    }

    /**
     * Divides pixels by display density and adds 0.5 before truncating, which rounds to the
     * nearest dp; for example, 101 px at density 2.0 gives 50.5 + 0.5 = 51.
     */
    public int convertToDp(int sizeInPx) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (sizeInPx / scale + 0.5f);
    }

    private void startIdentitySignIn(String userName, String password) {
        // The intent carries the typed, trimmed credentials to IdentitySignInActivity.
        Intent intent = IdentitySignInActivity.getSignInIntent(getActivity(), userName, password);
        startActivityForResult(intent, RC_SIGN_IN_IDENTITY);
    }

    private void startAzureAdSignIn() {
        Intent intent = new Intent(getActivity(), AzureAdSignInActivity.class);
        // Passes a true boolean extra under "SigningIn" to the Azure AD activity.
        intent.putExtra("SigningIn", true);
        startActivityForResult(intent, RC_SIGN_IN_AZURE_AD);
    }

    private void startGsuiteSignIn() {
        Intent intent = new Intent(getActivity(), GoogleSignInActivity.class);
        startActivityForResult(intent, RC_SIGN_IN_GSUITE);
    }

    private void handleIdentitySignIn(int resultCode, @Nullable Intent data) {
        // Results other than RESULT_OK are ignored, so the form stays on screen.
        if (Activity.RESULT_OK == resultCode) {
            String json = data.getStringExtra(SignInActivity.EXTRA_AUTH_INFO);
            handleSignIn(json);
        }
    }

    private void handleAzureAdSignIn(int resultCode, @Nullable Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            String json = data.getStringExtra(SignInActivity.EXTRA_AUTH_INFO);
            handleSignIn(json);
        }
    }

    private void handleGsuiteSignIn(int resultCode, @Nullable Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            String json = data.getStringExtra(SignInActivity.EXTRA_AUTH_INFO);
            handleSignIn(json);
        }
    }

    /**
     * A JSON parse failure is logged and null is passed to the listener; SettingsActivity then
     * skips saving but still shows the sign-out fragment.
     */
    private void handleSignIn(String json) {
        AuthInfo authInfo = null;
        try {
            authInfo = new AuthInfo(new JSONObject(json));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }

        mSignInListener.onSignIn(authInfo);
    }

    /**
     * Implemented by the hosting activity, such as SettingsActivity, to receive the parsed
     * AuthInfo or null.
     */
    public interface OnSignInListener {
        void onSignIn(AuthInfo authInfo);
    }
}
