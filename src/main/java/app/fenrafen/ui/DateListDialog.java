/*
 * Shows the dates from a DateListAdapter as a list and reports the one tapped. create() stores the
 * context, the adapter and the new dialog in static fields, so the instance dismissed after a
 * pick, and set up in onStart, is the one from the latest create(). A tap becomes year, month, day
 * and the locale's full weekday name, which go to the callback; the callback must be set before
 * the dialog is shown.
 */
package app.fenrafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.jj.twbus.R;

import java.util.Calendar;
import java.util.Locale;

import app.booking.model.Triplet;
import app.ticket.DateListAdapter;
import callback.DatePickedCallback;

public class DateListDialog extends DialogFragment {
	
	private static DateListDialog instance;
	static Context appContext;
	private ListView dateListView;
	private DatePickedCallback callback;
	private static DateListAdapter dateAdapter;
	/**
	 * Time of the previous tap, whether or not it was handled; the starting value of 0 lets the
	 * first tap through.
	 */
	private long lastClickTime = 0;
	private long clickIntervalMs = 500;

	public static DateListDialog create(Context context, DateListAdapter adapter){
		instance = new DateListDialog();
		appContext = context;
		dateAdapter = adapter;
		return instance;
	}
	
	private void setupList(View view){
		dateListView.setDividerHeight(0);
		dateListView.setDivider(null);
		dateListView.setAdapter(dateAdapter);
		setupItemClick();
	}

	private void setupItemClick(){

		dateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
                //define double click interval
                long currentClickTime = System.currentTimeMillis();
                long elapsedTime = currentClickTime - lastClickTime;

                // A tap within 500 ms of the previous tap is ignored, and every tap resets the
                // clock. For example, with taps at t, t+300 and t+700 ms, the first is handled,
                // while the second (300 ms after the first) and the third (400 ms after the
                // second) are both dropped.
                if (elapsedTime > clickIntervalMs) {

					// Items from getDates() are cast to Triplet, so the adapter's list must hold
					// Triplet objects in the same order as the rows.
					Triplet date = (Triplet) dateAdapter.getDates().get(position);
					Calendar c = Calendar.getInstance();
					int year = date.year;
					int month = date.month;
					int day = date.day;
					// Calendar months are zero-based, so date.month must already be 0 for
					// January, and the same value goes to the callback. Time of day stays at now,
					// which does not change the weekday.
					c.set(year, month, day);
					Locale locale = Locale.getDefault();
					String dayOfWeek = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
					callback.onDatePicked(year, month, day, dayOfWeek);
					// Dismisses through the static instance, which is the dialog from the latest
					// create().
					instance.dismiss();
				}
                lastClickTime = currentClickTime;
			}
		});
	}

    @Override
    public void onStart() {
		super.onStart();
        if(instance != null && instance.getDialog() != null){
        	instance.getDialog().setCanceledOnTouchOutside(true);
        }
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_date_list_dialog, null);
		dateListView = view.findViewById(R.id.dateListListView);
		setupList(view);
        builder.setView(view);
	    return builder.create();
    }

	public void setCallback(DatePickedCallback callback){
		this.callback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,0);
	}	
}
