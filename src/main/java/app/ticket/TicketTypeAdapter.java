/*
 * Feeds a fixed two-row list: row 0 counts adult tickets and row 1 counts child tickets. Each row
 * has minus and plus buttons that change the public adultCount or childCount and redisplay that
 * number. Both plus buttons cap the combined count at four and show a toast once it is four, while
 * the minus buttons stop at zero. Only the child row wires its info button, which calls
 * onInfoClick(1) on the CounterListener; the adult row hides it. The counts live in the adapter,
 * so a rebuilt row shows the current value.
 */
package app.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import listener.CounterListener;

public class TicketTypeAdapter extends BaseAdapter{

    private Context context;
    private CounterListener listener;
    /**
     * Public counts that both rows' handlers read together to enforce the combined limit of four.
     */
    public int adultCount;
    public int childCount;

    public TicketTypeAdapter(Context aContext) {
        context = aContext;
    }

    public void setListener(CounterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Always two rows: adult then child.
        return 2;
    }

    @Override
    public Object getItem(int position) {
        // Rows have no item objects; their state is the two count fields.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.fragment_ticket_type_list_row, null);
        TextView text = v.findViewById(R.id.ticketType);
        Button add, sub;
        final TextView amountView;

        switch (position) {
            case 0:
                CustomButtom ticketInfoBtn = v.findViewById(R.id.tktTypeInfoBtn);
                ticketInfoBtn.setFocusable(false);
                Bitmap questIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_question_mark);
                // The question-mark icon is scaled to 40 by 40 pixels before it is shown.
                questIcon = Bitmap.createScaledBitmap(questIcon, 40, 40, true);
                ticketInfoBtn.setImageBitmap(questIcon);
                // INVISIBLE keeps the button's space in the layout while hiding it, so the adult
                // row lines up with the child row but offers no info tap.
                ticketInfoBtn.setVisibility(View.INVISIBLE);
                text.setText(R.string.ticketAdult);
                amountView = v.findViewById(R.id.tktTypeAmount);
                amountView.setText(String.valueOf(adultCount));
                amountView.setTextColor(Color.BLACK);

                sub = v.findViewById(R.id.tktTypeSub);
                sub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Decrements only while the count is above zero, then redisplays it either
                        // way.
                        if (adultCount + childCount > 0) {
                            if (adultCount > 0)
                                adultCount--;
                        }
                        amountView.setText(String.valueOf(adultCount));
                    }
                });

                add = v.findViewById(R.id.tktTypeAdd);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Increments while the total is under four; adultCount < 5 always holds
                        // then. At exactly four, the three branches together cover every split of
                        // that total and each shows the same toast. Above four, which only direct
                        // writes to the public fields can cause, a tap does nothing.
                        if (adultCount + childCount < 4 && adultCount < 5) {
                            adultCount++;
                            amountView.setText(String.valueOf(adultCount));
                        } else if (adultCount + childCount == 4 && adultCount > 0 && childCount > 0 ) {
                            // The toast says no more than four tickets can be booked.
                            Toast t = Toast.makeText(context, "無法預定超過四張票券", Toast.LENGTH_SHORT);
                            t.show();
                        } else if (adultCount + childCount == 4 && adultCount == 0 && childCount > 0 ) {
                            Toast t = Toast.makeText(context, "無法預定超過四張票券", Toast.LENGTH_SHORT);
                            t.show();
                        } else if (adultCount + childCount == 4 && adultCount > 0 && childCount == 0 ) {
                            Toast t = Toast.makeText(context, "無法預定超過四張票券", Toast.LENGTH_SHORT);
                            t.show();
                        }
                    }
                });

                break;
            case 1:
                CustomButtom ticketInfoBtn2 = v.findViewById(R.id.tktTypeInfoBtn);
                ticketInfoBtn2.setFocusable(false);
                Bitmap questIcon2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_question_mark);
                questIcon2 = Bitmap.createScaledBitmap(questIcon2, 40, 40, true);
                ticketInfoBtn2.setImageBitmap(questIcon2);
                ticketInfoBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // listener must be set through setListener before this button is tapped.
                        listener.onInfoClick(1);
                    }
                });
                text.setText(R.string.ticketChild);
                amountView = v.findViewById(R.id.tktTypeAmount);
                amountView.setText(String.valueOf(childCount));
                amountView.setTextColor(Color.BLACK);

                sub = v.findViewById(R.id.tktTypeSub);
                sub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same zero floor as the adult row, applied to childCount.
                        if (adultCount + childCount > 0) {
                            if (childCount > 0)
                                childCount--;
                        }
                        amountView.setText(String.valueOf(childCount));
                    }
                });

                add = v.findViewById(R.id.tktTypeAdd);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same limit as the adult row, raising childCount instead.
                        if (adultCount + childCount < 4 && childCount < 5) {
                            childCount++;
                            amountView.setText(String.valueOf(childCount));
                        } else if (adultCount + childCount == 4 && adultCount > 0 && childCount > 0 ) {
                            Toast t = Toast.makeText(context, "無法預定超過四張票券", Toast.LENGTH_SHORT);
                            t.show();
                        } else if (adultCount + childCount == 4 && adultCount == 0 && childCount > 0 ) {
                            Toast t = Toast.makeText(context, "無法預定超過四張票券", Toast.LENGTH_SHORT);
                            t.show();
                        } else if (adultCount + childCount == 4 && adultCount > 0 && childCount == 0 ) {
                            Toast t = Toast.makeText(context, "無法預定超過四張票券", Toast.LENGTH_SHORT);
                            t.show();
                        }
                    }
                });

                break;
        }
        return v;
    }
}
