/*
 * Models one request to release a stored print job with its own page range, copy count and print
 * options. An entry is built either from a PrintJob, copying the job's id and options and leaving
 * the routing ids blank, or from a JSONObject that must hold every key. toJson writes back the
 * keys fromJson reads, which lets PrintJobPropertiesActivity pass an entry through an intent and
 * return it. toWriter streams a similar object to a JsonWriter.
 */
package net.mirivex.sassvault;

import android.util.JsonWriter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintJobReleaseQueue {
    // PrintJobReleaseQueue Status
    public static final int STATUS_DELETING = 4;
    public static final int STATUS_DELETED = 256;

    public int mPrintJobReleaseQueueId;
    public String mTenantId;
    public String mRenderStationId;
    public long mPrintJobId;
    public String mPrinterId;
    public int mPrintProfileId;
    public int mBinId;
    public int mStartPage;
    public int mEndPage;
    public int mOrientation;
    public int mCopies;
    public int mColor;
    public int mDuplex;
    public int mCollate;
    public int mStatus;
    public Date mTimestamp;
    /**
     * The job's total page count, which the properties screen checks a typed page range against;
     * fromJson requires it, but toWriter does not write it.
     */
    public int mPageCount;

    /**
     * Date formatter
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"); // Year month day of month hour (0-23) minutes seconds

    /**
     * Copies the range and options from the job and stamps the current time.
     * mPrintJobReleaseQueueId, mBinId and mStatus stay 0, mPrintProfileId is -1 and the three
     * string ids are empty.
     */
    public PrintJobReleaseQueue(PrintJob printJob) {
        mTenantId = "";
        mRenderStationId = "";
        mPrintJobId = printJob.mPrintJobId;
        mPrinterId = "";
        mPrintProfileId = -1;
        mStartPage = printJob.getStartPage();
        mEndPage = printJob.getEndPage();
        mOrientation = printJob.mOrientation;
        mCopies = printJob.mCopies;
        mColor = printJob.mColor;
        mDuplex = printJob.mDuplex;
        mCollate = printJob.mCollate;
        mTimestamp = new Date(); // Now
        mPageCount = printJob.getPageCount();
    }

    /**
     * Construct print job release queue entry from a JSON object.
     *
     * @param jsonObj JSON object with release queue entry data.
     */
    public PrintJobReleaseQueue(JSONObject jsonObj) throws JSONException, ParseException {
        fromJson(jsonObj);
    }

    /**
     * Populate print job release queue entry from a JSON object.
     *
     * @param jsonObj JSON object with release queue entry data.
     */
    public void fromJson(JSONObject jsonObj) throws JSONException, ParseException {
        mPrintJobReleaseQueueId = jsonObj.getInt("PrintJobReleaseQueueId");
        mTenantId = jsonObj.getString("TenantId");
        mRenderStationId = jsonObj.getString("RenderStationId");
        mPrintJobId = jsonObj.getLong("PrintJobId");
        mPrinterId = jsonObj.getString("PrinterId");
        mPrintProfileId = jsonObj.getInt("PrintProfileId");
        mBinId = jsonObj.getInt("BinId");
        mStartPage = jsonObj.getInt("StartPage");
        mEndPage = jsonObj.getInt("EndPage");
        mOrientation = jsonObj.getInt("Orientation");
        mCopies = jsonObj.getInt("Copies");
        mColor = jsonObj.getInt("Color");
        mDuplex = jsonObj.getInt("Duplex");
        mCollate = jsonObj.getInt("Collate");
        mStatus = jsonObj.getInt("Status");
        mTimestamp = dateFormat.parse(jsonObj.getString("Timestamp"));
        mPageCount = jsonObj.getInt("PageCount");
    }

    /**
     * Serialize print job release queue entry to a JSON object.
     *
     * @return JSON object.
     */
    public JSONObject toJson() throws JSONException {
        // Writes exactly the keys fromJson reads, so toJson followed by fromJson restores every
        // field apart from timestamp milliseconds; mTimestamp must be non-null.
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("PrintJobReleaseQueueId", mPrintJobReleaseQueueId);
        jsonObj.put("TenantId", mTenantId);
        jsonObj.put("RenderStationId", mRenderStationId);
        jsonObj.put("PrintJobId", mPrintJobId);
        jsonObj.put("PrinterId", mPrinterId);
        jsonObj.put("PrintProfileId", mPrintProfileId);
        jsonObj.put("BinId", mBinId);
        jsonObj.put("StartPage", mStartPage);
        jsonObj.put("EndPage", mEndPage);
        jsonObj.put("Orientation", mOrientation);
        jsonObj.put("Copies", mCopies);
        jsonObj.put("Color", mColor);
        jsonObj.put("Duplex", mDuplex);
        jsonObj.put("Collate", mCollate);
        jsonObj.put("Status", mStatus);
        jsonObj.put("Timestamp", dateFormat.format(mTimestamp));
        jsonObj.put("PageCount", mPageCount);
        return jsonObj;
    }

    /**
     * Serialize print job release queue entry to a JSON writer.
     *
     * @param writer JSONWriter where data will be serialized.
     */
    public void toWriter(JsonWriter writer) throws IOException {
        // Streams one object with the same key names as toJson except PageCount, and with
        // RenderStationId ahead of TenantId. The caller owns the writer and places this object
        // inside any enclosing array or object.
        writer.beginObject();
        writer.name("PrintJobReleaseQueueId").value(this.mPrintJobReleaseQueueId);
        writer.name("RenderStationId").value(this.mRenderStationId);
        writer.name("TenantId").value(this.mTenantId);
        writer.name("PrintJobId").value(this.mPrintJobId);
        writer.name("PrinterId").value(this.mPrinterId);
        writer.name("PrintProfileId").value(this.mPrintProfileId);
        writer.name("BinId").value(this.mBinId);
        writer.name("StartPage").value(this.mStartPage);
        writer.name("EndPage").value(this.mEndPage);
        writer.name("Orientation").value(this.mOrientation);
        writer.name("Copies").value(this.mCopies);
        writer.name("Color").value(this.mColor);
        writer.name("Duplex").value(this.mDuplex);
        writer.name("Collate").value(this.mCollate);
        writer.name("Status").value(this.mStatus);
        writer.name("Timestamp").value(dateFormat.format(this.mTimestamp));
        writer.endObject();
    }
}
