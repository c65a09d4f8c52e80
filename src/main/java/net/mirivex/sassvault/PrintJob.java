/*
 * Holds one print job's metadata and print options, with two ways to load it and one to save it.
 * fromJson fills every field from a JSONObject and fails on any missing key or unparseable date.
 * fromReader streams fields from a JsonReader in any order, skips unknown keys and keeps defaults
 * for absent ones. toJson writes the keys fromJson reads, so a job can round-trip, which the PIN
 * dialog uses to rebuild its jobs after recreation. Jobs sort by date through compareTo.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintJob implements Comparable<PrintJob> {
    // PrintJob Status
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_PRINTED = 1;
    public static final int STATUS_DELETED = 2;

    // PrintJob operation codes
    public static final int OPERATION_CODE_NONE = 0;
    public static final int OPERATION_CODE_DELETING = 1;
    public static final int OPERATION_CODE_PRINTING = 2;
    public static final int OPERATION_CODE_ERROR = 3;

    // PrintJob data
    public long mPrintJobId;
    public String mTenantId;
    public String mUserName;
    public String mDocumentName;
    public String mDataFileName;
    /**
     * Kept private so that setPageCount can reset the range along with the count; fromJson and
     * fromReader still write all three directly and keep the range as received.
     */
    private int mPageCount;
    private int mStartPage;
    private int mEndPage;
    public int mOrientation;
    public int mCopies;
    public int mColor;
    public int mDuplex;
    public int mCollate;
    /**
     * The PIN dialog matches this as a decimal string against the byte-reversed CRC32 it computes
     * from the entered PIN, so it has to be stored in that same form.
     */
    public String mPin; // CRC32 of PIN
    public Date mDate;
    public int mStatus;
    public int mInvalidPinAttempts; // Number of invalid SecurePrint PIN attempts
    /**
     * Boxed, so a job loaded by fromReader without these keys holds null rather than false.
     */
    public Boolean mFitToPage;
    public Boolean mShrinkToFit;
    public Boolean mExpandToFit;
    public Boolean mAutoCenter;
    public Boolean mForcePaperSize;

    // PrintJob local data
    private boolean mSelected;

    /**
     * Date formatter
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); // Year month day of month hour (0-23) minutes seconds

    static {
        // Dates are exchanged in UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Resets the range to the whole document: for 12 pages, start becomes 1 and end becomes 1 + 11
     * = 12. A count of 0 gives an end of 0, before the start.
     */
    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        mStartPage = 1;
        mEndPage = mStartPage + (pageCount - 1);
    }

    public int getPageCount() {
        return mPageCount;
    }

    public void setStartPage(int startPage) {
        mStartPage = startPage;
    }

    public int getStartPage() {
        return mStartPage;
    }

    public void setEndPage(int endPage) {
        mEndPage = endPage;
    }

    public int getEndPage() {
        return mEndPage;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    /**
     * Construct print job from JSON object.
     *
     * @param jsonObj JSON object with print job data.
     */
    public PrintJob(JSONObject jsonObj) throws JSONException, ParseException {
        fromJson(jsonObj);
    }

    /**
     * Construct print job from JSON reader.
     *
     * @param reader JSON reader.
     */
    public PrintJob(JsonReader reader) throws IOException {
        fromReader(reader);
    }

    /**
     * Every key is required: getLong, getString, getInt and getBoolean throw JSONException when a
     * key is absent or has the wrong type, and a Date that does not match the pattern throws
     * ParseException, leaving the fields read before it already overwritten.
     */
    public void fromJson(JSONObject jsonObj) throws JSONException, ParseException {
        mPrintJobId = jsonObj.getLong("PrintJobId");
        mTenantId = jsonObj.getString("TenantId");
        mUserName = jsonObj.getString("UserName");
        mDocumentName = jsonObj.getString("DocumentName");
        mDataFileName = jsonObj.getString("DataFileName");
        mPageCount = jsonObj.getInt("PageCount");
        mStartPage = jsonObj.getInt("StartPage");
        mEndPage = jsonObj.getInt("EndPage");
        mOrientation = jsonObj.getInt("Orientation");
        mCopies = jsonObj.getInt("Copies");
        mColor = jsonObj.getInt("Color");
        mDuplex = jsonObj.getInt("Duplex");
        mCollate = jsonObj.getInt("Collate");
        mPin = jsonObj.getString("Pin");
        mDate = dateFormat.parse(jsonObj.getString("Date"));
        mStatus = jsonObj.getInt("Status");
        mInvalidPinAttempts = jsonObj.getInt("InvalidPinAttempts");
        mFitToPage = jsonObj.getBoolean("FitToPage");
        mShrinkToFit = jsonObj.getBoolean("ShrinkToFit");
        mExpandToFit = jsonObj.getBoolean("ExpandToFit");
        mAutoCenter = jsonObj.getBoolean("AutoCenter");
        mForcePaperSize = jsonObj.getBoolean("ForcePaperSize");
    }

    /**
     * Serialize print job to JSON object.
     *
     * @return JSON object.
     */
    public JSONObject toJson() throws JSONException {
        // Uses the same formatter as fromJson, so a toJson then fromJson round trip restores the
        // job apart from date milliseconds and the selected flag. mDate must be non-null.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("PrintJobId", mPrintJobId);
        jsonObj.put("TenantId", mTenantId);
        jsonObj.put("UserName", mUserName);
        jsonObj.put("DocumentName", mDocumentName);
        jsonObj.put("DataFileName", mDataFileName);
        jsonObj.put("PageCount", mPageCount);
        jsonObj.put("StartPage", mStartPage);
        jsonObj.put("EndPage", mEndPage);
        jsonObj.put("Orientation", mOrientation);
        jsonObj.put("Copies", mCopies);
        jsonObj.put("Color", mColor);
        jsonObj.put("Duplex", mDuplex);
        jsonObj.put("Collate", mCollate);
        jsonObj.put("Pin", mPin);
        jsonObj.put("Date", dateFormat.format(mDate));
        jsonObj.put("Status", mStatus);
        jsonObj.put("InvalidPinAttempts", mInvalidPinAttempts);
        jsonObj.put("FitToPage", mFitToPage);
        jsonObj.put("ShrinkToFit", mShrinkToFit);
        jsonObj.put("ExpandToFit", mExpandToFit);
        jsonObj.put("AutoCenter", mAutoCenter);
        jsonObj.put("ForcePaperSize", mForcePaperSize);
        return jsonObj;
    }

    private void fromReader(JsonReader reader) throws IOException {
        // Absent keys leave fields at their defaults (0 or null), and skipValue on an unknown key
        // consumes its whole value so the next nextName lines up.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("PrintJobId")) {
                mPrintJobId = reader.nextLong();
            } else if (name.equals("TenantId")) {
                mTenantId = reader.nextString();
            } else if (name.equals("UserName")) {
                mUserName = reader.nextString();
            } else if (name.equals("DocumentName")) {
                mDocumentName = reader.nextString();
            } else if (name.equals("DataFileName")) {
                mDataFileName = reader.nextString();
            } else if (name.equals("PageCount")) {
                mPageCount = reader.nextInt();
            } else if (name.equals("StartPage")) {
                mStartPage = reader.nextInt();
            } else if (name.equals("EndPage")) {
                mEndPage = reader.nextInt();
            } else if (name.equals("Orientation")) {
                mOrientation = reader.nextInt();
            } else if (name.equals("Color")) {
                mColor = reader.nextInt();
            } else if (name.equals("Duplex")) {
                mDuplex = reader.nextInt();
            } else if (name.equals("Collate")) {
                mCollate = reader.nextInt();
            } else if (name.equals("Copies")) {
                mCopies = reader.nextInt();
            } else if (name.equals("Pin")) {
                mPin = reader.nextString();
            } else if (name.equals("Date")) {
                // Unlike fromJson, a date that will not parse falls back to the epoch, Date(0),
                // instead of failing the whole job, so such a job sorts first.
                try {
                    mDate = dateFormat.parse(reader.nextString());
                } catch (ParseException e) {
                    mDate = new Date(0);
                }
            } else if (name.equals("Status")) {
                mStatus = reader.nextInt();
            } else if (name.equals("InvalidPinAttempts")) {
                mInvalidPinAttempts = reader.nextInt();
            } else if (name.equals("FitToPage")) {
                mFitToPage = reader.nextBoolean();
            } else if (name.equals("ShrinkToFit")) {
                mShrinkToFit = reader.nextBoolean();
            } else if (name.equals("ExpandToFit")) {
                mExpandToFit = reader.nextBoolean();
            } else if (name.equals("AutoCenter")) {
                mAutoCenter = reader.nextBoolean();
            } else if (name.equals("ForcePaperSize")) {
                mForcePaperSize = reader.nextBoolean();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Ascending by date. Both jobs need a non-null mDate, which fromJson always sets and
     * fromReader sets only when a Date key is present.
     */
    @Override
    public int compareTo(PrintJob another) {
        // Compare print jobs by their associated dates
        return mDate.compareTo(another.mDate);
    }
}
