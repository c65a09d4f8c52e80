/*
 * Builds a POST request that sends the current access token, refresh token and Rts value from
 * AuthInfo as one JSON object, then reads the reply into a TokenDescriptor. The values are copied
 * into the Request body when the request is constructed, so changes to authInfo after that are not
 * sent. getTokenDescriptor returns null until Response.read runs.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;

public class GetRefreshTokenRequest extends InfinityCloudRequest {
    private static final String API_URL_FRAGMENT = "/api/account/refreshtoken";
    private TokenDescriptor mTokenDescriptor;

    public class Request implements RequestBody {
        String mAccessToken;
        String mRefreshToken;
        String mRts;

        Request(String accessToken, String refreshToken, String rts) {
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
            mRts = rts;
        }

        @Override
        public void write(JsonWriter writer) throws IOException {
            // Writes a single object with exactly the three keys AccessToken, RefreshToken and
            // Rts.
            writer.beginObject();

            writer.name("AccessToken").value(mAccessToken);
            writer.name("RefreshToken").value(mRefreshToken);
            writer.name("Rts").value(mRts);

            writer.endObject();
        }
    }

    public class Response implements ResponseBody {
        public void read(JsonReader reader) throws IOException {
            mTokenDescriptor = new TokenDescriptor(reader);
        }
    }

    public TokenDescriptor getTokenDescriptor() {
      return mTokenDescriptor;
    }

    public GetRefreshTokenRequest(String serverBaseUrl, AuthInfo authInfo, OnRequestErrorListener listener) {
        super("POST", serverBaseUrl, API_URL_FRAGMENT, authInfo, listener);
        // Unlike the other requests, this constructor calls authInfo's getters itself, so a null
        // authInfo throws NullPointerException here.
        setRequestBody(new Request(authInfo.getAccessToken(), authInfo.getRefreshToken(), authInfo.getRts()));
        setResponseBody(new Response());
    }
}
