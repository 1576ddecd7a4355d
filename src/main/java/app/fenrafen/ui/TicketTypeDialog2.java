/*
 * Lets the user set adult and child ticket counts for a bus order, then stores them per brand in
 * shared preferences and hands them to the ordering activity. newInstance fills static fields
 * (context, adapter, brand) that every instance shares, so the latest call decides them. The
 * caller sets initialAdultAmount and initialChildAmount before the dialog is built. onCreateDialog
 * seeds the adapter from those fields or from the saved bundle, wires an info panel for the child
 * row, and the OK handler builds the result. onCreate makes the adapter again when the static
 * state is gone.
 */
package app.fenrafen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.booking.model.BusBrand;
import app.ticket.TicketTypeAdapter;
import com.jj.twbus.R;
import com.jj.twbus.activity.OrderViewActivityUBusV2;
import com.jj.twbus.view.CustomButtom;
import listener.CounterListener;
import prefs.AppPreferences;

public class TicketTypeDialog2 extends DialogFragment {
    private ListView ticketTypeList;
    private View infoView;

    static Context context;
    private static TicketTypeDialog2 instance;
    static BusBrand busType;
    private static TicketTypeAdapter counter;

    /**
     * Starting counts are copied into the adapter only when the dialog is built with no saved
     * state; a restored dialog uses the saved counts instead.
     */
    public int initialAdultAmount, initialChildAmount;
    /**
     * Set only when OK is pressed, as adults plus children; for example 2 adults and 1 child give
     * 3.
     */
    public int totalAmount;

    public TicketTypeDialog2() {
    }

