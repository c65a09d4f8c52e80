/*
 * Feeds a RecyclerView with printers that can be filtered by name and toggled as selected.
 * setPrinters and filter rebuild mFilteredPrinters from mAllPrinters, wrapping each match in a
 * fresh SelectablePrinter, so every rebuild clears all selections. Rows bind by position in the
 * filtered list, and selection queries, selectAll and deSelectAll see only rows that pass the
 * current filter. Taps and long presses reach the PrinterItemListener unless the adapter is
 * read-only.
 */
package net.mirivex.sassvault;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

class SelectablePrintersAdapter extends RecyclerView.Adapter<SelectablePrintersAdapter.PrinterHolder> {
    /**
     * Pairs a printer with its selected flag, which starts false.
     */
    private static class SelectablePrinter {
        PrinterInfo mInfo;
        boolean mSelected;

        SelectablePrinter(PrinterInfo info) {
            mInfo = info;
        }
    }

    /**
     * When true, bind draws gray icons and attaches no click handlers.
     */
    private boolean mReadonly;

    void setReadonly(boolean readonly) {
        mReadonly = readonly;
    }

    private ArrayList<PrinterInfo> mAllPrinters;

    public ArrayList<PrinterInfo> getPrinters() {
        return mAllPrinters;
    }

    /**
     * The list is kept as given, so removePrinter later removes entries from the caller's list
     * too; the filtered rows are rebuilt with the current query.
     */
    public void setPrinters(ArrayList<PrinterInfo> printers) {
        mAllPrinters = printers;
        mFilteredPrinters = new ArrayList<>();
        filterPrinters();
        notifyDataSetChanged();
    }

    private ArrayList<SelectablePrinter> mFilteredPrinters = new ArrayList<>();
    private ColorGenerator mColorGenerator = ColorGenerator.MATERIAL;
    private TextDrawable.IBuilder mDrawableBuilder;

    private String mFilterQuery;

    private PrinterItemListener mItemListener;
    private Resources mResources;
    private Drawable mSelectedDrawable;

    SelectablePrintersAdapter(Context context, PrinterItemListener itemListener) {
        this.mItemListener = itemListener;
        mResources = context.getResources();
        mDrawableBuilder = TextDrawable.builder().round();
        mSelectedDrawable = mResources.getDrawable(R.drawable.item_selected);
    }

    /**
     * The query must be non-null; it is lowercased with the default locale, matching how
     * filterPrinters lowercases names.
     */
    private void setFilterQuery(String query) {
        mFilterQuery = query.toLowerCase(Locale.getDefault());
    }

