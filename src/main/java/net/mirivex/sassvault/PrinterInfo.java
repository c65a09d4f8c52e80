/*
 * Holds one printer's id, name, location and comment, all as strings. The fields are filled either
 * by streaming them from a JsonReader or one by one through the setters after the no-argument
 * constructor. Keys the reader does not recognize are passed over with skipValue.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;

/**
 * Printer as the server describes it: id, name, location and comment. Unknown keys are skipped.
 */
public class PrinterInfo {
    private String mPrinterId;
    private String mName;
    private String mLocation;
    private String mComment;

    public PrinterInfo() {
    }

    /**
     * Expects the reader to be positioned at the start of an object and leaves it just past that
     * object's end, so a caller can go on to read the next array element. Missing keys leave their
     * fields null.
     */
    public PrinterInfo(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("PrinterId")) {
                mPrinterId = reader.nextString();
            } else if (name.equals("Name")) {
                mName = reader.nextString();
            } else if (name.equals("Location")) {
                mLocation = reader.nextString();
            } else if (name.equals("Comment")) {
                mComment = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public String getPrinterId() { return mPrinterId; }

    public void setPrinterId(String printerId) { mPrinterId = printerId; }

    public String getName() { return mName; }

    public void setName(String name) { mName = name; }

    public String getLocation() { return mLocation; }

    public void setLocation(String location) { mLocation = location; }

    public String getComment() { return mComment; }

    public void setComment(String comment) { mComment = comment; }
}
