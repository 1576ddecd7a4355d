/*
 * Confirms the cancellation of a ticket. For the BusTypeKingBus brand it is a plain yes/no alert;
 * for other brands it asks for a captcha first. For those brands, onCreateDialog inflates a custom
 * view, setupViews shows a progress bar, and loadCaptcha asks TicketClient to query the shared
 * static BookingOrder, whose captcha image then fills captchaButton. OK copies the typed code into
 * that order's captchaCode and hands the order to the callback. onCreate fetches the TicketClient
 * before onCreateDialog needs it, and the callback must be set before the dialog is shown.
 */
package app.fenrafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.jj.twbus.R;

import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import callback.CancelTicketCallback;
import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;
import ticket.booking.TicketClient;

@Deprecated
public class CancelTicketDialog extends DialogFragment {
	
	/**
	 * Static, so it holds the view of the most recently built dialog; setupViews looks up its
	 * widgets here.
	 */
	static View dialogView;
	static CancelTicketDialog instance;
	static Context appContext;
	private EditText captchaEditText;
	private String captchaInput;
	private ProgressBar progressBar;
	private BusBrand busType;
	private Button captchaButton;
	private CancelTicketCallback callback;
	private String statusMessage;
	private static BookingOrder cancelTicket;
	private TicketClient ticketClient;
	/** Captchas asked for again after errors since the last one shown. */
	private int captchaRetries;

	public static CancelTicketDialog create(Context context, BusBrand busType){
		instance = new CancelTicketDialog();
		appContext = context;
		cancelTicket = new BookingOrder();
		instance.busType = busType;
		return instance;
	}
	
	/**
	 * Replaces the captcha button with the progress bar while a request is pending.
	 */
	private void showProgress(){
		captchaButton.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE );
		progressBar.setBackgroundColor(Color.WHITE);
		progressBar.bringToFront();
	}
	
	/**
	 * Sends the query for cancelTicket, then sets the client's listener field to a handler for
	 * this dialog. Each call replaces any listener set before it.
	 */
	private void loadCaptcha(){
		ticketClient.queryBooking(cancelTicket);
		ticketClient.listener = new ResultCallback() {
			@Override
			public void onResult(BookingOrder result) {
				statusMessage = StatusMessage.getMessage(result.status, appContext);
				switch(result.status){
					// Success resets the counter, so a later failure gets three automatic retries
					// again.
					case CloudManagerStatusDone:{
						captchaRetries = 0;
						// The image is set only while this fragment has a dialog, but the button
						// and progress bar are updated either way.
						if(getDialog() != null){
							captchaButton.setBackground(new BitmapDrawable(getResources(), cancelTicket.photo.captchaImage));
						}
						captchaButton.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.INVISIBLE );
					}break;
					// Every error status requests a fresh captcha, up to three times in a row, and
					// clears the typed code. Past that the button shows, and a tap asks again.
					case CloudManagerStatusCaptchaError:
					case CloudManagerStatusSessionExpiredError:
					case CloudManagerStatusNetworkError:
					case CloudManagerStatusUnknownError:
					case CloudManagerStatusServerError:{
						progressBar.setVisibility(View.INVISIBLE );
						captchaButton.setVisibility(View.VISIBLE);
						//Reset captcha and send query again
						if(captchaRetries++ < 3){
							showProgress();
							loadCaptcha();
						}
						captchaEditText.setText("");
						return;
					}
				// A slow response only shows a toast and keeps waiting. The toast is skipped when
				// isAdded() is false or getActivity() returns null.
				case CloudManagerStatusServerSlow:{
					if(!isAdded()) {
						return;
					}
					Context activity = getActivity();
					if (activity == null) {
						return;
					}

					String message = getString(R.string.msgSeverResponseSlow);
					Toast toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}break;
					default:
						break;
				}
			}
		};

	}
	
	/**
	 * The typed text is copied into the order when the field is tapped as well as on OK. Losing
	 * focus hides the keyboard.
	 */
	private void setupCaptchaInput(){
		captchaEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captchaEditText.requestFocus();
				final InputMethodManager imm = (InputMethodManager) appContext.
						getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(captchaEditText, InputMethodManager.SHOW_IMPLICIT);
				captchaInput = captchaEditText.getText().toString();
				cancelTicket.photo.captchaCode = captchaInput;
			}
		});
		captchaEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}
		});
	}
	
	/**
	 * The widgets must be looked up before showProgress and loadCaptcha use them, and the first
	 * captcha request goes out as soon as the view is set up.
	 */
	private void setupViews(){
		captchaButton = dialogView.findViewById(R.id.captchaButton);
		captchaButton.setVisibility(View.INVISIBLE);
		captchaEditText = dialogView.findViewById(R.id.captchaEditText);
		setupCaptchaInput();
		progressBar = dialogView.findViewById(R.id.progressBar);
		showProgress();
		loadCaptcha();
		captchaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captchaButton.setVisibility(View.INVISIBLE);
				showProgress();
				loadCaptcha();
			}
		});
		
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
		// The BusTypeKingBus brand needs no captcha and gets no custom view.
		if(busType == BusBrand.BusTypeKingBus){
			builder.setTitle(R.string.tktKBusCancelAlert)
			       .setMessage(R.string.tktKBusCancelMsg)
			       .setPositiveButton(R.string.tktOK, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   callback.onConfirmed(cancelTicket);
			           }
			       })
			       .setNegativeButton(R.string.tktCancel, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dismiss();
			           }
			       });		
		} else {
	    LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.fragment_ubus_cancel_tkt_dialog , null);
		TextView title = dialogView.findViewById(R.id.ubusTktCancelDialogTitleTextView);
		title.setText(R.string.tktUBusCancelTitle);
		setupViews();
		Button ok = dialogView.findViewById(R.id.uBusDeleteTktOkBtn);
		ok.setText(R.string.tktOK);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is read from the field when OK is tapped, so the last text typed is
				// what the order carries to onConfirmed.
				captchaInput = captchaEditText.getText().toString();
				cancelTicket.photo.captchaCode = captchaInput;
				callback.onConfirmed(cancelTicket);
			}
		});
		Button cancel = dialogView.findViewById(R.id.uBusDeleteTktCancelBtn);
		cancel.setText(R.string.tktCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        builder.setView(dialogView);
        }
	    return builder.create();
    }

	public void hideKeyboard(View v){
		InputMethodManager imm = (InputMethodManager)appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	public void setCallback(CancelTicketCallback callback){
		this.callback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL,0);
		// Recreated by the system (a rotation, a restart), it has lost the callback and brand that
		// its caller set, so it closes without showing.
		if(savedInstanceState != null){
			setShowsDialog(false);
			dismiss();
		}
		// Only the captcha brands use the client. It must exist before onCreateDialog, which
		// reaches loadCaptcha through setupViews.
		if(busType != BusBrand.BusTypeKingBus){
			ticketClient = TicketClient.getInstance(getContext());
		}
	}	
}
