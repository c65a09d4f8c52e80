package net.mirivex.sassvault;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

// Google (G Suite) variant of SignInActivity, signing in and out through Google Sign-In.
public class GoogleSignInActivity extends SignInActivity {

    private static final String TAG = GoogleSignInActivity.class.getSimpleName();

    public static final String EXTRA_SIGNING_IN = "SigningIn";

    private static final int RC_SIGN_IN = 9101;

    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mAccount;

    @Override
    protected AuthInfo createAuthInfo() {
        // mAccount is set only in performOperationOnSignIn, so this runs after a sign-in.
        return new AuthInfo(AuthInfo.CLOUD_TYPE_GSUITE, mAccount.getEmail(), mAccount.getIdToken());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to true, as for Azure AD: only an explicit false signs out.
        boolean signingIn = getIntent().getBooleanExtra(EXTRA_SIGNING_IN, true);

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_server_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, options);

        if (!signingIn) {
            mGoogleSignInClient.signOut().addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    onSignedOut();
                }
            });
            return;
        }

        // A remembered account is used directly; otherwise the account picker is started.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null) {
            performOperationOnSignIn(account);
        } else {
            startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (RC_SIGN_IN != requestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (RESULT_OK != resultCode) {
            // User cancelled the account picker.
            Log.d(TAG, "User cancelled login.");
            finish();
            return;
        }

        try {
            performOperationOnSignIn(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class));
        } catch (ApiException e) {
            onError("Authentication failed: " + e.toString());
        }
    }

    private void performOperationOnSignIn(GoogleSignInAccount account) {
        mAccount = account;
        authorize(AuthInfo.CLOUD_TYPE_GSUITE, account.getIdToken());
    }
}
