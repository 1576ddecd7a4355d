/*
 * Lists saved bookings, one row per BookingInfo in the list given at construction or through
 * setRecords. Each row shows the brand, departure text and route, and marks the ticket expired by
 * comparing its deadline and departure with the current time. It also shows store icons: four of
 * them, or three for BusTypeKingBus. Rows are recycled through a ViewHolder kept as the view tag,
 * so getView resets every field it changes. A tap on a row's delete image reaches the
 * CancelTicketCallback set by setListener, together with that row's booking and brand.
 */
package app.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jj.twbus.R;

import java.util.Calendar;
import java.util.List;

import app.booking.model.BusBrand;
import app.bus.ticket.BookingInfo;
import callback.CancelTicketCallback;
import app.util.DateTimeUtils;

public class RecordListAdapter extends BaseAdapter {
    private Context context;
    /**
     * A raw list whose elements are cast to BookingInfo per row. The adapter keeps the reference
     * it is given.
     */
    private List records;
    private LayoutInflater inflater;
    /**
     * Receives cancel requests. It has to be set before any delete tap reaches ACTION_UP, because
     * the touch handler calls it without a null check.
     */
    private CancelTicketCallback listener;

    public RecordListAdapter(Context context, List list) {
        this.context = context;
        this.records = list;
        this.inflater = LayoutInflater.from(context);
    }

    public void setListener(CancelTicketCallback listener) {
        this.listener = listener;
    }
    /**
     * Replaces the list reference without notifying the list view. The new size is read only when
     * the view asks again, such as after notifyDataSetChanged.
     */
    public void setRecords(List list) {
        this.records = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        ViewHolder holder;

        // Views are looked up once per inflated row and kept in the tag, so a recycled row skips
        // the findViewById calls.
        if (convertView == null) {
            rowView = this.inflater.inflate(R.layout.activity_record_list_row, null);

            holder = new ViewHolder();

            holder.titleLayout = rowView.findViewById( R.id.tktTitleLayout );
            holder.expiredView = rowView.findViewById( R.id.expiredTitleTextView );
            holder.busTypeView = rowView.findViewById( R.id.recordBusTypeTextView );
            holder.scheduleTitleView = rowView.findViewById( R.id.recordScheduleTitleTextView );
            holder.scheduleView = rowView.findViewById( R.id.recordScheduleTextView );
            holder.roundTripTitleView = rowView.findViewById( R.id.recordRoundTripBackScheduleTitleTextView );
            holder.roundTripScheduleView = rowView.findViewById( R.id.recordRoundTripBackScheduleTextView );
            holder.fromToView = rowView.findViewById( R.id.recordFromToTextView );
            holder.deleteButton = rowView.findViewById( R.id.recordDeleteBtn );
            holder.store711Image = rowView.findViewById( R.id.recordImg1 );
            holder.familyImage = rowView.findViewById( R.id.recordImg2 );
            holder.hilifeImage = rowView.findViewById( R.id.recordImg3 );
            holder.okImage = rowView.findViewById( R.id.recordImg4 );

            rowView.setTag( holder );
        } else {
            rowView = convertView;
            holder = (ViewHolder)convertView.getTag();
        }

        BookingInfo record = (BookingInfo)records.get(position);

        // Any brand tag other than "KBus" (case-insensitive) is treated as UBus, for both the label
        // and the brand.
        String busTypeStr = record.getBrandTag().equalsIgnoreCase( "KBus" )? context.getString(R.string.recordKingBus) : context.getString(R.string.recordUBus);

        BusBrand brand = (record.getBrandTag().equalsIgnoreCase( "KBus" ))? BusBrand.BusTypeKingBus : BusBrand.BusTypeUBus;

        String deadlineDate = record.getExpirationDate();
        String deadlineTime = record.getExpirationTime();

        String departDate = record.getDepartDate();
        String departTime = record.getDepartTime();

        // Cleared first because a recycled row may still show the expired label of the record it
        // last held.
        holder.expiredView.setText("");
        switch (brand) {
            case BusTypeKingBus:
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.kBusTktColor));

                // A record missing either deadline part is never marked expired.
                if( deadlineDate != null && deadlineTime != null ) {
                    long deadlineMillis = DateTimeUtils.toDeadlineMillis(deadlineDate, deadlineTime);
                    long currentMillis = Calendar.getInstance().getTimeInMillis();

                    // A KingBus ticket expires once its pickup deadline has passed. Drawing
                    // the row also marks the record through setConfirmed.
                    if( deadlineMillis < currentMillis ) {
                        holder.expiredView.setText(R.string.recordExpired);

                        record.setConfirmed(true);
                    }
                }
                break;
            case BusTypeUBus:
                holder.titleLayout.setBackgroundColor(context.getResources().getColor(R.color.uBusTktColor));

