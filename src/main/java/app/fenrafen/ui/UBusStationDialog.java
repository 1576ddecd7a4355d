/*
 * Walks the user through two steps in one dialog: first a boarding area and station, then a
 * drop-off area and station that depend on the boarding station. The caller fills the public
 * fromAreas, fromStations and focus indexes before showing. fromStations holds one list of station
 * names per area, indexed by the two values that getSelection returns. Next moves step from 0 to
 * 1, slides the first picker away and builds the second from StationDirectory. On step 1, Next
 * passes both selections and the boarding station name to the hosting order activity, and Cancel
 * goes back a step or closes.
 */
package app.fenrafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.booking.model.StationDirectory;
import com.jj.twbus.R;
import com.jj.twbus.activity.OrderViewActivity;
import com.jj.twbus.activity.OrderViewActivityUBusV2;
import prefs.AppPreferences;
import app.booking.ui.StationPicker;

import java.util.ArrayList;

public class UBusStationDialog extends DialogFragment {

    static Context context;
    private static UBusStationDialog instance;
    /**
     * Area names for the first picker; fromStations holds one list of station names per area, in
     * the same order.
     */
    public ArrayList fromAreas;
    public ArrayList fromStations;

    /**
     * Focus indexes for the pickers. In step 1 the to-indexes are reset to 0 unless the stored
     * riding selection matches on area or station.
     */
    public int fromAreaIdx, toAreaIdx;
    public int fromStationIdx, toStationIdx;

    /**
     * Static, so they are shared by all instances and replaced each time a dialog is built.
     */
    static StationPicker fromPicker, toPicker;
    static View dialogView;

    public UBusStationDialog() {
    }

    public static UBusStationDialog newInstance(Context c) {
        instance = new UBusStationDialog();
        context = c;
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int[] fromSelection = fromPicker.getSelection();
        // The boarding station name is looked up as fromStations[area][station] so it is saved
        // along with its indexes.
        String fromStationString = (String)((ArrayList)fromStations.get(fromSelection[0])).get(fromSelection[1]);

        outState.putStringArrayList("UBusFromArea", fromAreas);
        outState.putStringArrayList("UBusFromStation", fromStations);
        outState.putInt("UBusFromAreaFocusIdx", fromSelection[0]);
        outState.putInt("UBusFromStationFocusIdx", fromSelection[1]);
        outState.putString("FromStationName", fromStationString);
        outState.getInt("StepCounter", step);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    /**
     * 0 while the boarding station is chosen and 1 while the drop-off station is chosen; the
     * title, the button texts and what Next does all follow it.
     */
    private int step = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.fragment_ubus_station_dialog, null);

        //title view
        TextView titleView = dialogView.findViewById(R.id.baseViewSingleCenterTextView);
        titleView.setText(step==0? R.string.stationUBusRidingTitle : R.string.stationUBusDismountTitle);

        TextView fromTitle = dialogView.findViewById(R.id.baseViewLeftTextView);
        TextView toTitle = dialogView.findViewById(R.id.baseViewRightTextView);
        fromTitle.setText(R.string.stationUBusArea);
        toTitle.setText(R.string.stationUBusStation);

        final View fromStationPickerView = dialogView.findViewById(R.id.uBusFromStationPicker);
        final View toStationPickerView = dialogView.findViewById(R.id.uBusToStationPicker);

        // Only the boarding picker shows at first; the drop-off picker appears in step 1.
        toStationPickerView.setVisibility(View.GONE);
        if(savedInstanceState == null) {
            fromPicker = new StationPicker(fromStationPickerView);
        } else {
            fromPicker = new StationPicker(fromStationPickerView);
            // A recreated dialog takes its focus indexes and lists from the bundle instead of the
            // caller's fields.
            fromAreaIdx = savedInstanceState.getInt("UBusFromAreaFocusIdx");
            fromStationIdx = savedInstanceState.getInt("UBusFromStationFocusIdx");
            fromAreas = savedInstanceState.getStringArrayList("UBusFromArea");
            fromStations = savedInstanceState.getStringArrayList("UBusFromStation");
            step = savedInstanceState.getInt("StepCounter");
        }

        fromPicker.setAreaFocus(fromAreaIdx);
        fromPicker.setStationFocus(fromStationIdx);
        fromPicker.setData(fromAreas, fromStations, null, true);
        fromPicker.configure(false, false);
        fromPicker.textSize = 16;

