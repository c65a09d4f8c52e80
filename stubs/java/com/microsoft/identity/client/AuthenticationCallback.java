package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

/*
 * Stand-in for the MSAL library (Microsoft Authentication Library, a sign-in service that no
 * registry here serves): only the types and members the app calls. See PublicClientApplication.
 */
public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
