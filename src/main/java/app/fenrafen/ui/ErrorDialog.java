package app.fenrafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jj.twbus.R;

import app.util.StringUtils;
import callback.CloudStatusCallback;
import ticket.booking.BookingStatus;
import ticket.booking.StatusMessage;

/**
 * Shows the message for a BookingStatus. OK asks the callback to retry that status, and
 * Cancel just closes.
 */
public class ErrorDialog extends DialogFragment {
	
	private static ErrorDialog instance;
	static Context appContext;
	private static BookingStatus status;
	private CloudStatusCallback callback;
	private static String detail;
	
	/**
	 * Writes static fields, so status and detail are shared by every ErrorDialog. detail is
	 * cleared here, so a value set by an earlier createWithDetail is not appended.
	 */
	public ErrorDialog createWithStatus(Context context, BookingStatus status){
		ErrorDialog.instance = new ErrorDialog();
		ErrorDialog.appContext = context;
		ErrorDialog.status = status;
		ErrorDialog.detail = null;
		return ErrorDialog.instance;
	}
	
	public ErrorDialog createWithDetail(Context context, BookingStatus status, String detail){
		ErrorDialog.instance = new ErrorDialog();
		ErrorDialog.appContext = context;
		ErrorDialog.status = status;
		ErrorDialog.detail = detail;
		return ErrorDialog.instance;
	}
	
	public void setCallback(CloudStatusCallback callback){
		this.callback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			this.setStyle(DialogFragment.STYLE_NORMAL,0);			
			// Recreated by the system (a rotation, a restart), it has lost the callback that its
			// caller set, so it closes without showing.
			if(savedInstanceState != null){
				this.setShowsDialog(false);
				this.dismiss();
			}
		
	}



	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	super.onCreateDialog(savedInstanceState);
    	String errorMessage = StatusMessage.getMessage(status,
				appContext);
    	// detail is appended only for an unknown error with non-empty detail, e.g. "Unknown error"
    	// and "500" give "Unknown error (500)".
    	if(status == BookingStatus.CloudManagerStatusUnknownError &&
    			!StringUtils.isNullOrEmpty(detail)){
    		errorMessage = errorMessage + " (" + detail + ")";
    	}
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(R.string.errorTitle)
	       .setMessage(errorMessage)
	       .setPositiveButton(R.string.tktOK, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
					callback.onStatus(status);
	       		}
	       })
	       .setNegativeButton(R.string.tktCancel, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   getDialog().cancel();
	           }
	       });
    	return builder.create();
    }
	
    @Override
	public void onStart(){
    	// Uses this fragment's own dialog. Tapping outside it cancels it.
    	if(getDialog() != null){
    		getDialog().setCanceledOnTouchOutside(true);
    	}
		super.onStart();
    }
}
