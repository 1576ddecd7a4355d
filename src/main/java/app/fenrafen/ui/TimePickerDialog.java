/*
 * Shows two wheel pickers for hour and minute and reports the chosen labels to OrderViewActivity
 * together with the round-trip and return-trip flags. newInstance copies counts, labels and start
 * indexes from a BusInfo into static fields, and setTitle sets the heading. Both must run before
 * onCreateDialog, which reads them. Nearly all state, including the pickers, is static, so every
 * instance shares it and the latest newInstance call decides what is shown and what OK reads.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.jj.twbus.R;
import com.jj.twbus.activity.OrderViewActivity;

import app.ticket.BusInfo;
import app.util.NumberPickerUtils;

public class TimePickerDialog extends DialogFragment {
    static private String[] hourLabels;
    static boolean isReturnTrip() { return returnTrip; }
    static boolean isRoundTrip() { return roundTrip; }
    static private NumberPicker hourPicker;
    static NumberPicker getHourPicker() { return hourPicker; }
    static private NumberPicker minutePicker;
    static NumberPicker getMinutePicker() { return minutePicker; }
    /**
     * The count of hour entries, so the largest picker value is hourMax - 1.
     */
    private static int hourMax;
    private static int hourIndex;
    private static int minuteMax;
    private static String[] minuteLabels;
    private static int minuteIndex;
    private static BusInfo timeOptions;
    private static boolean roundTrip;
    private static boolean returnTrip;
    private String title;
    private String hourColor;
    private String minuteColor;
    static Context context;

    static String[] getHourLabels() { return hourLabels; }
    static String[] getMinuteLabels() { return minuteLabels; }
    static private TimePickerDialog instance;

    /**
     * The six values are read from the BusInfo getters, as listed below. The title is set
     * separately through setTitle.
     */
    static public TimePickerDialog newInstance(Context ctx, BusInfo data, boolean roundTrip, boolean returnTrip) {
        instance = new TimePickerDialog();
        context = ctx;
        timeOptions = data;
        // [hourMax, hourLabels, hourIndex, minuteMax, minuteLabels, minuteIndex]
        hourMax = data.getHourCount();
        hourLabels = timeOptions.getHourLabels();
        hourIndex = timeOptions.getHourIndex();
        minuteMax = timeOptions.getMinuteCount();
        minuteLabels = timeOptions.getMinuteLabels();
        minuteIndex = timeOptions.getMinuteIndex();

        TimePickerDialog.roundTrip = roundTrip;
        TimePickerDialog.returnTrip = returnTrip;
        return instance;
    }

    /**
     * Values 0 to hourMax - 1 index into hourLabels; hourMax 24 gives 0 to 23. A negative count
     * leaves the range unset.
     */
    private void setupHourPicker(NumberPicker np) {
        if (np != null && hourMax > -1) {
            // Set lower limit
            np.setMinValue(0);
            // Set upper limit
            np.setMaxValue(hourMax - 1);
        }
    }

    /**
     * NumberPicker needs at least as many labels as values in its range, so hourLabels must hold
     * at least hourMax entries.
     */
    private void setHourDisplayedValues(NumberPicker np) {
        if (np != null) {
            np.setDisplayedValues(hourLabels);
        }
    }

    /**
     * Same rule as the hour picker, with minuteMax and minuteLabels.
     */
    private void setupMinutePicker(NumberPicker np) {
        if (np != null && minuteMax > -1) {
            // Set lower limit
            np.setMinValue(0);
            // Set upper limit
            np.setMaxValue(minuteMax - 1);
        }
    }

    private void setMinuteDisplayedValues(NumberPicker np) {
        if (np != null) {
            np.setDisplayedValues(minuteLabels);
        }
    }

    /**
     * Stores the heading and returns it. It has to be set before onCreateDialog reads it.
     */
    public String setTitle(String text) {
        return title = text;
    }

    // This method will initialize the corresponding widgets
    private void initHourPicker(@NonNull View currentView) {
        hourPicker = currentView.findViewById(R.id.hourPicker);
        // Disable dialog autofocus on the first EditText.
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // 設定上下限
        setupHourPicker(hourPicker);
        // 設定顯示文字
        setHourDisplayedValues(hourPicker);
        // 初始化選定項目
        hourPicker.setValue(hourIndex);
        // 設定 picker 上的選定線顏色
        String color = hourColor;
        // With no colour set, the selector line falls back to black.
        if (color == null) {
            color = new String("#000000");
        }
        NumberPickerUtils.setSelectorColor(hourPicker, Color.parseColor(color));
        // Wrapping is off, so the wheel stops at the first and last entries.
        hourPicker.setWrapSelectorWheel(false);
    }

    private void initMinutePicker(@NonNull View currentView) {
        minutePicker = currentView.findViewById(R.id.minPicker);
        // Disable dialog autofocus on the first EditText.
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        setupMinutePicker(minutePicker);
        setMinuteDisplayedValues(minutePicker);
        // 初始化選定項目
        minutePicker.setValue(minuteIndex);
        // 設定 picker 上的選定線顏色
        String color = minuteColor;
        if (color == null) {
            color = new String("#000000");
        }
        NumberPickerUtils.setSelectorColor(minutePicker, Color.parseColor(color));
        // Wrapping is off here too.
        minutePicker.setWrapSelectorWheel(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This fragment's own dialog, also when the system recreated it.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.fragment_kbus_time_dialog, null);

        TextView kbusTimeTitle = dialogView.findViewById(R.id.kbusTimeTitle);

        kbusTimeTitle.setText(title);
        initHourPicker(dialogView);
        initMinutePicker(dialogView);

        dialogBuilder.setView(dialogView)
                .setPositiveButton(context.getString(R.string.tktOK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sent the selected data
                        int hourIdx = getHourPicker().getValue();
                        int minuteIdx = getMinutePicker().getValue();
                        String hrOut;
                        String minOut;
                        // Fixed bounds: an hour index from 0 to 23 and a minute index from 0 to 5
                        // pick a label. For example, minuteIdx 3 gives minuteLabels[3], while
                        // minuteIdx 6 gives an empty string.
                        if (hourIdx > -1 && hourIdx < 24) {
                            hrOut = getHourLabels()[hourIdx].toString();
                        } else {
                            hrOut = "";
                        }
                        if (minuteIdx > -1 && minuteIdx < 6) {
                            minOut = getMinuteLabels()[minuteIdx].toString();
                        } else {
                            minOut = "";
                        }

                        ((OrderViewActivity) getActivity()).onKBusTimeSelected(hrOut, minOut, TimePickerDialog.this.isRoundTrip(), TimePickerDialog.this.isReturnTrip());
                    }
                })
                .setNegativeButton(context.getString(R.string.tktCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling the dialog also dismisses it.
                        TimePickerDialog.this.getDialog().cancel();
                    }
                });

        return dialogBuilder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the normal dialog style
        setStyle(DialogFragment.STYLE_NORMAL, 0);
    }
}
