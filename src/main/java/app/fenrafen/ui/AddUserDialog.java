/*
 * Dialog fragment that adds a user record or edits a stored one, in one of two modes chosen by
 * create(). The form values come from the adapter's values list: name at 0, ID at 1, mobile at 2.
 * On OK, getValidationError checks them, buildUser turns them into a UserInfo, and isIdAvailable
 * checks the ID against UserTable before a row is inserted or updated. After a successful write,
 * every row is reloaded with findAll and the list goes to the callback. create() fills static
 * fields that all instances share, so callers must set the callback, and currentUser in view mode,
 * on the returned object before showing it.
 */
package app.fenrafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jj.twbus.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bus.ticket.UserInfo;
import app.bus.ticket.UserTable;
import app.ticket.AddUserAdapter;
import app.util.NationalIdUtils;
import callback.AddUserCallback;
import message.MessageHelper;

public class AddUserDialog extends DialogFragment {
	
	/**
	 * Static, so each call to create() replaces the dialog, context, mode, adapter and table that
	 * every AddUserDialog reads.
	 */
	private static AddUserDialog instance;
	static Context appContext;
	public ListView listView;
	private AddUserCallback callback;
	private View msgView;
	private static UserTable userStore;
	public static AddUserMode mode;
	/**
	 * Holds the form values read by getValidationError and buildUser. In view mode, onCreateDialog
	 * replaces it with an adapter built from currentUser.
	 */
	private static AddUserAdapter userAdapter;
	/**
	 * Must be set before the dialog is shown in view mode. Its ID decides whether an edit keeps
	 * the stored ID, and its row id picks the row to update.
	 */
	public UserInfo currentUser; 
	
	public static enum AddUserMode{
		AddUserAddNewMode, 
		AddUserViewMode
	}

	/**
	 * Returns the sentinel "validate" when every check passes; otherwise it returns the message
	 * for the first failing check, in the order name, ID, mobile. ID and mobile are checked with
	 * spaces and newlines removed, so "12 34" is tested as the four characters "1234".
	 */
	private String getValidationError(ListView listView){
		String msg = "validate";
		String userName = userAdapter.values.get(0).toString();
		String userID = userAdapter.values.get(1).toString().replace(" ", "").replace("\n", "");
		String userMobile = userAdapter.values.get(2).toString().replace(" ", "").replace("\n", "");
		if(userName == null){
			msg = appContext.getString(R.string.userErrorName);
		}else if(NationalIdUtils.isEmptyCode(userName)){
			msg = appContext.getString(R.string.userErrorNameEmpty);
		}else if( userID == null){//err
			msg = appContext.getString(R.string.userErrorID);
		}else if(NationalIdUtils.isBlankText(userID)){//err
			msg = appContext.getString(R.string.userErrorIDEmpty);
		}else if(!NationalIdUtils.hasTenChars(userID)){//err
			msg = appContext.getString(R.string.userErrorIDLength);
		}else if( !NationalIdUtils.isValidNationalId(userID)){//err
			msg = appContext.getString(R.string.userErrorIDFormat);
		}else if(userMobile == null){//err
			msg = appContext.getString(R.string.userErrorMobile);
		}else if(NationalIdUtils.isZeroLength(userMobile)){//err
			msg = appContext.getString(R.string.userErrorMobileEmpty);
		}else if( !NationalIdUtils.isAllDigits(userMobile)){//err
			msg = appContext.getString(R.string.userErrorMobileFormat);
		}
		
		return msg;
	}
	
	/**
	 * Called before an insert, and before an update that changes the ID, so that a write does not
	 * take an ID held by another stored row.
	 */
	private boolean isIdAvailable(String userID){
		long id = userStore.findRowIdByUserId(userID);
		// -1 when no stored user has this ID
		if(id == -1L)
			return true;
		else
			return false;
	}

	
	/**
	 * Must be called for each new dialog. It builds an adapter for vcMode and a new UserTable on
	 * the given context, and stores them in the shared static fields.
	 */
	public static AddUserDialog create(Context context, AddUserMode vcMode){
		instance = new AddUserDialog();
		appContext = context;
		mode = vcMode;
		userAdapter = new AddUserAdapter(appContext, vcMode);
		userStore = new UserTable(appContext);

		return instance;
	}
	
	/**
	 * Strips spaces and newlines from ID and mobile, as validation does.
	 */
	private UserInfo buildUser(ListView listView){
		UserInfo user = new UserInfo();
		
		String userName = userAdapter.values.get(0).toString();
		String userID = userAdapter.values.get(1).toString();
		String userMobile = userAdapter.values.get(2).toString();
		userID = userID.replace(" ", "").replace("\n", "");
		userMobile = userMobile.replace(" ", "").replace("\n", "");
		
		user.setUserName(userName);
		user.setUserId(userID);
		user.setUserMobile(userMobile);
		// The ticket number is the last six characters of the mobile; for example, mobile
		// "12345678" gives "345678". A mobile shorter than six characters falls back to the last
		// six of the ID, so the ID then needs at least six characters or substring throws.
		String passenderTicketID = "";
		if(userMobile.length() >= 6){
			passenderTicketID = userMobile.substring(userMobile.length() - 6, userMobile.length());
		} else{
			passenderTicketID = userID.substring(userID.length() - 6, userID.length());
		}
		user.setTicketNumber(passenderTicketID);
		user.setUserMail("");
		
		return user;
	}
	