    @Override
    public PrinterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.all_printer_item, parent, false);
        return new PrinterHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(PrinterHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mFilteredPrinters != null ? mFilteredPrinters.size() : 0;
    }

    /**
     * Marks only rows visible under the current filter.
     */
    void selectAll() {
        if (mFilteredPrinters != null) {
            for (SelectablePrinter selectablePrinter : mFilteredPrinters)
                selectablePrinter.mSelected = true;
            notifyDataSetChanged();
        }
    }

    void deSelectAll() {
        if (mFilteredPrinters != null) {
            for (SelectablePrinter selectablePrinter : mFilteredPrinters)
                selectablePrinter.mSelected = false;
            notifyDataSetChanged();
        }
    }

    /**
     * Counts selected rows in the filtered list, returning 0 when it is null.
     */
    int getSelectedItemCount() {
        if (mFilteredPrinters == null)
            return 0;

        int ret = 0;

        for (SelectablePrinter selectablePrinter : mFilteredPrinters)
            if (selectablePrinter.mSelected)
                ret++;

        return ret;
    }

    /**
     * The result follows display order and is a new list on each call.
     */
    public ArrayList<PrinterInfo> getSelectedPrinters() {
        ArrayList<PrinterInfo> ret = new ArrayList<>();

        if (mFilteredPrinters != null)
            for (SelectablePrinter selectablePrinter : mFilteredPrinters)
                if (selectablePrinter.mSelected)
                    ret.add(selectablePrinter.mInfo);

        return ret;
    }

    /**
     * Compares ids ignoring case and returns -1 when there is no match.
     */
    private int getPrinterPosition(PrinterInfo printer) {
        int i;

        for (i = 0; i < mFilteredPrinters.size(); i++) {
            SelectablePrinter selectablePrinter = mFilteredPrinters.get(i);
            if (selectablePrinter.mInfo.getPrinterId().equalsIgnoreCase(printer.getPrinterId()))
                break;
        }

        // With no match the loop ends with i equal to the size; three rows and no match give i =
        // 3, which becomes -1.
        if (i >= mFilteredPrinters.size())
            i = -1;

        return i;
    }

    /**
     * Removes the first case-insensitive id match from the visible rows, with a removal animation,
     * then separately from the full list, so a printer hidden by the filter still leaves
     * mAllPrinters. mAllPrinters must be set first.
     */
    void removePrinter(PrinterInfo printer) {
        int position = getPrinterPosition(printer);
        if (-1 != position) {
            mFilteredPrinters.remove(position);
            notifyItemRemoved(position);
        }

        int i;
        for (i = 0; i < mAllPrinters.size(); i++) {
            PrinterInfo pr = mAllPrinters.get(i);
            if (pr.getPrinterId().equalsIgnoreCase(printer.getPrinterId()))
                break;
        }
        if (i < mAllPrinters.size())
            mAllPrinters.remove(i);

    }

    class PrinterHolder extends RecyclerView.ViewHolder {
        private View mView;
        private ImageView mIcon;
        private TextView mName;
        private TextView mLocation;
        private TextView mComment;
        private TextDrawable mTextDrawable;
        private SelectablePrinter mPrinter;

        PrinterHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mIcon = itemView.findViewById(R.id.ic_print_job);
            mName = itemView.findViewById(R.id.name);
            mLocation = itemView.findViewById(R.id.location);
            mComment = itemView.findViewById(R.id.comment);

        }

        /**
         * Flips the flag at once, turns the icon edge-on over 150 ms, swaps in the selected or
         * letter drawable, then turns it back over another 150 ms. The background changes
         * immediately and the listener is notified.
         */
        void onSelect() {
            mPrinter.mSelected = !mPrinter.mSelected;
            mIcon.animate().rotationY(90).setDuration(150).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mIcon.setImageDrawable(mPrinter.mSelected ? mSelectedDrawable : mTextDrawable);
                    mIcon.animate().setDuration(150).rotationY(0.0f).start();
                }
            }).start();
            mView.setBackgroundColor(mPrinter.mSelected ? mResources.getColor(R.color.selectedItem) : Color.TRANSPARENT);

            mItemListener.onPrinterSelectionChanged();
        }



        /**
         * Builds a round letter icon from the first character of the name, so the name must be
         * non-empty.
         */
        void bind(int position) {
            mPrinter = mFilteredPrinters.get(position);

            int bgColor =mReadonly ? Color.GRAY : mColorGenerator.getColor(mPrinter.mInfo.getName());

            mTextDrawable = mDrawableBuilder.build(String.valueOf(mPrinter.mInfo.getName().charAt(0)), bgColor);
            if (mPrinter.mSelected) {
                mIcon.setImageDrawable(mSelectedDrawable);
                mView.setBackgroundColor(mResources.getColor(R.color.selectedItem));
            }
            else {
                mIcon.setImageDrawable(mTextDrawable);
                mView.setBackgroundColor(Color.TRANSPARENT);
            }

            mName.setText(mPrinter.mInfo.getName());
            mLocation.setText(mPrinter.mInfo.getLocation());

            // The trimmed comment decides visibility: empty or "( )" hides the view. So "  ( ) "
            // is hidden, while " Floor 2 " is shown with its original spacing, since the untrimmed
            // value is displayed.
            String comment = mPrinter.mInfo.getComment();

            if (!comment.isEmpty()) {
                comment = comment.trim();
                if (comment.equals("( )"))
                    comment = "";
            }
            if (!comment.isEmpty()) {
                mComment.setText(mPrinter.mInfo.getComment());
                mComment.setVisibility(View.VISIBLE);
            }
            else
                mComment.setVisibility(View.GONE);

            // A tap toggles selection; a long press reports the printer to the listener and
            // returns true to consume the event.
            if (!mReadonly) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSelect();
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mItemListener.onPrinterClicked(mPrinter.mInfo);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Keeps a printer when the lowercased query is a substring of its lowercased name; a null or
     * empty query keeps every printer. Query "lab" keeps "Lab-2" and "Color Lab" but not "Hall".
     */
    private void filterPrinters() {
        mFilteredPrinters.clear();
        if (mAllPrinters != null) {
            for (PrinterInfo printer : mAllPrinters) {
                if ((mFilterQuery != null) && !mFilterQuery.isEmpty() && !printer.getName().toLowerCase(Locale.getDefault()).contains(mFilterQuery))
                    continue;
                mFilteredPrinters.add(new SelectablePrinter(printer));
            }
        }
    }

    /**
     * Refilters from mAllPrinters and redraws the whole list, so earlier selections are lost.
     */
    public void filter(String query) {
        setFilterQuery(query);
        filterPrinters();
        notifyDataSetChanged();
    }

    /**
     * Callbacks for a long press on a row and for any selection toggle from a tap.
     */
    interface PrinterItemListener {
        void onPrinterClicked(PrinterInfo printer);

        void onPrinterSelectionChanged();
    }
}
