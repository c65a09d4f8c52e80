package com.microsoft.identity.client.exception;

/*
 * Stand-in for the MSAL library (Microsoft Authentication Library, a sign-in service that no
 * registry here serves): only the types and members the app calls. See PublicClientApplication.
 */
public class MsalException extends Exception {
    public MsalException(String message) {
        super(message);
    }
}
