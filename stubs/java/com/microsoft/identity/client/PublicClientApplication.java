package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalClientException;
import com.microsoft.identity.client.exception.MsalException;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Stand-in for MSAL's public client application (a sign-in service that no registry here serves).
 * It reads its configuration from the given raw resource (account_mode must be SINGLE), keeps the
 * signed-in account in the app's shared preferences until signOut, and answers on the main
 * thread. The interactive signIn stands for the provider's page: it signs in the account that a
 * run or test handed to setInteractiveAccount as the user on that page, and cancels when none was
 * handed.
 */
public class PublicClientApplication implements ISingleAccountPublicClientApplication {
    private static final String PREFS = "msal_stand_in";
    private static String sPageUserName;
    private static String sPageIdToken;

    private final SharedPreferences mPreferences;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The user who signs in on the provider's page next; null cancels that page.
     */
    public static void setInteractiveAccount(String userName, String idToken) {
        sPageUserName = userName;
        sPageIdToken = idToken;
    }

    private PublicClientApplication(Context context) {
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void createSingleAccountPublicClientApplication(final Context context, int configFileResourceId,
            final ISingleAccountApplicationCreatedListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
            JSONObject config = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            if (!"SINGLE".equals(config.optString("account_mode"))) {
                throw new MsalClientException("account_mode must be SINGLE");
            }
            handler.post(() -> listener.onCreated(new PublicClientApplication(context)));
        } catch (final Exception e) {
            handler.post(() -> listener.onError(e instanceof MsalException ? (MsalException) e : new MsalClientException(e.toString())));
        }
    }

    private IAccount currentAccount() {
        final String userName = mPreferences.getString("username", null);
        final String idToken = mPreferences.getString("id_token", null);
        if (userName == null) {
            return null;
        }
        return new IAccount() {
            @Override
            public String getUsername() { return userName; }

            @Override
            public String getIdToken() { return idToken; }
        };
    }

    @Override
    public void getCurrentAccountAsync(final CurrentAccountCallback callback) {
        final IAccount account = currentAccount();
        mHandler.post(() -> callback.onAccountLoaded(account));
    }

    @Override
    public void signIn(Activity activity, String loginHint, String[] scopes, final AuthenticationCallback callback) {
        if (currentAccount() != null) {
            mHandler.post(() -> callback.onError(new MsalClientException("An account is already signed in.")));
            return;
        }
        if (sPageUserName == null) {
            mHandler.post(callback::onCancel);
            return;
        }
        mPreferences.edit().putString("username", sPageUserName).putString("id_token", sPageIdToken).commit();
        setInteractiveAccount(null, null);
        final IAccount account = currentAccount();
        mHandler.post(() -> callback.onSuccess(() -> account));
    }

    @Override
    public void signOut(final SignOutCallback callback) {
        mPreferences.edit().clear().commit();
        mHandler.post(callback::onSignOut);
    }
}
