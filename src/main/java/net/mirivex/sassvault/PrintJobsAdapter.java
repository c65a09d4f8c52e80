/*
 * Binds a list of PrintJob objects owned by the caller to print_job_item rows in a RecyclerView.
 * Selection is not kept in the adapter: it lives on each PrintJob, so onBindViewHolder recomputes
 * the row background from isSelected() every time a row is bound. Each bind also replaces the
 * row's click and long-click handlers with new ones tied to the job being bound. A tap flips that
 * job's flag, redraws only its row, and then notifies the listener.
 */
package net.mirivex.sassvault;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists print jobs with name, date and pages. A tap toggles a job's selection (shown by the
 * selectedItem background) and tells the listener; a long press hands the job to the listener.
 */
class PrintJobsAdapter extends RecyclerView.Adapter<PrintJobsAdapter.PrintJobHolder> {
    /**
     * onPrintJobSelectionChanged passes no argument, so the receiver has to inspect the jobs to
     * learn what is now selected.
     */
    interface PrintJobItemListener {
        void onPrintJobSelectionChanged();

        void onPrintJobLongClicked(PrintJob printJob);
    }

    /**
     * Looks up the three TextViews once for each inflated row, so a recycled row can be rebound
     * without searching its views again.
     */
    class PrintJobHolder extends RecyclerView.ViewHolder {
        final TextView mName;
        final TextView mDate;
        final TextView mPages;

        PrintJobHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.name);
            mDate = itemView.findViewById(R.id.date);
            mPages = itemView.findViewById(R.id.pages);
        }
    }

    private final PrintJobItemListener mItemListener;
    /**
     * Starts empty so getItemCount returns 0 before setPrintJobs is first called.
     */
    private ArrayList<PrintJob> mPrintJobs = new ArrayList<>();

    PrintJobsAdapter(PrintJobItemListener itemListener) {
        mItemListener = itemListener;
    }

    /**
     * The date as the list shows it, in the device's locale.
     */
    static String formatDate(Date date) {
        // Builds a new formatter on each call, with a medium date and a short time, so a change of
        // the default locale shows up the next time a row is bound.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }

    /**
     * Keeps the caller's list itself, so selections made here are seen in it.
     */
    void setPrintJobs(ArrayList<PrintJob> printJobs) {
        mPrintJobs = printJobs;
        // Redraws every row because the new list can differ from the old one in size and in order.
        notifyDataSetChanged();
    }

    @Override
    public PrintJobHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.print_job_item, parent, false);
        return new PrintJobHolder(view);
    }

    @Override
    public void onBindViewHolder(final PrintJobHolder holder, int position) {
        final PrintJob printJob = mPrintJobs.get(position);
        holder.mName.setText(printJob.mDocumentName);
        holder.mDate.setText(formatDate(printJob.mDate));
        holder.mPages.setText(holder.itemView.getContext().getString(R.string.print_job_pages_fmt, printJob.getPageCount()));
        // Unselected rows are set back to transparent explicitly because a recycled row still has
        // the background of the job it showed before.
        holder.itemView.setBackgroundColor(printJob.isSelected()
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.selectedItem) : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printJob.setSelected(!printJob.isSelected());
                // Uses the holder's current adapter position rather than the position captured at
                // bind time, which may be out of date by the time of the tap.
                notifyItemChanged(holder.getAdapterPosition());
                // Runs after the flag has been flipped, so the listener sees the new selection.
                mItemListener.onPrintJobSelectionChanged();
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mItemListener.onPrintJobLongClicked(printJob);
                // Returning true consumes the long press, so no click follows it and the job's
                // selection stays as it was.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPrintJobs.size();
    }
}
