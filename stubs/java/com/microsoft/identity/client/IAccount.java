package com.microsoft.identity.client;

/*
 * Stand-in for the MSAL library (Microsoft Authentication Library, a sign-in service that no
 * registry here serves): only the types and members the app calls. See PublicClientApplication.
 */
public interface IAccount {
    String getUsername();

    String getIdToken();
}
