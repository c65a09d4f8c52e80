/*
 * Posts a user name and password to the account login endpoint without AuthInfo, and stores the
 * TokenDescriptor read from a 2xx reply. getTokenDescriptor stays null after any failure.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * Login request to unauthorized get refresh tokens.
 */
public class LoginRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT = "/api/account/login";

    private TokenDescriptor mTokenDescriptor;


    public TokenDescriptor getTokenDescriptor() {
        return mTokenDescriptor;
    }


    public LoginRequest(final String a_userName, final String a_password, final String a_serverBaseUrl, OnRequestErrorListener a_errorListener) {
        super(Method.POST, a_serverBaseUrl, API_URL_FRAGMENT, null, a_errorListener);

        setRequestBody(new Request(a_userName, a_password));
        setResponseBody(new Response());
    }


    public class Response implements ResponseBody {

        @Override
        public void read(final JsonReader a_reader) throws IOException {
            // Called by the base class only for a 2xx reply.
            mTokenDescriptor = new TokenDescriptor(a_reader);
        }
    }


    public class Request implements RequestBody {
        String mUserName;
        String mPassword;


        Request(final String a_userName, final String a_password) {
            mUserName = a_userName;
            mPassword = a_password;
        }


        @Override
        public void write(JsonWriter a_writer) throws IOException {
            a_writer.beginObject();

            // This body uses the key "Username", unlike the "UserName" key in the credentials JSON
            // passed between activities; the two formats are separate.
            a_writer.name("Username").value(mUserName);
            a_writer.name("Password").value(mPassword);
            a_writer.name("CustomerKey").value("");

            a_writer.endObject();
        }

    }
}
