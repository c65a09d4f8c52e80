/*
 * Holds a release printer's identity, descriptive strings, paper bins and print profiles, and
 * converts them to and from JSON. One path uses org.json objects through fromJson and toJson, and
 * the other streams with android.util.JsonReader. The no-argument constructor starts with empty
 * Bins and Profiles lists. Both parsing constructors leave a list null unless its key appears in
 * the input. toJson writes the same keys that fromJson reads.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleasePrinter {
    public String mPrinterId;
    public String mRenderStationId;
    public String mName;
    public String mLocation;
    public String mComment;

    /**
     * A paper bin as a numeric id and a name, readable from either JSON form and writable as a
     * JSONObject.
     */
    static public class Bin {
        public int mBinId;
        public String mName;

        public Bin() {}

        public Bin(JsonReader in) throws IOException {
            fromReader(in);
        }

        /**
         * Both keys are required: JSONObject throws JSONException when BinId or Name is missing or
         * BinId is not numeric.
         */
        void fromJson(JSONObject jsonObject) throws JSONException {
            mBinId = jsonObject.getInt("BinId");
            mName = jsonObject.getString("Name");
        }

        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("BinId", mBinId);
            jsonObject.put("Name", mName);
            return jsonObject;
        }

        /**
         * skipValue skips unknown keys so the reader stays on the next name; a missing key leaves
         * mBinId at 0 or mName null.
         */
        private void fromReader(JsonReader in) throws IOException {
            in.beginObject();
            while (in.hasNext()) {
                String name = in.nextName();
                if (name.equals("BinId")) {
                    mBinId = in.nextInt();
                } else if (name.equals("Name")) {
                    mName = in.nextString();
                }
                else {
                    in.skipValue();
                }
            }
            in.endObject();
        }
    }

    public ArrayList<Bin> mBins;
    public ArrayList<PrintProfile> mProfiles;

    public ReleasePrinter() {
        mBins = new ArrayList<>();
        mProfiles = new ArrayList<>();
    }

    public ReleasePrinter(JSONObject jsonObject) throws JSONException, ParseException {
        fromJson(jsonObject);
    }

    public ReleasePrinter(JsonReader in) throws IOException {
        fromReader(in);
    }

    /**
     * The five string fields are required: getString throws JSONException if any is absent, before
     * either list is touched.
     */
    private void fromJson(JSONObject jsonObject) throws JSONException, ParseException {
        mPrinterId = jsonObject.getString("PrinterId");
        mRenderStationId = jsonObject.getString("RenderStationId");
        mName = jsonObject.getString("Name");
        mLocation = jsonObject.getString("Location");
        mComment = jsonObject.getString("Comment");

        // A malformed bin stops the loop silently, so mBins keeps only the bins parsed before it;
        // if the second of three entries lacks BinId, mBins ends with one bin.
        if (jsonObject.has("Bins")) {
            mBins = new ArrayList<>();
            try {
                JSONArray jsonBins = jsonObject.getJSONArray("Bins");
                int length = jsonBins.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObjectBin = jsonBins.getJSONObject(i);
                    final Bin bin = new Bin();
                    bin.fromJson(jsonObjectBin);
                    mBins.add(bin);
                }
            }
            catch (JSONException e) {
                // ignore
            }
        }


        // Unlike Bins, errors here are not caught and propagate out of the constructor.
        if (jsonObject.has("Profiles")) {
            mProfiles = new ArrayList<>();
            final JSONArray jsonProfiles = jsonObject.getJSONArray("Profiles");
            final int length = jsonProfiles.length();
            for (int i = 0; i < length; i++) {
                final JSONObject jsonProfile = jsonProfiles.getJSONObject(i);
                final PrintProfile printProfile = new PrintProfile();
                printProfile.fromJson(jsonProfile);
                mProfiles.add(printProfile);
            }
        }
    }

    /**
     * A null string field leaves its key out, since JSONObject.put with a null value removes the
     * mapping.
     */
    JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("PrinterId", mPrinterId);
        jsonObject.put("RenderStationId", mRenderStationId);
        jsonObject.put("Name", mName);
        jsonObject.put("Location", mLocation);
        jsonObject.put("Comment", mComment);

        // Bins and Profiles are always written, as empty arrays when the lists are empty or null.
        JSONArray jsonArray = new JSONArray();
        for (Bin bin: mBins != null ? mBins : new ArrayList<Bin>()) {
            JSONObject jsonObjectBin = bin.toJson();
            jsonArray.put(jsonObjectBin);
        }
        jsonObject.put("Bins", jsonArray);

        jsonArray = new JSONArray();
        for (PrintProfile printProfile : mProfiles != null ? mProfiles : new ArrayList<PrintProfile>()) {
            JSONObject jsonPrintProfile = printProfile.toJson();
            jsonArray.put(jsonPrintProfile);
        }
        jsonObject.put("Profiles", jsonArray);

        return jsonObject;
    }

    /**
     * Keys may arrive in any order, and unrecognised ones are skipped. Bins and Profiles get new
     * lists only when those keys are present, so a printer read without them has null lists.
     */
    private void fromReader(JsonReader in) throws IOException {
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if (name.equals("PrinterId")) {
                mPrinterId = in.nextString();
            } else if (name.equals("RenderStationId")) {
                mRenderStationId = in.nextString();
            } else if (name.equals("Name")) {
                mName = in.nextString();
            } else if (name.equals("Location")) {
                mLocation = in.nextString();
            } else if (name.equals("Comment")) {
                mComment = in.nextString();
            } else if (name.equals("Bins")) {
                readBins(in);
            } else if (name.equals("Profiles")) {
                readProfiles(in);
            }
            else {
                in.skipValue();
            }
        }

        in.endObject();
    }

    /**
     * Replaces any existing list. The Bin reader constructor consumes each element and must leave
     * the cursor after that object for hasNext to work.
     */
    private void readBins(JsonReader in) throws IOException {
        mBins = new ArrayList<>();

        in.beginArray();

        while (in.hasNext()) {
            Bin bin = new Bin(in);
            mBins.add(bin);
        }

        in.endArray();
    }

    /**
     * Same pattern as readBins, delegating each element to the PrintProfile reader constructor.
     */
    private void readProfiles(JsonReader in) throws IOException {
        mProfiles = new ArrayList<>();

        in.beginArray();

        while (in.hasNext()) {
            PrintProfile printProfile = new PrintProfile(in);
            mProfiles.add(printProfile);
        }

        in.endArray();
    }
}
