/*
 * Builds a one-wheel AlertDialog from a shared TicketInfo. newInstance stores the context and
 * options in static fields, setTitle fills the title, and onCreateDialog inflates the layout,
 * hides the minute wheel and sizes the hour wheel to the labels. On OK, the current wheel position
 * indexes the labels again, and both the label and the position go to the hosting
 * OrderViewActivity. Cancel and an outside tap just close the dialog.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jj.twbus.R;
import com.jj.twbus.activity.OrderViewActivity;

import app.ticket.TicketInfo;
import app.util.NumberPickerUtils;
import callback.TimePickedCallback;

/**
 * One-wheel picker of the U-Bus hour labels, on the layout of the two-wheel time dialogs with the
 * minute wheel hidden. OK hands the label and its index to OrderViewActivity.onUBusHourSelected.
 */
public class UBusTimeDialog extends DialogFragment {
    /**
     * Static, so every instance shares the last context passed to newInstance; its strings label
     * the two buttons.
     */
    static Context context;
    private static TicketInfo options;
    private NumberPicker hourPicker;
    /**
     * These are instance fields, unlike context and options, so a new dialog object starts with a
     * null title until setTitle is called.
     */
    private String title;
    private TimePickedCallback callback;

    /**
     * Labels and start index are read from the TicketInfo as it stands. Every label is offered;
     * the caller's count (rows in view) has no NumberPicker setting.
     */
    public static UBusTimeDialog newInstance(Context ctx, TicketInfo timeOptions) {
        context = ctx;
        options = timeOptions;
        return new UBusTimeDialog();
    }

    /**
     * Call this before the dialog is shown; onCreateDialog reads the title once.
     */
    public String setTitle(String text) {
        return title = text;
    }

    public void setCallback(TimePickedCallback callback) {
        this.callback = callback;
    }

    private void initHourPicker(View dialogView) {
        hourPicker = dialogView.findViewById(R.id.hourPicker);
        // Blocks focus on the picker's inner text field, so the labels can be scrolled but not
        // typed.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setMinValue(0);
        // The range 0..length-1 gives one value per label; for example, four labels make 0 to 3.
        // At least one label is needed, since an empty array would ask for a maximum of -1.
        hourPicker.setMaxValue(options.getLabels().length - 1);
        hourPicker.setDisplayedValues(options.getLabels());
        // getIndex picks the starting label; for example, index 2 starts on the third label.
        hourPicker.setValue(options.getIndex());
        NumberPickerUtils.setSelectorColor(hourPicker, Color.parseColor("#000000"));
        // Applied after the range and labels, so the wheel stops at the first and last label
        // instead of looping.
        hourPicker.setWrapSelectorWheel(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // Checked because getDialog() can be null; when a dialog exists, a tap outside it
            // cancels it just as the Cancel button does.
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent, since the AlertDialog places the view itself through setView.
        View dialogView = inflater.inflate(R.layout.fragment_kbus_time_dialog, null);

        TextView titleView = dialogView.findViewById(R.id.kbusTimeTitle);
        titleView.setText(title);
        // GONE rather than INVISIBLE, so the hidden minute wheel takes no space in the layout.
        dialogView.findViewById(R.id.minPicker).setVisibility(View.GONE);
        initHourPicker(dialogView);

        builder.setView(dialogView)
                .setPositiveButton(context.getString(R.string.tktOK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The wheel value is the label index, so value 1 sends labels[1] and 1.
                        // The labels are read from the static options at click time, and the cast
                        // requires the host to be an OrderViewActivity.
                        int position = hourPicker.getValue();
                        ((OrderViewActivity) getActivity()).onUBusHourSelected(options.getLabels()[position], position);
                    }
                })
                .setNegativeButton(context.getString(R.string.tktCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() closes the dialog and counts as a cancellation rather than a
                        // plain dismissal.
                        UBusTimeDialog.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme; this runs in onCreate, before onCreateDialog
        // builds the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }
}
