/*
 * Holds one proximity device record (server id, type code, data string and description) and
 * converts it to and from JSON in two ways: org.json objects through toJson and fromJson, and
 * streaming android JsonReader and JsonWriter through fromReader and toWriter. Both ways use the
 * same four key names. The JSONObject path needs every key present, while the streaming path
 * accepts keys in any order, skips unknown ones and leaves absent fields at their current values.
 */
package net.mirivex.sassvault;

import android.util.JsonReader;
import android.util.JsonWriter;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
  /**
   * Codes stored in mDeviceType; getTypeName maps any code other than 0, 1 or 2, including
   * TYPE_UNDEFINED, to "Unknown".
   */
  public static final int TYPE_UNDEFINED = -1;
  public static final int TYPE_QR_CODE = 0;
  public static final int TYPE_BEACON = 1;
  public static final int TYPE_NFC_TAG = 2;

  /**
   * Stays -1 unless JSON supplies it or setProximityDeviceId is called; the three-argument
   * constructor leaves it at -1.
   */
  private int mProximityDeviceId = -1;
  private String mData;
  private int mDeviceType = TYPE_UNDEFINED;
  private String mDescription;

  /**
   * Gives the label shown to users, for example in the toast DevicePrintersActivity shows when a
   * device has no printers.
   */
  public static String getTypeName(int deviceType) {
    switch (deviceType) {
      case TYPE_QR_CODE:
        return "QR Code";
      case TYPE_BEACON:
        return "iBeacon";
      case TYPE_NFC_TAG:
        return "NFC";
      default:
        return "Unknown";
    }
  }

  public Device() {
  }

  public Device(JsonReader reader) throws IOException {
    fromReader(reader);
  }

  public Device(String data, int type, String description) {
    mData = data;
    mDeviceType = type;
    mDescription = description;
  }

  public Device(Device other) {
    mProximityDeviceId = other.mProximityDeviceId;
    mData = other.mData;
    mDeviceType = other.mDeviceType;
    mDescription = other.mDescription;
  }

  public Device(JSONObject jsonObj) throws JSONException, ParseException {
    fromJson(jsonObj);
  }

  public String getTypeName() {
    return getTypeName(mDeviceType);
  }

  public int getProximityDeviceId() {
    return mProximityDeviceId;
  }

  public void setProximityDeviceId(int id) {
    mProximityDeviceId = id;
  }

  public String getData() {
    return mData;
  }

  public void setData(String data) {
    mData = data;
  }

  public int getDeviceType() {
    return mDeviceType;
  }

  public void setType(int type) {
    mDeviceType = type;
  }

  public String getDescription() {
    return mDescription;
  }

  public void setDescription(String description) {
    mDescription = description;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject jsonObj = new JSONObject();
    jsonObj.put("ProximityDeviceId", mProximityDeviceId);
    jsonObj.put("Data", mData);
    jsonObj.put("DeviceType", mDeviceType);
    jsonObj.put("Description", mDescription);
    return jsonObj;
  }

  /**
   * Fields are assigned one by one, so if a later key is missing the getter throws and the fields
   * set before it keep their new values.
   */
  public void fromJson(JSONObject jsonObj) throws JSONException, ParseException {
    mProximityDeviceId = jsonObj.getInt("ProximityDeviceId");
    mData = jsonObj.getString("Data");
    mDeviceType = jsonObj.getInt("DeviceType");
    mDescription = jsonObj.getString("Description");
  }

  /**
   * Expects the reader at the start of an object and leaves it just past its end, which lets array
   * readers call the constructor in a loop; names other than the four are skipped so extra fields
   * don't break parsing.
   */
  private void fromReader(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("ProximityDeviceId")) {
        mProximityDeviceId = reader.nextInt();
      } else if (name.equals("DeviceType")) {
        mDeviceType = reader.nextInt();
      } else if (name.equals("Data")) {
        mData = reader.nextString();
      } else if (name.equals("Description")) {
        mDescription = reader.nextString();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
  }

  /**
   * Same keys as toJson in a different order, which fromReader accepts since it matches by name.
   */
  public void toWriter(JsonWriter writer) throws IOException {
    writer.beginObject();
    writer.name("ProximityDeviceId").value(mProximityDeviceId);
    writer.name("DeviceType").value(mDeviceType);
    writer.name("Data").value(mData);
    writer.name("Description").value(mDescription);
    writer.endObject();
  }
}