	private void setCancelClickListener(Button cancel){
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().cancel();
			}
		});
	}

	/**
	 * Used when UserTable.update reports failure: it shows a generic toast and closes without
	 * calling the callback.
	 */
	private void showErrorAndDismiss() {
		Toast.makeText(appContext, R.string.alertUnKnownErrorMsg, Toast.LENGTH_SHORT).show();
		getDialog().dismiss();
	}

	public void setCallback(AddUserCallback callback){
		this.callback = callback;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NORMAL,0);		
		// Recreated by the system (a rotation, a restart), it has lost the callback and user that
		// its caller set, so it closes without showing.
		if(savedInstanceState != null){
			setShowsDialog(false);
			dismiss();
		}
	}

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	
     	LayoutInflater inflater = getActivity().getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.fragment_add_user_dialog, null);
		
		final TextView title = dialogView.findViewById(R.id.addUserDialogTitle);
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER);

		
		listView = dialogView.findViewById(R.id.addUserDialogListView);
		listView.setDividerHeight(1);
		listView.setDivider(new ColorDrawable(Color.BLACK));
	
		msgView = dialogView.findViewById(R.id.msgView);
		msgView.setVisibility(View.INVISIBLE);
		
		Button ok = dialogView.findViewById(R.id.addUserDialogOK);
		ok.setText(getString(R.string.userViewOK));
		Button cancel = dialogView.findViewById(R.id.addUserDialogCancel);		
		cancel.setText(getString(R.string.userViewCancel));
		
		// mode is the static value from the most recent create() call, not a value kept per
		// instance.
		switch(mode){
			case AddUserAddNewMode:{
				listView.setAdapter(userAdapter);
				title.setText(R.string.userViewAddNewUserTitle);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In this mode, validation runs before buildUser, so the ID's last six
						// characters are taken only after the ID checks pass.
						String validateMsg = getValidationError(listView);
						if(validateMsg.equalsIgnoreCase("validate")){
							UserInfo user = buildUser(listView);
							if(isIdAvailable(user.getUserId())){
								// After the insert, the whole list is read back from the table and
								// handed to the callback, and then the dialog closes.
								userStore.insert(user);
								List<UserInfo> userList = userStore.findAll();
								callback.onUsersUpdated(userList);
								getDialog().cancel();

								user.getUserId().substring( 1, 2 );
								if(user.getUserId().substring( 1, 2 ).equalsIgnoreCase("1"))
								{
									Map<String, String> temp = new HashMap<String, String>();
									temp.put("Sex",appContext.getString(R.string.male));
								}else{
									Map<String, String> temp = new HashMap<String, String>();
									temp.put("Sex",appContext.getString(R.string.female));
								}
							}else{
								// The form stays open, and MessageHelper shows the text in
								// msgView, given the title's height.
								MessageHelper.showMessage(appContext, dialogView, msgView, title.getHeight(), appContext.getString(R.string.userMsgIdExistError));
							}
						}else{
							MessageHelper.showMessage(appContext, dialogView, msgView, title.getHeight(), validateMsg);
						}
					}
				});
				setCancelClickListener(cancel);
			}break;
			case AddUserViewMode:{
				// Rebuilt from currentUser so the rows show the stored values; buildUser and
				// getValidationError then read this new adapter.
				userAdapter = new AddUserAdapter(appContext, currentUser, mode);
				listView.setAdapter(userAdapter);
				title.setText(R.string.userViewUserInfo);
				ok.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserInfo currentInputUser = buildUser(listView);
						String currentInputUserID = currentInputUser.getUserId();
						String sourceUserId = currentUser.getUserId();

						String validateMsg = getValidationError(listView);

						if(validateMsg.equalsIgnoreCase("validate")){
							// An unchanged ID, compared ignoring case, skips isIdAvailable,
							// because that check would find this user's own row. A different ID
							// must be free in the table. Both paths update the row whose id is
							// copied from currentUser.
							if(currentInputUserID.equalsIgnoreCase(sourceUserId)){//update user own data
								currentInputUser.setRowId(currentUser.getRowId());
								boolean updateOK = userStore.update(currentInputUser);
								if(updateOK){
									List<UserInfo> userList = userStore.findAll();
									callback.onUsersUpdated(userList);
									getDialog().dismiss();
								}else{
									showErrorAndDismiss();
								}
							}else if(isIdAvailable(currentInputUserID)){//change ID to a new id
								currentInputUser.setRowId(currentUser.getRowId());
								boolean updateOK = userStore.update(currentInputUser);
								if(updateOK){
									List<UserInfo> userList = userStore.findAll();
									callback.onUsersUpdated(userList);
									getDialog().dismiss();
								}else{
									showErrorAndDismiss();
								}
							}else{
								MessageHelper.showMessage(appContext, dialogView, msgView, title.getHeight(), appContext.getString(R.string.userMsgIdExistError));
							}
						}else{
							MessageHelper.showMessage(appContext, dialogView, msgView, title.getHeight(), validateMsg);
						}
					}
				});
				setCancelClickListener(cancel);
				
			}
		}

	    builder.setView(dialogView);
	    return builder.create();
    }
    @Override
	public void onStart(){
    	super.onStart();
    	// let the dialog take focus and the soft keyboard
    	int flags = 
    			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | 
    			WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM ;
		// This fragment's own dialog, also when the system recreated it. Tapping outside it
		// cancels it.
		if(getDialog() != null){
			getDialog().getWindow().clearFlags(flags);
			getDialog().setCanceledOnTouchOutside(true);
		}

    	
    }
}
