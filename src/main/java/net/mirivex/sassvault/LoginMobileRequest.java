/*
 * Posts a cloud type, identity token and user id to the mobile login endpoint without AuthInfo,
 * and keeps the TokenDescriptor parsed from a 2xx reply. Request writes the body, and Response
 * builds the descriptor from the reader. getTokenDescriptor therefore returns null until a
 * successful reply has been read.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

/**
 * Mobile login.
 *
 * Login request to unauthorized get refresh tokens from an identity token.
 * Request content: {"CloudType":0,"IdentityToken":"some-token","UserId":"some-user-id"}
 */
public class LoginMobileRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT = "/api/account/login/mobile";

    private TokenDescriptor mTokenDescriptor;


    public TokenDescriptor getTokenDescriptor() {
        return mTokenDescriptor;
    }


    public LoginMobileRequest(final int a_cloudType, final String a_identityToken, final String a_userId, final String a_serverBaseUrl, OnRequestErrorListener a_errorListener) {
        // With a null AuthInfo, the base class sends no Authorization or UserId header.
        super(Method.POST, a_serverBaseUrl, API_URL_FRAGMENT, null, a_errorListener);

        setRequestBody(new Request(a_cloudType, a_identityToken, a_userId));
        setResponseBody(new Response());
    }


    public class Response implements ResponseBody {

        @Override
        public void read(final JsonReader a_reader) throws IOException {
            // Runs only for a 2xx reply; an IOException from parsing makes send return -1 and
            // leaves the descriptor null.
            mTokenDescriptor = new TokenDescriptor(a_reader);
        }
    }


    public class Request implements RequestBody {
        int mCloudType;
        String mIdentityToken;
        String mUserId;


        Request(final int a_cloudType, final String a_identityToken, final String a_userId) {
            mCloudType = a_cloudType;
            mIdentityToken = a_identityToken;
            mUserId = a_userId;
        }


        @Override
        public void write(JsonWriter a_writer) throws IOException {
            a_writer.beginObject();

            // Key names must match the server's: "CloudType", "IdentityToken", "UserId".
            a_writer.name("CloudType").value(mCloudType);
            a_writer.name("IdentityToken").value(mIdentityToken);
            a_writer.name("UserId").value(mUserId);

            a_writer.endObject();
        }

    }
}
