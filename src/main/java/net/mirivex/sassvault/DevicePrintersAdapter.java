/*
 * Shows printers in a RecyclerView and reports a tapped row to a listener, which
 * DevicePrintersActivity implements to return that printer. setPrinters replaces the whole list;
 * each bound row reads name, location and comment from the wrapped PrinterInfo and sets a click
 * listener capturing that printer.
 */
package net.mirivex.sassvault;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class DevicePrintersAdapter extends RecyclerView.Adapter<DevicePrintersAdapter.DevicePrinterHolder> {
  interface DevicePrinterItemListener {
    void onDevicePrinterClicked(PrinterInfo printer);
  }

  public class DevicePrinterHolder extends RecyclerView.ViewHolder {
    protected ImageView mImage;
    protected TextView mName;
    protected TextView mLocation;
    protected TextView mComment;

    public DevicePrinterHolder(View itemView) {
      super(itemView);
      mImage = (ImageView)itemView.findViewById(R.id.image);
      mName = (TextView)itemView.findViewById(R.id.name);
      mLocation = (TextView)itemView.findViewById(R.id.location);
      mComment = (TextView)itemView.findViewById(R.id.comment);
    }
  }

  /**
   * Pairs a printer with a distance; compareTo orders by ascending distance, so a sorted list puts
   * the nearest first.
   */
  static class DevicePrinter implements Comparable<DevicePrinter> {
    private double mDistance;
    private PrinterInfo mPrinter;

    PrinterInfo getPrinter() {
      return mPrinter;
    }

    DevicePrinter(double distance, PrinterInfo printer) {
      mDistance = distance;
      mPrinter = printer;
    }

    @Override
    public int compareTo(DevicePrinter other) {
      // Uses the sign of the difference instead of casting it to int, so 0.4 - 0.9 = -0.5 still
      // gives -1 rather than truncating to 0.
      double diff = mDistance - other.mDistance;
      if (diff < 0) {
        return -1;
      } else if (diff > 0) {
        return 1;
      } else {
        return 0;
      }
    }
  }

  private DevicePrinterItemListener mItemListener;
  /**
   * Null until setPrinters is called; getItemCount then reports 0, so no row is bound.
   */
  private ArrayList<DevicePrinter> mPrinters;

  DevicePrintersAdapter(DevicePrinterItemListener itemListener) {
    mItemListener = itemListener;
  }

  /**
   * Keeps the caller's list itself, not a copy, and notifyDataSetChanged rebinds every visible
   * row.
   */
  public void setPrinters(ArrayList<DevicePrinter> printers) {
    mPrinters = printers;
    notifyDataSetChanged();
  }

  @Override
  public DevicePrinterHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_printer_item, viewGroup, false);
    return new DevicePrinterHolder(view);
  }

  @Override
  public void onBindViewHolder(DevicePrinterHolder holder, int position) {
    final PrinterInfo printer = mPrinters.get(position).getPrinter();
    holder.mName.setText(printer.getName());
    holder.mLocation.setText(printer.getLocation());
    holder.mComment.setText(printer.getComment());
    // Holders are recycled, so the listener is set again on each bind; the final local makes a tap
    // report the printer of this binding.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mItemListener.onDevicePrinterClicked(printer);
      }
    });
  }

  @Override
  public int getItemCount() {
    return (mPrinters != null) ? mPrinters.size() : 0;
  }
}
