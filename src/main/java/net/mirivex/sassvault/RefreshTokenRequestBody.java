/*
 * Serializes the three token values of a token refresh call as one JSON object, used as an
 * InfinityCloudRequest request body.
 */
package net.mirivex.sassvault;

import android.util.JsonWriter;

import java.io.IOException;

public class RefreshTokenRequestBody implements InfinityCloudRequest.RequestBody {
    String mAccessToken;
    String mRefreshToken;
    String mRts;

    RefreshTokenRequestBody(String accessToken, String refreshToken, String rts) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
        mRts = rts;
    }

    /**
     * Writes keys AccessToken, RefreshToken and Rts in that order from the constructor's values.
     */
    public void write(JsonWriter out) throws IOException {
        out.beginObject();
        out.name("AccessToken").value(mAccessToken);
        out.name("RefreshToken").value(mRefreshToken);
        out.name("Rts").value(mRts);
        out.endObject();
    }
}
