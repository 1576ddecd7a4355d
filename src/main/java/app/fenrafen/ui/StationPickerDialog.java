/*
 * Shows a dialog with a from/to station picker and reports the chosen pair to the host activity.
 * Before showing, the host fills fromStations, toStations and the two focus indexes on the
 * instance returned by newInstance. onCreateDialog builds the picker from those fields or, after
 * recreation, from the four values onSaveInstanceState stored. Done passes the two chosen indexes
 * to applyKBusStation on whichever of two booking activities holds the dialog. The picker,
 * context, view and latest instance are static, so every instance shares them and the newest
 * creation replaces them.
 */
package app.fenrafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jj.twbus.R;
import com.jj.twbus.activity.OrderViewActivity;
import com.jj.twbus.activity.OrderViewActivityUBusV2;

import app.booking.ui.StationPicker;

import java.util.ArrayList;

public class StationPickerDialog extends DialogFragment {
    /**
     * Both focus indexes default to 0 when the host sets nothing.
     */
    public int toFocusIndex;
    public int fromFocusIndex;
    public ArrayList fromStations;
    public ArrayList toStations;
    /**
     * Static, so onSaveInstanceState and the Done button both read the picker built by the most
     * recent onCreateDialog.
     */
    static StationPicker stationPicker;
    static Context context;
    static private StationPickerDialog instance;
    static View dialogView;

    /**
     * Each call makes a fresh dialog and stores it and ctx in the static fields, replacing any
     * earlier ones.
     */
    static public StationPickerDialog newInstance(Context ctx) {
        instance = new StationPickerDialog();
        context = ctx;
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Get the current state of the pickers
        final int[] focusIdxList = stationPicker.getFocusIndexes();
        // Store them to the passing variables
        outState.putStringArrayList("KBusFromStation", fromStations);
        // The same four keys are read back in onCreateDialog. The focus values come from the live
        // picker, not from the fields.
        outState.putStringArrayList("KBusToStation", toStations);
        outState.putInt("KBusFromStationFocusIdx", focusIdxList[0]);
        outState.putInt("KBusToStationFocusIdx", focusIdxList[1]);

        // Memorize the parent's states
        super.onSaveInstanceState(outState);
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
        dialogView = inflater.inflate(R.layout.fragment_kbus_station_dialog, null);

        TextView baseLeftLabel = dialogView.findViewById(R.id.baseViewLeftTextView);
        baseLeftLabel.setText(R.string.stationKBusFromTitle);
        TextView baseRightLabel = dialogView.findViewById(R.id.baseViewRightTextView);
        baseRightLabel.setText(R.string.stationKBusToTitle);

        View pickerLayout = dialogView.findViewById(R.id.kBusStationPickerView);

        // Both branches make a new picker. They differ only in whether the station lists and focus
        // indexes are first reloaded from the bundle, so a first show uses the values the host
        // set.
        if (savedInstanceState == null) {
            stationPicker = new StationPicker(pickerLayout);
        } else {
            // 還原 Recreate activity 前的 Picker 狀態
            fromStations = savedInstanceState.getStringArrayList("KBusFromStation");
            toStations = savedInstanceState.getStringArrayList("KBusToStation");
            fromFocusIndex = savedInstanceState.getInt("KBusFromStationFocusIdx");
            toFocusIndex  = savedInstanceState.getInt("KBusToStationFocusIdx");

            stationPicker = new StationPicker(pickerLayout);
        }

        // Focus indexes are handed to the picker before the station lists.
        stationPicker.setFromFocusIndex(fromFocusIndex);
        stationPicker.setToFocusIndex(toFocusIndex);
        stationPicker.setStations(fromStations, toStations, null, true);
        stationPicker.setOptions(false, false);
        stationPicker.textSize = 18;

        dialogBuilder.setView(dialogView)
                .setPositiveButton(getString(R.string.stationUBusDone), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Index 0 is the from station and 1 is the to station, the same order
                        // saved in onSaveInstanceState. The cast throws ClassCastException under
                        // a host other than the two booking forms.
                        final int[] focusIdxList = stationPicker.getFocusIndexes();
                        if (getActivity() instanceof OrderViewActivity) ((OrderViewActivity) getActivity()).applyKBusStation(focusIdxList[0], focusIdxList[1]); else
                        ((OrderViewActivityUBusV2) getActivity()).applyKBusStation(focusIdxList[0], focusIdxList[1]);
                    }
                })
                .setNegativeButton(getString(R.string.stationUBusCancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling the dialog also dismisses it.
                        StationPickerDialog.this.getDialog().cancel();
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
