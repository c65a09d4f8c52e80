/*
 * Holds one beacon's identity (address, name, UUID, major, minor), a mutable distance estimate and
 * a lazily looked-up proximity Device. Instances sort by distance through compareTo and round-trip
 * through JSON with toJson and fromJson. getData builds a cached identity string from the UUID,
 * major and minor.
 */
package net.mirivex.sassvault;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Identifies a bluetooth beacon by address, UUID, major and minor, together with its measured distance and matching proximity device.
 */
public class BeaconDevice implements Comparable<BeaconDevice> {
    private String mAddress;
    private String mUUID;
    private String mName;
    private int mMajor;
    private int mMinor;
    private double mDistance; // best guess
    private Device mProximityDevice;
    /**
     * Kept apart from mProximityDevice so that a lookup which found nothing (a null device) can be
     * told apart from no lookup yet.
     */
    private boolean mProximityDeviceChecked;
    private String mData;

    public String getAddress() { return mAddress; }
    public String getUUID() { return mUUID; }
    public String getName() { return mName; }
    public int getMajor() { return mMajor; }
    public int getMinor() { return mMinor; }
    public double getDistance() {return mDistance;}

    public void setDistance(double distance) { mDistance = distance; }
    public boolean isProximityDeviceChecked() { return mProximityDeviceChecked; }
    public Device getProximityDevice()  { return mProximityDevice; }
    /**
     * Sets the checked flag even when device is null.
     */
    public void setProximityDevice( Device device) {
        mProximityDeviceChecked=true;
        mProximityDevice=device;
    }

    /**
     * Built on the first call and cached. Major and minor are zero-padded to five digits, so major
     * 7 and minor 42 add "00007" and "00042" after the UUID. The capacity of 46 fits a
     * 36-character UUID string plus both fields.
     */
    public String getData() {
        if ( mData==null) {
            StringBuilder sb=new StringBuilder(46);
            sb.append(mUUID);
            sb.append(String.format("%05d",mMajor));
            sb.append(String.format("%05d",mMinor));
            mData=sb.toString();
        }
        return mData;
    }

    public BeaconDevice(String address, String name, String uuid, int major, int minor )
    {
        mAddress=address;
        mName=name;
        mUUID=uuid;
        mMajor=major;
        mMinor=minor;
    }

    public BeaconDevice( JSONObject jsonObj) throws JSONException, ParseException {
        fromJson(jsonObj);
    }

    @Override
    public int compareTo(BeaconDevice another) {
        if ( mDistance==another.mDistance)
            return 0;
        else if ( mDistance<another.mDistance)
            return -1;
        else
            return 1;
    }

    /**
     * Distance is written too, so fromJson can restore it. mProximityDevice, its checked flag and
     * the cached data string are not saved.
     */
    public JSONObject toJson(  ) throws JSONException {

        JSONObject jsonObj=new JSONObject();
        jsonObj.put("address", mAddress);
        jsonObj.put("name", mName);
        jsonObj.put("uuid", mUUID);
        jsonObj.put("major", mMajor);
        jsonObj.put("minor", mMinor);
        jsonObj.put("distance", mDistance);
        return jsonObj;
    }

    public void fromJson(JSONObject jsonObj) throws JSONException {
        // Each key must be present and of the right type, or JSONException is thrown. The name is
        // the exception: a plain iBeacon advertises none, and toJson then leaves it out.
        mAddress=jsonObj.getString("address");
        mName=jsonObj.optString("name");
        mUUID=jsonObj.getString("uuid");
        mMajor=jsonObj.getInt("major");
        mMinor=jsonObj.getInt("minor");
        mDistance=jsonObj.getDouble("distance");
    }
}
