/*
 * Backs a RecyclerView list of BeaconDevice entries kept in ascending distance order. addDevice
 * creates the list on first use and inserts each beacon at its sorted position, and
 * notifyDeviceChanged refreshes the row whose address matches. Each row shows the beacon's fields;
 * once a proximity Device is known, it also shows a vault icon and that device's description.
 * Clicking a row finds the beacon by address and passes it to the BeaconDeviceItemListener given
 * to the constructor.
 */
package net.mirivex.sassvault;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class BeaconDevicesAdapter extends RecyclerView.Adapter<BeaconDevicesAdapter.BeaconDeviceHolder>  {

    /**
     * Null until the first addDevice; getItemCount reports 0 in that state.
     */
    private ArrayList<BeaconDevice> mDevices;
    BeaconDeviceItemListener mItemListener;

    public BeaconDevicesAdapter(BeaconDeviceItemListener itemListener) {
        mItemListener = itemListener;
    }

    @Override
    public BeaconDevicesAdapter.BeaconDeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.beacon_device_item, parent, false);

        return new BeaconDeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(BeaconDeviceHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return  (mDevices!=null?mDevices.size():0);
    }

    public class BeaconDeviceHolder extends RecyclerView.ViewHolder {

        protected ImageView mIcon;
        protected TextView mName;
        protected TextView mUUID;
        protected TextView mVersion;
        protected TextView mAddress;
        protected TextView mDescription;

        public BeaconDeviceHolder(View itemView) {
            super(itemView);

            mIcon = (ImageView) itemView.findViewById(R.id.icon);
            mName = (TextView) itemView.findViewById(R.id.name);
            mUUID = (TextView) itemView.findViewById(R.id.uuid);
            mVersion = (TextView) itemView.findViewById(R.id.version);
            mAddress = (TextView) itemView.findViewById(R.id.address);
            mDescription=(TextView) itemView.findViewById(R.id.description);
        }

        public void bind(int position) {
            final BeaconDevice beaconDevice = mDevices.get(position);
            // Every branch sets the icon and the description visibility, because a recycled holder
            // can still show the previous beacon's values.
            Device device=beaconDevice.getProximityDevice();
            if ( device!=null) {
                mIcon.setImageResource(R.drawable.ic_vault);

                String description=device.getDescription();
                if ( description!=null && !description.isEmpty()) {
                    mDescription.setText(description);
                    mDescription.setVisibility(View.VISIBLE);
                }
                else
                    mDescription.setVisibility(View.GONE);
            }
            else {
                mIcon.setImageResource(R.drawable.ic_bluetooth_black_36dp);
                mDescription.setVisibility(View.GONE);
            }

            // The tint and transparent background apply to both icons.
            mIcon.setColorFilter( ContextCompat.getColor(itemView.getContext(), R.color.colorPrimary));
            mIcon.setBackgroundColor(Color.TRANSPARENT);

            mName.setText(beaconDevice.getName());
            mUUID.setText("UUID: " + beaconDevice.getUUID());
            mVersion.setText( String.format("Major: %d, Minor: %d", beaconDevice.getMajor(), beaconDevice.getMinor()) );
            mAddress.setText("Address: "+beaconDevice.getAddress());

            // The listener is replaced on each bind. At click time it looks the beacon up by the
            // address text rather than keeping the bound one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // strip the "Address: " prefix to get the bare address
                    String address=mAddress.getText().toString().substring(9);
                    // The first beacon with that address wins, and nothing is reported if none
                    // matches.
                    for( int index=0; index<mDevices.size(); ++index) {
                        BeaconDevice beaconDevice= mDevices.get(index);
                        if (beaconDevice.getAddress().equals(address)) {
                            mItemListener.onBeaconDeviceClicked(beaconDevice);
                            break;
                        }
                    }
                }
            });

        }
    }

    public interface BeaconDeviceItemListener {
        void onBeaconDeviceClicked(BeaconDevice device);
    }

    // keeps the list sorted by ascending distance
    public void addDevice(BeaconDevice device) {
        if (mDevices==null)
            mDevices = new ArrayList<>();

        // Stops at the first entry strictly farther away, so ties keep arrival order. With
        // distances 1.0, 2.0, 2.0, 3.0, a new 2.0 goes in at index 3; a beacon farther than all of
        // them goes at the end.
        int insertPos=0;
        for( insertPos=0; insertPos<mDevices.size(); ++insertPos) {
            BeaconDevice existingDevice= mDevices.get(insertPos);
            if ( existingDevice.getDistance()>device.getDistance())
                break;
        }
        // Adds without checking for an existing address, and does not re-sort when a stored
        // device's distance later changes.
        mDevices.add(insertPos,device);
        notifyItemInserted(insertPos);
    }

    public void notifyDeviceChanged(BeaconDevice device) {
        for( int index=0; index<mDevices.size(); ++index) {
            BeaconDevice existingDevice= mDevices.get(index);
            // Matches by address only and stops at the first match. The row is redrawn from the
            // device already in the list, not from the one passed in.
            if ( existingDevice.getAddress().compareTo(device.getAddress())==0) {
                notifyItemChanged(index);
                break;
            }
        }
    }
}