        final Button cancelBtn = dialogView.findViewById(R.id.uBusStationPickerCancelBtn);
        cancelBtn.setText(getString(R.string.stationUBusCancel));
        final Button nextBtn = dialogView.findViewById(R.id.uBusStationPickerOKBtn);
        nextBtn.setText(getString(R.string.stationUBusNext));
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On step 1 the host receives the area and station indexes of both pickers and the
                // boarding station name. The host is cast to OrderViewActivity when it is one,
                // otherwise to OrderViewActivityUBusV2.
                if(step==1) {
                    int[] fromSelection = fromPicker.getSelection();
                    String fromStationString = (String)((ArrayList)fromStations.get(fromSelection[0])).get(fromSelection[1]);
                    int[] toSelection = toPicker.getSelection();
                    if (getActivity() instanceof OrderViewActivity) ((OrderViewActivity) getActivity()).applyUBusStation(fromSelection[0], fromSelection[1], toSelection[0], toSelection[1], fromStationString); else
                    ((OrderViewActivityUBusV2)UBusStationDialog.this.getActivity()).applyUBusStation(fromSelection[0], fromSelection[1],
                            toSelection[0], toSelection[1], fromStationString);
                    getDialog().cancel();
                }

                // From step 0 the step moves to 1, and the block below switches the view to the
                // drop-off picker.
                if(step==0) {
                    step++;
                }

                if(step==1) {
                    // Slides the boarding picker left by its own width over 500 ms.
                    fromStationPickerView.animate().x(-fromStationPickerView.getWidth()).setDuration(500).start();
                    nextBtn.setText(R.string.stationUBusDone);
                    cancelBtn.setText(R.string.stationUBusCancel);
                    titleView.setText(R.string.stationUBusDismountTitle);
                    int[] focus = fromPicker.getSelection();
                    String station = (String)((ArrayList)fromStations.get(focus[0])).get(focus[1]);
                    // Drop-off areas and stations are looked up by the chosen boarding station's
                    // name, so the second picker lists only destinations for it.
                    ArrayList toAreas = StationDirectory.getStationDistricts(station);
                    ArrayList toStations = StationDirectory.getStationRoutes(station);
                    toPicker = new StationPicker(toStationPickerView);
                    fromAreaIdx = focus[0];
                    fromStationIdx = focus[1];

                    // The stored riding indexes default to 0. The drop-off focus is reset only
                    // when both area and station differ from them, so stored 2,5 with chosen 2,3
                    // keeps the previous to-indexes.
                    int riderAreaIdx = AppPreferences.getPreferences(UBusStationDialog.this.getContext()).getInt("UBUS_RIDING_AREA_IDX", 0);
                    int riderRouteIdx = AppPreferences.getPreferences(UBusStationDialog.this.getContext()).getInt("UBUS_RIDING_STATION_IDX", 0);

                    if(riderAreaIdx != fromAreaIdx && riderRouteIdx != fromStationIdx) {
                        toAreaIdx = 0;
                        toStationIdx = 0;
                    }

                    toPicker.setAreaFocus(toAreaIdx);
                    toPicker.setStationFocus(toStationIdx);
                    toPicker.setData(toAreas, toStations, null, true);
                    toPicker.configure(false, false);
                    toPicker.textSize = 16;

                    // Waits 400 ms on a background thread, then shows the drop-off picker on the
                    // main thread, so it appears while the 500 ms slide is still running.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] objects) {
                            try {
                                Thread.sleep(400);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Object o) {
                            super.onPostExecute(o);
                            toStationPickerView.setVisibility(View.VISIBLE);
                        }
                    }.execute(toStationPickerView);
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On step 0, Cancel closes the dialog. On step 1 it steps back to 0, and the block
                // below slides the boarding picker back, restores the button and title texts and
                // hides the drop-off picker.
                if(step==0) {
                    UBusStationDialog.this.getDialog().cancel();
                }

                if(step==1) {
                    step--;
                }

                if(step==0) {
                    fromStationPickerView.animate().x(0).setDuration(500).start();
                    cancelBtn.setText(R.string.stationUBusCancel);
                    nextBtn.setText(R.string.stationUBusNext);
                    toStationPickerView.setVisibility(View.INVISIBLE);
                    titleView.setText(R.string.stationUBusRidingTitle);
                }
            }
        });

        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }
}
