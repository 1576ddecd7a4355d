/*
 * Yes/no confirmation shown before a ticket is cancelled. create() stores the context and a new,
 * empty BookingOrder in static fields shared by every instance, and keeps the bus brand on the
 * returned dialog. OK hands that order to the callback's onConfirmed, and Cancel closes the
 * dialog. The caller must call setCallback before showing the dialog, because OK calls it without
 * a null check.
 */
package app.fenrafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.jj.twbus.R;

import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import callback.CancelTicketCallback;
import ticket.booking.TicketClient;

public class CancelTicketConfirmDialog extends DialogFragment {

	static CancelTicketConfirmDialog instance;
	static Context appContext;
	private BusBrand busType;
	private CancelTicketCallback callback;
	private static BookingOrder cancelTicket;
	private TicketClient ticketClient;

	public static CancelTicketConfirmDialog create(Context context, BusBrand busType){
		instance = new CancelTicketConfirmDialog();
		appContext = context;
		// Each create() makes a fresh order, and a later create() replaces the order that an open
		// dialog will pass on OK.
		cancelTicket = new BookingOrder();
		instance.busType = busType;
		return instance;
	}

	public void onStart() {
		super.onStart();
		if(getDialog() != null){
			getDialog().setCanceledOnTouchOutside(true);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.tktKBusCancelAlert)
				.setMessage(R.string.tktKBusCancelMsg)
				.setPositiveButton(R.string.tktOK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// AlertDialog closes itself after a button listener returns, so no dismiss
						// is needed here.
						callback.onConfirmed(cancelTicket);
					}
				})
				.setNegativeButton(R.string.tktCancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dismiss();
					}
				});

		return builder.create();
	}

	public void setCallback(CancelTicketCallback callback){
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,0);
		// Recreated by the system (a rotation, a restart), it has lost the callback that its
		// caller set, so it closes without showing.
		if(savedInstanceState != null){
			setShowsDialog(false);
			dismiss();
		}
		if(busType != BusBrand.BusTypeKingBus){
			ticketClient = TicketClient.getInstance(getContext());
		}
	}
}
