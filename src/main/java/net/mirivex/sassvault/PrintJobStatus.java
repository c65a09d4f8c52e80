package net.mirivex.sassvault;

import android.util.JsonReader;

import java.io.IOException;

/**
 * Outcome of releasing or deleting one print job: its id, a PrintJob operation code and a
 * message, empty on success.
 */
public class PrintJobStatus {
    public long mPrintJobId;
    public int mOperationCode;
    public String mMessage;

    public PrintJobStatus(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("PrintJobId")) {
                mPrintJobId = reader.nextLong();
            } else if (name.equals("OperationCode")) {
                mOperationCode = reader.nextInt();
            } else if (name.equals("Message")) {
                mMessage = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }
}
