/*
 * Shows a read-only summary of the booker's name, ID and mobile number, plus the ticket collection
 * number for the U-Bus brand. newInstance stores the booking info and brand in static fields
 * shared by every instance. onSaveInstanceState and onCreateDialog carry them through recreation.
 * onCreateDialog fills four title/content rows of the layout from them.
 */
package app.fenrafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.bus.ticket.BookingInfo;
import app.booking.model.BusBrand;
import com.jj.twbus.R;

public class TicketUserInfoDialog extends DialogFragment {
    static Context context;
    private static TicketUserInfoDialog instance;
    static BookingInfo bookerInfo;
    static BusBrand busType;

    /**
     * The static fields are replaced on each call, so any instance built without saved state shows
     * the latest booking and brand.
     */
    public static TicketUserInfoDialog newInstance(Context context, BookingInfo info, BusBrand type) {
        instance = new TicketUserInfoDialog();
        TicketUserInfoDialog.context = context;
        bookerInfo = info;
        busType = type;
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that a dialog restored after the process was killed still has its booker.
        outState.putSerializable("BookerInfo", bookerInfo);
        outState.putSerializable("BusType", busType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(R.layout.fragment_ticket_user_info_dialog, null);
        // A recreated dialog takes the booker and brand it saved, not those of a later newInstance.
        if (savedInstanceState != null) {
            bookerInfo = (BookingInfo) savedInstanceState.getSerializable("BookerInfo");
            busType = (BusBrand) savedInstanceState.getSerializable("BusType");
        }

        //Setup user info views
        View bookerNameRowView = dialogView.findViewById(R.id.tktUserInfoNameRowView);
        View bookerIDRowView = dialogView.findViewById(R.id.tktUserInfoIdRowView);
        View bookerMobileRowView = dialogView.findViewById(R.id.tktUserInfoPhoneRowView);
        View bookerGetTktNoRowView = dialogView.findViewById(R.id.tktUserInfoGetTktRowView);

        TextView userNameTitle, userNameContent, userIDTitle, userIDContent;
        TextView userMobileTitle, userMobileContent, userGetTktNoTitle, userGetTktNoContent;

        userNameContent = bookerNameRowView.findViewById(R.id.userInfoRowContentTextView);
        userNameTitle = bookerNameRowView.findViewById(R.id.userInfoRowTitleTextView);
        userIDContent = bookerIDRowView.findViewById(R.id.userInfoRowContentTextView);
        userIDTitle = bookerIDRowView.findViewById(R.id.userInfoRowTitleTextView);
        userMobileContent = bookerMobileRowView.findViewById(R.id.userInfoRowContentTextView);
        userMobileTitle = bookerMobileRowView.findViewById(R.id.userInfoRowTitleTextView);
        userGetTktNoContent = bookerGetTktNoRowView.findViewById(R.id.userInfoRowContentTextView);
        userGetTktNoTitle = bookerGetTktNoRowView.findViewById(R.id.userInfoRowTitleTextView);

        userNameContent.setText(bookerInfo.getBookerName());
        userNameTitle.setText(R.string.bookerName);
        userIDContent.setText(bookerInfo.getBookerId());
        userIDTitle.setText(R.string.bookerID);
        userMobileContent.setText(bookerInfo.getBookerMobile());
        userMobileTitle.setText(R.string.bookerMobile);

        // Under BusTypeKingBus only the ticket-number content is hidden and its title keeps the
        // layout text; under BusTypeUBus both are filled. Other brands leave the row as inflated.
        switch (busType) {
            case BusTypeKingBus:
                userGetTktNoContent.setVisibility(View.GONE);
                break;
            case BusTypeUBus:
                userGetTktNoContent.setText(bookerInfo.getTicketNumber());
                userGetTktNoTitle.setText(R.string.bookerGetTktNo);
                break;
        }

        builder.setView(dialogView);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Lets a tap outside the dialog dismiss it; getDialog is null when the fragment is not
        // shown as a dialog.
        if(getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
    }
}
