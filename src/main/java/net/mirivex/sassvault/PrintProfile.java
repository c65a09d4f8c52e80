/*
 * Holds one print profile. It can be filled by streaming from a JsonReader or from a JSONObject,
 * and toJson writes it back under the same three keys, so fromJson can read toJson's output
 * unchanged. The shared None instance stands for the no-profile choice.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Print profile of a release printer. None is the "no profile" choice, with id -1.
 */
public class PrintProfile {
    public static final PrintProfile None = new PrintProfile(-1, "None");

    public int mPrintProfileId;
    public String mName;
    public boolean mActiveOrDefault;

    public PrintProfile() {
    }

    private PrintProfile(int printProfileId, String name) {
        mPrintProfileId = printProfileId;
        mName = name;
    }

    /**
     * The reader must be positioned at the start of an object. Keys it does not know are skipped,
     * and keys that are missing leave the defaults 0, null and false.
     */
    public PrintProfile(JsonReader in) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if (name.equals("PrintProfileId")) {
                mPrintProfileId = in.nextInt();
            } else if (name.equals("Name")) {
                mName = in.nextString();
            } else if (name.equals("ActiveOrDefault")) {
                mActiveOrDefault = in.nextBoolean();
            } else {
                in.skipValue();
            }
        }
        in.endObject();
    }

    void fromJson(JSONObject jsonObject) throws JSONException {
        mPrintProfileId = jsonObject.getInt("PrintProfileId");
        mName = jsonObject.getString("Name");
        // Unlike the two keys above, which make getInt and getString throw JSONException when
        // absent, a missing ActiveOrDefault simply reads as false.
        mActiveOrDefault = jsonObject.optBoolean("ActiveOrDefault");
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("PrintProfileId", mPrintProfileId);
        jsonObject.put("Name", mName);
        jsonObject.put("ActiveOrDefault", mActiveOrDefault);
        return jsonObject;
    }
}
