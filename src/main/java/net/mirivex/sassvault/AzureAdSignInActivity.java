/*
 * Drives an Azure AD sign-in or sign-out for the activity, chosen by a boolean intent extra read
 * in onCreate. onCreate builds a single-account MSAL application from the raw auth_config
 * resource. Once it exists, a sign-in run first asks for the cached account and reuses it, falling
 * back to an interactive sign-in; a sign-out run signs the current account out. Interactive
 * sign-in and sign-out are started through a handler bound to the main looper rather than straight
 * from MSAL callbacks. However an account is obtained, performOperationOnSignIn stores it in
 * mAccount and hands its ID token to the inherited authorize, and failures go to the inherited
 * onError.
 */
package net.mirivex.sassvault;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalServiceException;

// Azure AD variant of SignInActivity, signing in and out through a single-account MSAL application.
public class AzureAdSignInActivity extends SignInActivity {

    private static final String TAG = AzureAdSignInActivity.class.getSimpleName();

    static final String AUTHORITY = "https://login.microsoftonline.com/common";

    /**
     * Intent extra key; true or absent means sign in, false means sign out.
     */
    public static final String EXTRA_SIGNING_IN = "SigningIn";

    /**
     * Copied from EXTRA_SIGNING_IN in onCreate, defaulting to true, and read again in the MSAL
     * callbacks to pick the branch.
     */
    private boolean mSigningIn;

    @Override
    protected AuthInfo createAuthInfo() {
        // mAccount is set only in performOperationOnSignIn, so this must run after a sign-in has
        // completed.
        return new AuthInfo(AuthInfo.CLOUD_TYPE_AZURE_AD, mAccount.getUsername(), mAccount.getIdToken());
    }

    /* Azure AD Variables */
    private IAuthenticationResult authResult;
    private PublicClientApplication sampleApp;
    /* Azure AD Configs */
    private ISingleAccountPublicClientApplication mSingleAccountApp;
    private IAccount mAccount;

    /** Threading handler */
    private ThisHandler mHandler;

    private static final String JWT_CUSTOM_SECRET = "JWT_CUSTOM_SECRET_PLACEHOLDER";
    private static final int JWT_EXPIRATION_MILLIS = 3600000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mSigningIn = intent.getBooleanExtra(EXTRA_SIGNING_IN, true);

        // Handler on the main looper, so handleSignIn and handleSignOut run on that thread
        // whatever thread the MSAL callback that queues them arrives on.
        mHandler = new ThisHandler(getMainLooper());


        try {
            // Creation is asynchronous and mSingleAccountApp stays null until onCreated. Nothing
            // is queued before that, which is why handleSignIn and handleSignOut use it without a
            // null check.
            PublicClientApplication.createSingleAccountPublicClientApplication(getApplicationContext(),
                    R.raw.auth_config, new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {
                        @Override
                        public void onCreated(ISingleAccountPublicClientApplication application) {

                            mSingleAccountApp = application;
                            if (mSigningIn) {
                                loadAccount();
                            } else {
                                Message message = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_SIGN_OUT);
                                mHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(MsalException exception) {
                            // The call is qualified because the anonymous listener has its own
                            // onError, so an unqualified onError would not reach the activity's
                            // String version.
                            AzureAdSignInActivity.this.onError(exception.getMessage());
                        }
                    });
        } catch (IllegalStateException e) {
            // If creation throws IllegalStateException, the message is logged and shown as a
            // toast. mSingleAccountApp then stays null, so neither sign-in nor sign-out starts.
            Log.e(TAG, e.getLocalizedMessage());
            Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns a new array on each call, holding the one delegated scope requested at interactive
     * sign-in.
     */
    private String[] getScopes() {
        return new String[]{"user.read"};
    }


    private void loadAccount() {

        // Guards against a call made before the MSAL application exists.
        if (mSingleAccountApp == null) {
            return;
        }

        mSingleAccountApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {
            @Override
            public void onAccountLoaded(@Nullable IAccount activeAccount) {
                // With no cached account, sign-in mode queues an interactive sign-in on the
                // handler; otherwise the user already counts as signed out. An existing account
                // skips the prompt and goes straight to performOperationOnSignIn.
                if (activeAccount == null) {
                    if ( mSigningIn) {
                        Message message = mHandler.obtainMessage(ThisHandler.MSG_HANDLE_SIGN_IN);
                        mHandler.sendMessage(message);
                    } else
                        onSignedOut();
                }
                else
                    performOperationOnSignIn(activeAccount);
            }

            @Override
            public void onAccountChanged(@Nullable IAccount priorAccount, @Nullable IAccount currentAccount) {
                // Only a change to no account is acted on; switching to a different non-null
                // account does nothing here.
                if (currentAccount == null) {
                    onSignedOut();
                }
            }

            @Override
            public void onError(@NonNull MsalException exception) {
                AzureAdSignInActivity.this.onError(exception.getMessage());
            }
        });
    }

    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                Log.d(TAG, "Successfully authenticated");
                // Takes the same path as a cached account: the account from the result is stored
                // and its ID token authorised.
                performOperationOnSignIn(authenticationResult.getAccount());
            }

            @Override
            public void onError(MsalException exception) {

                AzureAdSignInActivity.this.onError("Authentication failed: " + exception.toString());

                if (exception instanceof MsalClientException) {
                    /* Exception inside MSAL */

                } else if (exception instanceof MsalServiceException) {
                    /* Exception when communicating with the STS */

                }
            }

            @Override
            public void onCancel() {
                /* User canceled the authentication */
                Log.d(TAG, "User cancelled login.");
                // Cancelling closes the activity without calling onError or onSignedOut.
                finish();
            }
        };
    }

    private void performOperationOnSignIn(IAccount account) {

        // Stored for createAuthInfo, which reads the username and ID token from it.
        mAccount=account;
        authorize(AuthInfo.CLOUD_TYPE_AZURE_AD, account.getIdToken());
    }

    private void handleSignIn() {
        // The null login hint leaves the account for the user to enter. The callback from
        // getAuthInteractiveCallback receives success, failure or cancel.
        mSingleAccountApp.signIn(this, null, getScopes(), getAuthInteractiveCallback());
    }

    private void handleSignOut() {
        mSingleAccountApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {
            @Override
            public void onSignOut() {

                // Sign-out succeeded, so the inherited onSignedOut completes the flow.
                onSignedOut();

            }

            @Override
            public void onError(@NonNull MsalException exception) {
                AzureAdSignInActivity.this.onError("Sign-out failed: " + exception.toString());
            }
        });
    }

    private final class ThisHandler extends Handler {
        /**
         * Message codes posted from the MSAL callbacks; handleMessage ignores any other what
         * value.
         */
        static final int MSG_HANDLE_SIGN_IN = 13;
        static final int MSG_HANDLE_SIGN_OUT = 14;

        ThisHandler(Looper looper) {
            // The callback is null, so every message reaches handleMessage below.
            super(looper, null);
        }

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                case MSG_HANDLE_SIGN_IN: {
                    handleSignIn();
                    break;
                }
                case MSG_HANDLE_SIGN_OUT: {
                    handleSignOut();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
