/*
 * Lets the user set adult and child ticket counts in a list of counter rows, with an info panel
 * for the child row. On OK it saves the counts per brand to preferences and hands them to
 * OrderViewActivity as Intent extras. newInstance creates the static TicketTypeAdapter and records
 * the brand. The host sets initialAdultCount and initialChildCount before showing. Counts and
 * brand survive recreation through onSaveInstanceState, and onCreate rebuilds the adapter when the
 * static one is gone. The adapter, brand and context are static, so every instance shares them.
 */
package app.fenrafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jj.twbus.R;
import com.jj.twbus.activity.OrderViewActivity;
import com.jj.twbus.view.CustomButtom;

import app.booking.model.BusBrand;
import listener.CounterListener;
import app.ticket.TicketTypeAdapter;
import prefs.AppPreferences;

@Deprecated
public class TicketTypeDialog extends DialogFragment {
    static private TicketTypeDialog instance;
    /**
     * Copied into the adapter only on a first creation; ignored when the dialog is restored from a
     * bundle.
     */
    public int initialChildCount;
    public int initialAdultCount;
    /**
     * Set on OK to adult plus child count.
     */
    public int totalCount;
    private ListView ticketList;
    /**
     * Static and shared, so the counts it holds outlive one dialog instance until the next
     * newInstance replaces it.
     */
    private static TicketTypeAdapter ticketCounter;
    static BusBrand busType;
    static Context context;
    private View infoView;

    static public TicketTypeDialog newInstance(Context ctx, BusBrand which) {
        instance = new TicketTypeDialog();
        context = ctx;
        ticketCounter = new TicketTypeAdapter(context);
        busType = which;
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Store the counters and bus type to the passing variables
        outState.putInt("AdultTktAmount", ticketCounter.adultCount);
        outState.putInt("ChildTktAmount", ticketCounter.childCount);
        // BusBrand is an enum, which Java makes serializable, so it can go into the bundle as is.
        outState.putSerializable("BusType",busType);

        // Memorize the parent's states
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.fragment_ticket_type_dialog, null);

        // A first show takes the host's initial counts. A restore takes the saved counts and also
        // reloads the brand, because the static one may be gone.
        if (savedInstanceState == null) {
            ticketCounter.adultCount = initialAdultCount;
            ticketCounter.childCount = initialChildCount;
        } else {
            ticketCounter.adultCount = savedInstanceState.getInt("AdultTktAmount");
            ticketCounter.childCount = savedInstanceState.getInt("ChildTktAmount");
            busType = (BusBrand) savedInstanceState.getSerializable("BusType");
        }

        infoView = dialogView.findViewById(R.id.infoView);
        // The info panel starts hidden, 130 px above its resting place. Row 1's info button slides
        // it to y=0, and the close button puts it back.
        infoView.setY(-130);
        infoView.setVisibility(View.INVISIBLE);

        ticketList = dialogView.findViewById(R.id.ticketTypeList);
        ticketList.setAdapter(ticketCounter);

        ticketCounter.setListener(new CounterListener() {
            @Override
            public void onInfoClick(int which) {
                        // Only row 1, the child row, opens the info panel. Other rows are ignored.
                        if (which == 1) {
                            infoView.setVisibility(View.VISIBLE);
                            infoView.animate().y(0).setDuration(600).start();
                            infoView.bringToFront();

                            TextView infoTextView = infoView.findViewById(R.id.infoScrollView);
                            if (busType == BusBrand.BusTypeKingBus) {
                                infoTextView.setText(TicketTypeDialog.this.getString(R.string.kBusDiscountTktInfo));
                            } else {
                                infoTextView.setText(TicketTypeDialog.this.getString(R.string.uBusDiscountTktInfo));
                            }
                        }
            }
        });