                if( deadlineDate != null && deadlineTime != null ) {
                    long deadlineMillis = DateTimeUtils.toDeadlineMillis(deadlineDate, deadlineTime);
                    long currentMillis = Calendar.getInstance().getTimeInMillis();

                    // The departure uses the same conversion as the deadline, giving milliseconds
                    // on the same scale as currentMillis.
                    long departMillis = DateTimeUtils.toDeadlineMillis(departDate, departTime);
                    // Positive when the departure comes after the deadline. The test below
                    // compares it with one hour, 1000 * 60 * 60 = 3,600,000 ms.
                    long diffMillis = departMillis - deadlineMillis;

                    // The four clauses reduce to: the departure has passed, or the deadline has
                    // passed and the departure is over an hour after it. For deadline 10:00 and
                    // departure 12:00, the ticket is expired at 10:30. For deadline 10:00 and
                    // departure 10:30, it expires only at 10:30. A span of exactly one hour needs
                    // the departure to pass.
                    if( ( deadlineMillis <= currentMillis &&
                        diffMillis < 1000 * 60 * 60 &&
                        departMillis <= currentMillis) ||

                      ( deadlineMillis <= currentMillis &&
                       diffMillis > (1000 * 60 * 60) &&
                       deadlineMillis <= currentMillis )  ||

                      ( deadlineMillis <= currentMillis &&
                       departMillis <= currentMillis ) ||

                      ( departMillis <= currentMillis ) ) {

                        holder.expiredView.setText(R.string.recordExpired);

                        record.setConfirmed(true);
                    }
                }
                break;
            default:
                break;
        }

        // Compared as text: only "true", in any letter case, counts as a round trip.
        String backTicket = record.getRoundTrip();

        holder.busTypeView.setText( busTypeStr );

        // These three views are hidden on every bind, so the row shows only the single departure
        // line.
        holder.scheduleTitleView.setVisibility(View.GONE);
        holder.roundTripTitleView.setVisibility(View.GONE);
        holder.roundTripScheduleView.setVisibility(View.GONE);

        holder.scheduleView.setText( record.getDepartureDateText() );
        holder.scheduleView.setTextColor(Color.parseColor("#996633"));

        holder.fromToView.setTextSize(12f);
        holder.fromToView.setLines(1);

        String fromToStr = record.getOutboundRoute();

        if( backTicket.equalsIgnoreCase("true") ) {
            // For a route "A-->B" this gives "A<-->B" followed by the round-trip suffix.
            fromToStr = fromToStr.replace( "-->", "<-->" );
            fromToStr += "(來回票)";
        }

        holder.fromToView.setText( fromToStr );

        //-------------------- Delete Button --------------------//
        Bitmap b = BitmapFactory.decodeResource( context.getResources(), R.drawable.btn_close_info);
        // The close image is decoded and wrapped anew on every bind.
        Drawable d = new BitmapDrawable( context.getResources(), b );
        holder.deleteButton.setBackground(d);
        // The touch listener is replaced on each bind, so a recycled button always reports the
        // booking now in its row.
        this.bindDeleteButton(holder.deleteButton, record, brand);

        //-------------------- Store Images --------------------//
        Bitmap store711Bitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.icon_store_7_11);
        Bitmap familyBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.icon_store_family);
        Bitmap hilifeBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.icon_store_hilife);
        Bitmap okBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.icon_store_ok);

        // All four icons are made visible again because a recycled row may still have the last one
        // hidden from a BusTypeKingBus booking.
        holder.store711Image.setVisibility(View.VISIBLE);
        holder.store711Image.setImageBitmap(store711Bitmap);

        holder.familyImage.setVisibility(View.VISIBLE);
        holder.familyImage.setImageBitmap(familyBitmap);

        holder.hilifeImage.setVisibility(View.VISIBLE);
        holder.hilifeImage.setImageBitmap(hilifeBitmap);

        holder.okImage.setVisibility(View.VISIBLE);
        holder.okImage.setImageBitmap(okBitmap);

        // BusTypeKingBus rows show three store icons instead of four.
        if( brand == BusBrand.BusTypeKingBus ) {
            holder.okImage.setVisibility(View.GONE);
        }

        return rowView;
    }

    private void bindDeleteButton( final ImageView view, final BookingInfo ticket, final BusBrand brand) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this
                // listener. Other actions, such as moves, return false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        //将该ImageView的透明度变为50%
                        view.setAlpha(0.5f);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        //将该ImageView的透明度变为100%
                        view.setAlpha(1f);

                        // Fires on any ACTION_UP, with the booking and brand captured when the row
                        // was bound.
                        listener.onCancelRequested( ticket, brand );
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        //将该ImageView的透明度变为100%
                        view.setAlpha(1f);
                        break;
                    }
                    default:
                        return false;
                }

                return true;
            }
        });
    }

    @Override
    public int getCount() {
        // One row per record; setRecords changes this count.
        return this.records.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0, so the IDs do not tell rows apart.
        return 0;
    }

    /**
     * Holds a row's subviews so that recycled rows skip the lookups. One is created for each
     * inflated row.
     */
    class ViewHolder {
        LinearLayout titleLayout;

        TextView expiredView;
        TextView busTypeView;
        TextView scheduleTitleView;
        TextView scheduleView;
        TextView roundTripTitleView;
        TextView roundTripScheduleView;
        TextView fromToView;
        ImageView deleteButton;
        ImageView store711Image;
        ImageView familyImage;
        ImageView hilifeImage;
        ImageView okImage;
    }
}