    /**
     * Builds a dialog and overwrites the shared static context, adapter and brand, so any earlier
     * instance now reads this call's state.
     */
    public static TicketTypeDialog2 newInstance(Context c, BusBrand type) {
        instance = new TicketTypeDialog2();
        context = c;
        counter = new TicketTypeAdapter(context);
        busType = type;
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreateDialog when it gets a non-null bundle, so renaming
        // one side alone loses the counts.
        outState.putInt("AdultTktAmount", counter.adultCount);
        outState.putInt("ChildTktAmount", counter.childCount);
        outState.putSerializable("BusType", busType);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not showing as a dialog; otherwise a tap outside
        // the dialog dismisses it.
        if(getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the AlertDialog supplies the container once setView is
        // called.
        View dialogView = inflater.inflate(R.layout.fragment_ticket_type_dialog, null);

        if(savedInstanceState == null) {
            counter.adultCount = initialAdultAmount;
            counter.childCount = initialChildAmount;
        } else {
            //set counter value
            counter.adultCount = savedInstanceState.getInt("AdultTktAmount");
            counter.childCount = savedInstanceState.getInt("ChildTktAmount");
            busType = (BusBrand) savedInstanceState.getSerializable("BusType");
        }

        infoView = dialogView.findViewById(R.id.infoView);
        // The panel starts 130 pixels above its place and hidden. The child-row info click slides
        // it to y 0 over 600 ms, and the close button hides it and sends it back to -130.
        infoView.setY(-130);
        infoView.setVisibility(View.INVISIBLE);
        ticketTypeList = dialogView.findViewById(R.id.ticketTypeList);
        ticketTypeList.setAdapter(counter);
        counter.setListener(new CounterListener() {
            @Override
            public void onInfoClick(int position) {
                // Only row 1, the child row, opens the discount note; other rows leave the panel
                // as it is.
                if(position == 1) {
                    infoView.setVisibility(View.VISIBLE);
                    infoView.animate().y(0).setDuration(600).start();
                    // Keeps the panel drawn above the list rows it slides over.
                    infoView.bringToFront();
                    TextView infoScrollTitle = infoView.findViewById(R.id.infoScrollView);
                    // BusTypeKingBus gets the kBusDiscountTktInfo text; any other brand gets
                    // uBusDiscountTktInfo.
                    if(busType == BusBrand.BusTypeKingBus) {
                        infoScrollTitle.setText(TicketTypeDialog2.this.getString(R.string.kBusDiscountTktInfo));
                    } else {
                        infoScrollTitle.setText(TicketTypeDialog2.this.getString(R.string.uBusDiscountTktInfo));
                    }
                }
            }
        });

        //setup ticket info view
        CustomButtom closeBtn = infoView.findViewById(R.id.infoCloseBtn);
        // The close icon is decoded from resources and scaled to 25 by 25 pixels with filtering
        // before it is set on the button.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_close_info);
        closeBtn.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 25, 25, true));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                infoView.setVisibility(View.INVISIBLE);
                infoView.animate().y(-130).setDuration(100).start();
            }
        });

        //setup titles
        TextView ticketTypeLeft = dialogView.findViewById(R.id.ticketTypeLeftTitle);
        TextView ticketTypeRight = dialogView.findViewById(R.id.ticketTypeRightTitle);
        ticketTypeLeft.setText(R.string.ticketType);
        ticketTypeRight.setText(R.string.ticketPassengers);

        //setup OK button
        final Button okBtn = dialogView.findViewById(R.id.ticketTypeOKBtn);
        okBtn.setText(R.string.userViewOK);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                totalAmount = counter.adultCount + counter.childCount;

                //Save amount to shared pref.
                SharedPreferences.Editor prefs = AppPreferences.getPreferences(context).edit();
                switch (busType) {
                    case BusTypeKingBus:
                        prefs.putInt("KBUS_TKT_ADULT_AMOUNT", counter.adultCount);
                        prefs.putInt("KBUS_TKT_CHILD_AMOUNT", counter.childCount).commit();
                        break;
                    case BusTypeUBus:
                        prefs.putInt("UBUS_TKT_ADULT_AMOUNT", counter.adultCount);
                        prefs.putInt("UBUS_TKT_CHILD_AMOUNT", counter.childCount).commit();
                        break;
                }

                //Build ticket text
                String adultStr = TicketTypeDialog2.this.getString(R.string.ticketAdultTitle);
                String childStr = TicketTypeDialog2.this.getString(R.string.ticketChildTitle);
                String adultTicket = adultStr + String.valueOf(counter.adultCount);
                String childTicket = childStr + String.valueOf(counter.childCount);
                // Each part is the localized title followed by the count. When both counts are
                // positive, or both are zero, the two parts are joined with a space. For example,
                // adult 2 and child 0 give only the adult part ending in 2, while 0 and 0 give
                // both parts ending in 0.
                String ticketStr = null;
                if(counter.adultCount > 0 && counter.childCount > 0) {
                    ticketStr = adultTicket + " " + childTicket;
                } else if(counter.adultCount > 0 && counter.childCount == 0) {
                    ticketStr = adultTicket;
                } else if(counter.childCount > 0 && counter.adultCount == 0) {
                    ticketStr = childTicket;
                } else if(counter.childCount == 0 && counter.adultCount == 0) {
                    ticketStr = adultTicket + " " + childTicket;
                }

                // The host must be OrderViewActivityUBusV2, because the result is passed by
                // casting getActivity and calling applyTicketResult directly rather than through
                // an activity result.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("AdultCounter", counter.adultCount);
                resultIntent.putExtra("ChildCounter", counter.childCount);
                resultIntent.putExtra("TicketStr", ticketStr);
                resultIntent.putExtra("BusType", busType);
                ((OrderViewActivityUBusV2) TicketTypeDialog2.this.getActivity()).applyTicketResult(resultIntent);
                TicketTypeDialog2.this.getDialog().dismiss();
            }
        });

        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default theme for the normal dialog style.
        setStyle(STYLE_NORMAL, 0);
        // Restored after the process was killed, newInstance has not run: the counter and context
        // are made again from the host.
        if(counter == null) {
            context = getActivity().getApplicationContext();
            counter = new TicketTypeAdapter(context);
        }
    }
}