        CustomButtom infoCloseBtn = infoView.findViewById(R.id.infoCloseBtn);
        // Decodes the close icon and scales it to 25 by 25 pixels with filtering on.
        Bitmap scaledBtnImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_close_info), 25, 25, true);
        infoCloseBtn.setImageBitmap(scaledBtnImage);
        infoCloseBtn.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoView.setVisibility(View.INVISIBLE);
                // The panel is hidden first, then moved back to -130 over 100 ms, so it is out of
                // place again before the next open.
                infoView.animate().y(-130).setDuration(100).start();
            }
        });

        //// Setup text items
        //Top title
        TextView ticketTypeLabel1 = dialogView.findViewById(R.id.ticketTypeLeftTitle);
        TextView ticketTypeLabel2 = dialogView.findViewById(R.id.ticketTypeRightTitle);
        ticketTypeLabel1.setText(R.string.ticketType);
        ticketTypeLabel2.setText(R.string.ticketPassengers);

        // OK button
        Button ok = dialogView.findViewById(R.id.ticketTypeOKBtn);
        ok.setText(R.string.userViewOK);
        ok.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // For example, 2 adults and 1 child give a totalCount of 3.
                TicketTypeDialog.this.totalCount =
                                        TicketTypeDialog.ticketCounter.adultCount +
                                        TicketTypeDialog.ticketCounter.childCount;

                String adult = TicketTypeDialog.this.getString(R.string.ticketAdultTitle);
                String child = TicketTypeDialog.this.getString(R.string.ticketChildTitle);
                String adultTicket = null;
                String childTicket = null;

                // Each part is its label with the count appended, e.g. the adult label followed by
                // "2".
                adultTicket = adult + String.valueOf(TicketTypeDialog.ticketCounter.adultCount);
                childTicket = child + String.valueOf(TicketTypeDialog.ticketCounter.childCount);

                // The brand picks the preference keys. Any other brand writes nothing.
                switch (TicketTypeDialog.busType) {
                    case BusTypeKingBus: {
                        // commit writes synchronously, so the stored counts are in place before
                        // the result reaches the activity.
                        AppPreferences.getPreferences(TicketTypeDialog.context).edit()
                                .putInt("KBUS_TKT_ADULT_AMOUNT", TicketTypeDialog.ticketCounter.adultCount)
                                .putInt("KBUS_TKT_CHILD_AMOUNT", TicketTypeDialog.ticketCounter.childCount)
                                .commit();
                        break;
                    }
                    case BusTypeUBus: {
                        AppPreferences.getPreferences(TicketTypeDialog.context).edit()
                                .putInt("UBUS_TKT_ADULT_AMOUNT", TicketTypeDialog.ticketCounter.adultCount)
                                .putInt("UBUS_TKT_CHILD_AMOUNT", TicketTypeDialog.ticketCounter.childCount)
                                .commit();
                        break;
                    }
                    default:
                        break;
                }

                String selectedTicket = null;

                // Both counts nonzero gives both parts joined by a space, and one nonzero count
                // gives only that part. Both zero gives both parts again, e.g. adult label "0"
                // then child label "0". A negative count matches no branch and leaves
                // selectedTicket null.
                if ((TicketTypeDialog.ticketCounter.adultCount > 0) && (TicketTypeDialog.ticketCounter.childCount > 0)) {
                    selectedTicket = adultTicket + " " + childTicket;
                } else
                if ((TicketTypeDialog.ticketCounter.adultCount > 0) && (TicketTypeDialog.ticketCounter.childCount == 0)) {
                    selectedTicket = adultTicket;
                } else
                if ((TicketTypeDialog.ticketCounter.childCount > 0) && (TicketTypeDialog.ticketCounter.adultCount == 0)) {
                    selectedTicket = childTicket;
                } else
                if ((TicketTypeDialog.ticketCounter.childCount == 0) && (TicketTypeDialog.ticketCounter.adultCount == 0)) {
                    selectedTicket = adultTicket + " " + childTicket;
                }

                // Pass the data back to parent
                Intent result = new Intent();
                // The extras carry the raw counts, the summary text and the brand.
                result.putExtra("AdultCounter", TicketTypeDialog.ticketCounter.adultCount);
                result.putExtra("ChildCounter", TicketTypeDialog.ticketCounter.childCount);
                result.putExtra("TicketStr", selectedTicket);
                result.putExtra("BusType", TicketTypeDialog.busType);
                ((OrderViewActivity)TicketTypeDialog.this.getActivity()).handleTicketResult(result);

                // Close the dialog
                TicketTypeDialog.this.getDialog().dismiss();
            }
        });
        dialogBuilder.setView(dialogView);

        return dialogBuilder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the normal dialog style
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        // Restored after the process was killed, newInstance has not run: the counter and context
        // are made again from the host.
        if (ticketCounter == null) {
            context = getActivity().getApplicationContext();
            ticketCounter = new TicketTypeAdapter(context);
        }
    }
}
