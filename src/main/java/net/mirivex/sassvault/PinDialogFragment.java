package net.mirivex.sassvault;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.zip.CRC32;

public class PinDialogFragment extends DialogFragment {
    public interface PinDialogListener {
        void onPinDialogPositiveClick(String pin, String pinHash, ArrayList<PrintJob> printJobs, int messageId);
    }

    ArrayList<PrintJob> mPrintJobs;
    private PinDialogListener mListener;
    private int mMessageId;

    public void setPrintJobs(ArrayList<PrintJob> printJobs) {
        mPrintJobs = printJobs;
    }

    public void setMessageId(int messageId) {
        mMessageId = messageId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fragment the system recreates, on rotation say, gets its jobs and message back from here.
        ArrayList<String> printJobs = new ArrayList<>();
        try {
            for (PrintJob printJob : mPrintJobs) {
                printJobs.add(printJob.toJson().toString());
            }
        } catch (JSONException e) {
        }
        outState.putStringArrayList("PrintJobs", printJobs);
        outState.putInt("MessageId", mMessageId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mPrintJobs = new ArrayList<>();
            try {
                for (String printJob : savedInstanceState.getStringArrayList("PrintJobs")) {
                    mPrintJobs.add(new PrintJob(new JSONObject(printJob)));
                }
            } catch (JSONException | ParseException e) {
            }
            mMessageId = savedInstanceState.getInt("MessageId");
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.title_secure_print_pin_dialog)
                .setView(R.layout.fragment_pin)
                // Add action buttons
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Handled in the OnShowListener so the dialog stays open on invalid input
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retrieve value from PIN input
                        EditText pinEdit = (EditText) getDialog().findViewById(R.id.pin);
                        String pin = pinEdit.getText().toString().trim();

                        // Validate PIN
                        if (validatePin(pinEdit, pin)) {
                            // Inform listener
                            mListener.onPinDialogPositiveClick(pin, getPinHash(pin), mPrintJobs, mMessageId);
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        // Create the AlertDialog object and return it
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PinDialogListener so we can send events to the host
            mListener = (PinDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement PinDialogListener");
        }
    }

    private boolean validatePin(EditText pinEdit, String pin) {
        // Check that PIN is not empty
        boolean valid = !pin.isEmpty();
        if (valid) {
            // Check that PIN matches at least one print job
            valid = false;
            String pinHash = getPinHash(pin);
            for (PrintJob printJob : mPrintJobs) {
                if (printJob.mPin != null && printJob.mPin.equals(pinHash)) {
                    valid = true;
                    break;
                }
            }
            if (valid) {
                pinEdit.setError(null);
            } else {
                pinEdit.setError("SecurePrint password is not valid");
            }
        } else {
            pinEdit.setError("SecurePrint password cannot be empty");
        }
        return valid;
    }

    private String getPinHash(String pin) {
        // Generate a CRC32 for the given PIN, with its byte order reversed
        byte[] buf = pin.getBytes();
        CRC32 crc32 = new CRC32();
        crc32.update(buf);
        long crc = crc32.getValue();
        byte b0 = (byte) (crc & 0xff);
        byte b1 = (byte) ((crc >> 8) & 0xff);
        byte b2 = (byte) ((crc >> 16) & 0xff);
        byte b3 = (byte) ((crc >> 24) & 0xff);
        long pinHash = (long) (b0 << 24) & 0xff000000L | (long) (b1 << 16) & 0xff0000 |
                (long) (b2 << 8) & 0xff00 | (long) b3 & 0xff;
        return Long.toString(pinHash);
    }
}
