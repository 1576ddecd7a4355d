/*
 * Offers an hour wheel and a minute wheel, each showing labels from a BusInfo, and reports the
 * chosen labels to the order activity. newInstance copies counts, labels and start indexes into
 * static fields shared by all instances, together with round-trip and return-trip flags that are
 * passed back unchanged. setTitleText must run before onCreateDialog builds the view, which then
 * sets up both pickers and the OK and Cancel buttons. OK maps each wheel's index to its label and
 * calls saveTime on the host.
 */
package app.fenrafen.ui;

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

import app.ticket.BusInfo;
import app.util.NumberPickerUtils;
import com.jj.twbus.R;
import com.jj.twbus.activity.OrderViewActivityUBusV2;

public class TimePickerDialog2 extends DialogFragment {

    static Context context;
    private static TimePickerDialog2 instance;

    /**
     * Read once when the view is built; if it is null, the title TextView shows empty text.
     */
    private String title;
    /**
     * Hex colour strings for the wheel selectors; when one is null, black is used.
     */
    private String hourColor, minuteColor;

    private static int hourCount;
    private static String[] hourLabels;
    private static int initialHour;

    private static int minuteCount;
    private static String[] minuteLabels;
    private static int initialMinute;

    private static boolean roundTrip;
    private static boolean returnTrip;

    /**
     * These hold the pickers of the most recently built dialog, and the OK handler reads its
     * values from them.
     */
    private static NumberPicker hourPicker, minutePicker;
    private static BusInfo options;

    public TimePickerDialog2() {
    }

    public static TimePickerDialog2 newInstance(Context c, BusInfo timeOptions, boolean roundTrip, boolean returnTrip) {
        instance = new TimePickerDialog2();
        context = c;
        options = timeOptions;
        hourCount = options.getHourCount();
        hourLabels = options.getHourLabels();
        initialHour = options.getHourIndex();
        minuteCount = options.getMinuteCount();
        minuteLabels = options.getMinuteLabels();
        initialMinute = options.getMinuteIndex();
        TimePickerDialog2.roundTrip = roundTrip;
        TimePickerDialog2.returnTrip = returnTrip;
        return instance;
    }

    /**
     * Wheel values are indexes into hourLabels, so an hourCount of 3 gives values 0 to 2. A
     * negative count leaves the picker's range unchanged.
     */
    private void setupHourRange(NumberPicker picker) {
        if(picker != null  && hourCount > -1) {
            picker.setMinValue(0);
            picker.setMaxValue(hourCount - 1);
        }
    }

    /**
     * NumberPicker requires the displayed labels to cover every value in the range, so the labels
     * need at least hourCount entries.
     */
    private void setupHourLabels(NumberPicker picker) {
        if(picker != null) {
            picker.setDisplayedValues(hourLabels);
        }
    }

    private void setupMinuteRange(NumberPicker picker) {
        if(picker != null && minuteCount > -1) {
            picker.setMinValue(0);
            picker.setMaxValue(minuteCount - 1);
        }
    }

    private void setupMinuteLabels(NumberPicker picker) {
        if(picker != null) {
            picker.setDisplayedValues(minuteLabels);
        }
    }

    private void initHourPicker(View dialogView) {
        hourPicker = dialogView.findViewById(R.id.hourPicker);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // wheel is changed only by scrolling.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setupHourRange(hourPicker);
        setupHourLabels(hourPicker);
        // The start index is set after the range because NumberPicker clamps a value to its
        // current min and max.
        hourPicker.setValue(initialHour);
        String colorStr = hourColor == null? new String("#000000") : hourColor;
        NumberPickerUtils.setSelectorColor(hourPicker, Color.parseColor(colorStr));
        // With wrapping off, the wheel stops at the first and last label.
        hourPicker.setWrapSelectorWheel(false);
    }

    private void initMinutePicker(View dialogView) {
        minutePicker = dialogView.findViewById(R.id.minPicker);
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setupMinuteRange(minutePicker);
        setupMinuteLabels(minutePicker);
        minutePicker.setValue(initialMinute);
        String colorStr = minuteColor == null? new String("#000000") : minuteColor;
        NumberPickerUtils.setSelectorColor(minutePicker, Color.parseColor(colorStr));
        minutePicker.setWrapSelectorWheel(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.fragment_kbus_time_dialog, null);

        TextView timeTitleText = dialogView.findViewById(R.id.kbusTimeTitle);
        timeTitleText.setText(title);

        initHourPicker(dialogView);
        initMinutePicker(dialogView);

        builder.setView(dialogView)
                .setPositiveButton(context.getString(R.string.tktOK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int selectHour = hourPicker.getValue();
                        int selectMinute = minutePicker.getValue();
                        // An hour index outside 0 to 23, or a minute index outside 0 to 5, gives
                        // an empty string instead of a label; minute index 2, for example, yields
                        // minuteLabels[2].
                        String hourStr = (selectHour > -1 && selectHour < 24)? hourLabels[selectHour].toString(): "";
                        String minuteStr = (selectMinute > -1 && selectMinute < 6)? minuteLabels[selectMinute].toString(): "";
                        ((OrderViewActivityUBusV2)getActivity()).saveTime(hourStr,
                                minuteStr, roundTrip, returnTrip);
                    }
                })
                .setNegativeButton(context.getString(R.string.tktCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // cancel runs any cancel listener and then dismisses the dialog.
                        TimePickerDialog2.this.getDialog().cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Call this before the dialog is built, because onCreateDialog reads the title only once.
     */
    public String setTitleText(String text) {
        return title = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }
}
