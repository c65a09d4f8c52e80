/*
 * Reads a token response from a JsonReader into fields in a single pass over one JSON object, run
 * from the constructor. Keys are matched by exact, case-sensitive name. Unknown keys are skipped,
 * and absent keys leave their fields null, 0 or false. Only AccessToken, RefreshToken, Rts and
 * Roles are exposed through getters.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import androidx.annotation.NonNull;

import java.io.IOException;

public class TokenDescriptor implements InfinityCloudRequest.ResponseBody {

    public String getAccessToken() { return mAccessToken; }

    public String getRefreshToken() { return mRefreshToken; }

    public String getRts() { return mRts; }

    public String getRoles() { return mRoles; }

    private String mAccessToken;
    private String mTokenType;
    private int mExpiresIn;
    private String mUserName;
    private boolean mEmailConfirmed;
    private boolean mIdentityConfirmed;
    private String mRoles;
    private String mIssued;
    private String mExpires;
    private String mRefreshToken;
    private String mRts;

    /**
     * The reader must be at the start of an object; parsing consumes it through the closing brace,
     * and any IOException from a mismatched token propagates to the caller.
     */
    public TokenDescriptor( @NonNull JsonReader reader ) throws IOException {
        this.read( reader );
    }

    @Override
    public void read( @NonNull JsonReader reader ) throws IOException {
        reader.beginObject();
        while ( reader.hasNext() ) {
            // If a key appears twice, the later value overwrites the earlier one.
            String name = reader.nextName();
            if ( name.equals("AccessToken") ) {
                mAccessToken =  reader.nextString();
            } else if ( name.equals("TokenType") ) {
                mTokenType = reader.nextString();
            } else if ( name.equals("ExpiresIn") ) {
                // nextInt throws if the value cannot be read as an int, for example 3.5.
                mExpiresIn = reader.nextInt();
            } else if ( name.equals("UserName") ) {
                mUserName = reader.nextString();
            } else if ( name.equals("EmailConfirmed") ) {
                mEmailConfirmed = reader.nextBoolean();
            } else if ( name.equals("IdentityConfirmed") ) {
                mIdentityConfirmed = reader.nextBoolean();
            } else if ( name.equals("Roles") ) {
                mRoles = reader.nextString();
            } else if ( name.equals("Issued") ) {
                mIssued = reader.nextString();
            } else if ( name.equals("Expires") ) {
                mExpires = reader.nextString();
            } else if ( name.equals("RefreshToken") ) {
                mRefreshToken = reader.nextString();
            } else if ( name.equals("Rts") ) {
                mRts = reader.nextString();
            } else {
                // skipValue consumes the whole value, including nested objects or arrays, so the
                // next nextName stays aligned.
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
