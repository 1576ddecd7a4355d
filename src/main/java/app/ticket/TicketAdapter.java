/*
 * Builds the rows of a booked ticket's detail list for an Android list view, one row per integer
 * code. The constructor chooses which codes appear from the bus brand and from whether the ticket
 * is a round trip, and stores them in rowTypes. getCount reports the size of that list, and
 * getView maps each position's code to a layout and fills it from the BookingOrder. Rows with a
 * button pass taps to the CancelTicketCallback given through setListener. Pickup-way rows call
 * bindStoreLogos to show store logo images, and the last row builds a coloured pickup notice whose
 * wording depends on the language.
 */
package app.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.bus.ticket.BookingInfo;
import app.booking.model.BookingDetails;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.Flags;
import app.util.DateTimeUtils;
import callback.CancelTicketCallback;

/**
 * Rows carry no item objects. A position only selects a code in rowTypes, and all content comes
 * from the single ticket given to the constructor.
 */
public class TicketAdapter extends BaseAdapter{

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the row built by the latest getView call. Each handled case writes it and the method
     * returns it. The constructor starts it as a blank View.
     */
    private View rowView;
    /**
     * Raw list of Integer row codes in display order, which getView casts back to Integer. Codes 0
     * to 2 are the outbound date, route and seats, 3 to 5 the same for the return leg, 6 the total
     * fare, 7 the booker, 8 the pickup way and 9 the notice.
     */
    private ArrayList rowTypes;
    /**
     * Receives row button taps. Only setListener assigns it, so it must be called before a route
     * or booker button is pressed, or the click handler calls a method on null.
     */
    private CancelTicketCallback listener;

    /**
     * The booking that every row reads. getView reads its fields fresh on each call. The
     * constructor reads isRoundTrip only once, so changing that field later changes titles but not
     * which rows exist.
     */
    private BookingOrder ticket;
    private View headerView;
    private BookingInfo provider;
    /**
     * Selects the row set built in the constructor and the branch taken in getView and
     * bindStoreLogos.
     */
    private BusBrand busType;

    @Override
    public int getCount() {
        // The count is fixed when the adapter is built. It is 10 for a round-trip BusTypeKingBus
        // ticket and 7 for a one-way BusTypeKingBus or a BusTypeUBus ticket. It is 0 for any other
        // brand, because the constructor adds nothing in its default branch.
        return rowTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getView dispatches twice: first on busType, then on the code stored at this position.
        // Each handled case inflates a new row, fills it and leaves it in rowView for the return
        // at the end. For example, position 3 of a one-way ticket holds code 6, so it becomes the
        // total-fare row.
        switch (busType) {
            case BusTypeKingBus:
                // rowTypes is a raw list, so the entry is cast to Integer and unboxed for the
                // switch. The constructor only adds int literals, so the cast holds.
                switch ((Integer)rowTypes.get(position)) {
                    case 0:
                    case 3:
                    {
                        // Inflating with a null parent gives a detached row, so the layout_
                        // attributes on the XML root are not applied.
                        rowView = inflater.inflate(R.layout.activity_ticket_base_row_view, null);
                        // Codes 0 and 3 share one layout. Code 3 reads returnDateText and code
                        // 0 reads departureDateText, and the title suffix below follows the same code
                        // test. Changing which leg a code shows means changing both places.
                        String content = ((Integer)rowTypes.get(position) == 3) ?
                                this.ticket.returnDateText : this.ticket.departureDateText;
                        TextView textView = rowView.findViewById(R.id.ticketBaseRowTitleTextView);
                        // Only round-trip tickets get a leg suffix on the title. A one-way
                        // BusTypeKingBus ticket never has code 3, so its date row always gets the
                        // plain title.
                        if (this.ticket.isRoundTrip) {
                            if ((Integer)rowTypes.get(position) == 3) {
                                textView.setText(context.getResources().getString(R.string.ticketRidingTime) + " (回程)");
                            }
                            else {
                                textView.setText(context.getResources().getString(R.string.ticketRidingTime) + " (去程)");
                            }
                        }
                        else {
                            // One-way tickets get the title from the string resource by id, with
                            // no suffix added.
                            textView.setText(R.string.ticketRidingTime);
                        }
                        textView = rowView.findViewById(R.id.ticketBaseRowContentTextView);
                        textView.setText(content);
                        break;
                    }
                    case 1:
                    case 4:
                    {
                        // Codes 1 and 4 use the layout that has a right-hand button. Code 4 shows
                        // returnRoute and code 1 shows outboundRoute.
                        rowView = inflater.inflate(R.layout.activity_ticket_has_right_button_row_view, null);
                        String content = ((Integer)rowTypes.get(position) == 4) ?
                                this.ticket.returnRoute : this.ticket.outboundRoute;
                        TextView textView = rowView.findViewById(R.id.ticketRowTitleTextView);
                        textView.setText(R.string.ticketFromTo);
                        textView = rowView.findViewById(R.id.ticketContentTextView);
                        textView.setText(content);
                        // The location button is wired only on the outbound route row (code 1),
                        // and only when pickupFlag is pickupAtStationOrStore. In every other case
                        // this code sets no image or click listener on the button.
                        if (this.ticket.pickupFlag == Flags.pickupAtStationOrStore && (Integer)rowTypes.get(position) == 1) {
                            CustomButtom button = rowView.findViewById(R.id.ticketContentButton);
                            // The drawable is decoded at full size and then scaled to 40 by 40
                            // pixels with filtering, so the icon size does not depend on the
                            // dimensions of the source image.
                            Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_location);
                            button.setImageBitmap(Bitmap.createScaledBitmap(source, 40, 40, true));
                            View.OnClickListener onClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // listener is read when the tap happens, not when the row is
                                    // built, so a listener set after the rows exist is still used.
                                    listener.onRouteLocationClick();
                                }
                            };
                            button.setOnClickListener(onClickListener);
                        }
                        break;
                    }
                    case 2:
                    case 5:
                    {
                        // Codes 2 and 5 show up to four seat rows, each with a seat type and a
                        // seat number.
                        rowView = inflater.inflate(R.layout.activity_ticket_kbus_main_seat_info_view, null);
                        TextView mainTileTextView = rowView.findViewById(R.id.kBusSeatInfoMainTileTextView);
                        mainTileTextView.setText(R.string.ticketTypeNo);
                        View row1 = null;
                        View row2 = null;
                        View row3 = null;
                        View row4 = null;
                        TextView seatTypeTextView = null;
                        TextView seatNumberTextView = null;
                        // Code 5 takes both lists from the return leg and code 2 takes both from
                        // the outbound leg, so a row never mixes legs.
                        List<String> seatNumbers = ((Integer)rowTypes.get(position) == 5) ?
                                this.ticket.seatNumbersReturn : this.ticket.seatNumbersOutbound;
                        List<String> seatTypes = ((Integer)rowTypes.get(position) == 5) ?
                                this.ticket.seatTypesReturn : this.ticket.seatTypesOutbound;
                        // Seat rows are filled only when both lists are non-empty. If either list
                        // is empty, the four rows keep whatever the layout defines and get no text
                        // from here.
                        if (seatNumbers.size() > 0 && seatTypes.size() > 0) {
                            row1 = rowView.findViewById(R.id.kbusSeatRow1TextView);
                            row2 = rowView.findViewById(R.id.kbusSeatRow2TextView);
                            row3 = rowView.findViewById(R.id.kbusSeatRow3TextView);
                            row4 = rowView.findViewById(R.id.kbusSeatRow4TextView);
                            // The number of seats decides how many of the four fixed rows are
                            // filled and which are hidden with GONE. For example, 2 seats fill
                            // rows 1 and 2 and hide rows 3 and 4. A count above 4 matches no case,
                            // so nothing is filled or hidden. seatTypes is read at the same
                            // indexes, so it needs at least as many entries as seatNumbers, or get
                            // throws IndexOutOfBoundsException.
                            switch (seatNumbers.size()) {
                                case 1:
                                {
                                    row2.setVisibility(View.GONE);
                                    row3.setVisibility(View.GONE);
                                    row4.setVisibility(View.GONE);
                                    // Every row view has the same child ids, so the lookup starts
                                    // from the row to reach that row's own text views.
                                    seatTypeTextView = row1.findViewById(R.id.kbusSeatTypeTextView);
                                    seatNumberTextView = row1.findViewById(R.id.kbusSeatNumberTextView);
                                    // Index 0 of both lists fills row 1. In every row, the same
                                    // index pairs a seat type with its number.
                                    seatTypeTextView.setText(seatTypes.get(0));
                                    seatNumberTextView.setText(seatNumbers.get(0));
                                    break;
                                }
                                case 2:
                                {
                                    row3.setVisibility(View.GONE);
                                    row4.setVisibility(View.GONE);
                                    seatTypeTextView = row1.findViewById(R.id.kbusSeatTypeTextView);
                                    seatNumberTextView = row1.findViewById(R.id.kbusSeatNumberTextView);
                                    seatTypeTextView.setText(seatTypes.get(0));
                                    seatNumberTextView.setText(seatNumbers.get(0));
                                    seatTypeTextView = row2.findViewById(R.id.kbusSeatTypeTextView);
                                    seatNumberTextView = row2.findViewById(R.id.kbusSeatNumberTextView);
                                    seatTypeTextView.setText(seatTypes.get(1));
                                    seatNumberTextView.setText(seatNumbers.get(1));
                                    break;
                                }
                                case 3:
                                {
                                    row4.setVisibility(View.GONE);
                                    seatTypeTextView = row1.findViewById(R.id.kbusSeatTypeTextView);
                                    seatNumberTextView = row1.findViewById(R.id.kbusSeatNumberTextView);
                                    seatTypeTextView.setText(seatTypes.get(0));
                                    seatNumberTextView.setText(seatNumbers.get(0));
                                    seatTypeTextView = row2.findViewById(R.id.kbusSeatTypeTextView);
                                    seatNumberTextView = row2.findViewById(R.id.kbusSeatNumberTextView);
                                    seatTypeTextView.setText(seatTypes.get(1));
                                    seatNumberTextView.setText(seatNumbers.get(1));
                                    seatTypeTextView = row3.findViewById(R.id.kbusSeatTypeTextView);
                                    seatNumberTextView = row3.findViewById(R.id.kbusSeatNumberTextView);
                                    seatTypeTextView.setText(seatTypes.get(2));
                                    seatNumberTextView.setText(seatNumbers.get(2));
                                    break;
                                }
                                case 4:
                                {
                                    // With four seats, every row stays visible and none is hidden.
                                    seatTypeTextView = row1.findViewById(R.id.kbusSeatTypeTextView);
                                    seatNumberTextView = row1.findViewById(R.id.kbusSeatNumberTextView);
                                    seatTypeTextView.setText(seatTypes.get(0));
                                    seatNumberTextView.setText(seatNumbers.get(0));
                                    seatTypeTextView = row2.findViewById(R.id.kbusSeatTypeTextView);
                                    seatNumberTextView = row2.findViewById(R.id.kbusSeatNumberTextView);
                                    seatTypeTextView.setText(seatTypes.get(1));
                                    seatNumberTextView.setText(seatNumbers.get(1));
                                    seatTypeTextView = row3.findViewById(R.id.kbusSeatTypeTextView);
                                    seatNumberTextView = row3.findViewById(R.id.kbusSeatNumberTextView);
                                    seatTypeTextView.setText(seatTypes.get(2));
                                    seatNumberTextView.setText(seatNumbers.get(2));
                                    seatTypeTextView = row4.findViewById(R.id.kbusSeatTypeTextView);
                                    seatNumberTextView = row4.findViewById(R.id.kbusSeatNumberTextView);
                                    seatTypeTextView.setText(seatTypes.get(3));
                                    seatNumberTextView.setText(seatNumbers.get(3));
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 6:
                    {
                        rowView = inflater.inflate(R.layout.activity_ticket_base_row_view, null);
                        // totalFare is shown exactly as stored, with no formatting added here.
                        String content = this.ticket.totalFare;
                        TextView textView = rowView.findViewById(R.id.ticketBaseRowTitleTextView);
                        textView.setText(R.string.ticketTotalFare);
                        textView = rowView.findViewById(R.id.ticketBaseRowContentTextView);
                        textView.setText(content);
                        break;
                    }
                    case 7:
                    {
                        rowView = inflater.inflate(R.layout.activity_ticket_has_right_button_row_view, null);
                        // details must be non-null here, because its userName becomes the row
                        // content.
                        BookingDetails details = this.ticket.details;
                        TextView textView = rowView.findViewById(R.id.ticketRowTitleTextView);
                        textView.setText(R.string.ticketBooker);
                        textView = rowView.findViewById(R.id.ticketContentTextView);
                        textView.setText(details.userName);
                        // Unlike the route row, the booker row always gets the info button and its
                        // click handler.
                        CustomButtom button = rowView.findViewById(R.id.ticketContentButton);
                        Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_info);
                        button.setImageBitmap(Bitmap.createScaledBitmap(source, 40, 40, true));
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onBookerInfoClick();
                            }
                        };
                        button.setOnClickListener(onClickListener);
                        break;
                    }
                    case 8:
                    {
                        rowView = inflater.inflate(R.layout.activity_ticket_pickup_way_row_view, null);
                        TextView textView = rowView.findViewById(R.id.ticketPickupRowTitleTextView);
                        textView.setText(R.string.ticketGetTktWay);
                        textView = rowView.findViewById(R.id.ticketPickupContentTextView);
                        // Only pickupAtStationOnly shows the station-only text. Every other flag
                        // value, including pickupAtStationOrStore, shows the detail text together
                        // with the store logos.
                        if (this.ticket.pickupFlag == Flags.pickupAtStationOnly) {
                            textView.setText(R.string.ticketPickUpAtStation);
                        }
                        else {
                            textView.setText(R.string.ticketPickupWayDetail);
                            // bindStoreLogos fills the four logo slots of this row and, for this
                            // brand, then hides the fourth.
                            bindStoreLogos(rowView);
                        }
                        break;
                    }
                    case 9:
                    {
                        rowView = inflater.inflate(R.layout.activity_ticket_base_row_view, null);

                        TextView textView = rowView.findViewById(R.id.ticketBaseRowTitleTextView);
                        // Code 9 is the last row in both row lists and holds the pickup notice
                        // under the ticketComment title.
                        textView.setText(R.string.ticketComment);
                        textView = rowView.findViewById(R.id.ticketBaseRowContentTextView);
                        // This is the pickup deadline: expirationDate, a space, the weekday text
                        // from DateTimeUtils.formatWeekdayParen, a space, then expirationTime. The
                        // whole string is coloured red.
                        CharSequence text = ticket.expirationDate + " " +
                                DateTimeUtils.formatWeekdayParen(ticket.expirationDate) +
                                " " + ticket.expirationTime;
                        SpannableString spannableText = new SpannableString(text);
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                        // The span runs from 0 to the full length with flags 0, so the whole
                        // deadline is red.
                        spannableText.setSpan(foregroundColorSpan, 0, spannableText.length(), 0);
                        // A new ForegroundColorSpan is created for each piece, so every
                        // SpannableString carries its own span object.
                        SpannableString commentId = new SpannableString(context.getString(R.string.ticketCommentID));
                        foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                        commentId.setSpan(foregroundColorSpan, 0, commentId.length(), 0);
                        SpannableString orderNo = new SpannableString(ticket.orderId);
                        foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                        orderNo.setSpan(foregroundColorSpan, 0, orderNo.length(), 0);
                        // getDisplayLanguage gives the language name as written in the default
                        // locale's own language, for example "中文" for a Chinese locale and
                        // "English" for an English one. The Chinese notice is chosen when that
                        // name contains any of the three substrings. All other locales get the
                        // text built from string resources.
                        String language = Locale.getDefault().getDisplayLanguage();
                        if (language.contains("zh") || language.contains("中文") || language.contains("Tw")) {
                            int pickupFlag = this.ticket.pickupFlag;
                            // pickupFlag picks one of three Chinese notices: one for
                            // pickupAtStationOrStore, one for pickupAtStationOnly and one for any
                            // other value. All three put the red order number first, then the red
                            // deadline, then the red commentId text.
                            if (pickupFlag == Flags.pickupAtStationOrStore) {
                                // TextUtils.concat keeps the spans of each piece, so the red
                                // colouring survives joining with plain strings.
                                text = TextUtils.concat(
                                        "此訂單編號為：", orderNo,
                                        "\n提醒您，須在下列時間前完成取票:\n", spannableText,
                                        "請至車站或超商,依 ", commentId, " 至售票窗口付款取票。");
                            }
                            else if (pickupFlag == Flags.pickupAtStationOnly) {
                                text = TextUtils.concat(
                                        "此訂單編號為：", orderNo,
                                        "\n提醒您，務必在下列時間前完成取票:\n", spannableText,
                                        "請至車站,依 ", commentId, " 至售票窗口付款取票,逾期將取消該訂單。");
                            }
                            else {
                                text = TextUtils.concat(
                                        "此訂單編號為：", orderNo,
                                        "\n提醒您，此票券僅保留一小時，逾期將取消該訂單，\n",
                                        "務必在下列時間前完成取票:\n", spannableText,
                                        "請至車站或超商,依 ", commentId, " 付款取票。");
                            }
                        }
                        else {
                            // Outside Chinese locales the notice is made of resource strings plus
                            // the red order number and the red deadline. commentId is not
                            // included, and pickupFlag is not checked.
                            text = TextUtils.concat(
                                    context.getString(R.string.ticketKBusCommentDetail), " ",
                                    orderNo,"\n" + context.getString(R.string.ticketReminder),
                                    spannableText);
                        }
                        // The content view's text is replaced only once, after all the pieces have
                        // been joined.
                        textView.setText(text);
                        break;
                    }
                }
                break;
            // BusTypeUBus handles codes 0, 1, 2, 6, 7, 8 and 9, which are exactly the codes its
            // constructor branch adds. It has no return-leg rows.
            case BusTypeUBus:
                switch ((Integer)rowTypes.get(position)) {
                    case 0:
                    {
                        rowView = inflater.inflate(R.layout.activity_ticket_base_row_view, null);
                        // The single date row reads departureDateText under the ticketTitle heading.
                        String content = this.ticket.departureDateText;
                        TextView textView = rowView.findViewById(R.id.ticketBaseRowTitleTextView);
                        // This brand titles its date row with ticketTitle instead of the
                        // riding-time heading, and it never adds a leg suffix.
                        textView.setText(R.string.ticketTitle);
                        textView = rowView.findViewById(R.id.ticketBaseRowContentTextView);
                        textView.setText(content);
                        break;
                    }
                    case 1:
                    {
                        // Unlike the BusTypeKingBus route row, this one always gets the location
                        // button and its handler, whatever pickupFlag is.
                        rowView = inflater.inflate(R.layout.activity_ticket_has_right_button_row_view, null);
                        String content = this.ticket.outboundRoute;
                        TextView textView = rowView.findViewById(R.id.ticketRowTitleTextView);
                        textView.setText(R.string.ticketFromTo);
                        textView = rowView.findViewById(R.id.ticketContentTextView);
                        textView.setText(content);
                        CustomButtom button = rowView.findViewById(R.id.ticketContentButton);
                        Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_location);
                        button.setImageBitmap(Bitmap.createScaledBitmap(source, 40, 40, true));
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onRouteLocationClick();
                            }
                        };
                        button.setOnClickListener(onClickListener);
                        break;
                    }
                    case 2:
                    {
                        // Seat rows here also carry a price, taken from seatPricesOutbound.
                        rowView = inflater.inflate(R.layout.activity_ticket_ubus_main_seat_info_view, null);
                        TextView mainTileTextView = rowView.findViewById(R.id.uBusSeatInfoMainTileTextView);
                        mainTileTextView.setText(R.string.ticketTypeNo);
                        View row1 = null;
                        View row2 = null;
                        View row3 = null;
                        View row4 = null;
                        TextView seatTypeTextView = null;
                        TextView seatNumberTextView = null;
                        TextView seatPriceTextView = null;
                        // All three outbound lists must be non-empty before the rows are looked
                        // up. The seat-number count then chooses the case. Types and prices are
                        // read at the same indexes, so each list needs at least that many entries.
                        if (this.ticket.seatNumbersOutbound.size() > 0 && this.ticket.seatTypesOutbound.size() > 0 && this.ticket.seatPricesOutbound.size() > 0) {
                            row1 = rowView.findViewById(R.id.ubusSeatRow1TextView);
                            row2 = rowView.findViewById(R.id.ubusSeatRow2TextView);
                            row3 = rowView.findViewById(R.id.ubusSeatRow3TextView);
                            row4 = rowView.findViewById(R.id.ubusSeatRow4TextView);
                            // As with the other brand, 1 to 4 seats fill that many rows and hide
                            // the rest. For example, 3 seats fill rows 1 to 3 and hide row 4. A
                            // larger count fills and hides nothing.
                            switch (this.ticket.seatNumbersOutbound.size()) {
                                case 1:
                                {
                                    row2.setVisibility(View.GONE);
                                    row3.setVisibility(View.GONE);
                                    row4.setVisibility(View.GONE);
                                	seatTypeTextView = row1.findViewById(R.id.ubusSeatTypeTextView);
                                	seatNumberTextView = row1.findViewById(R.id.ubusSeatNumberTextView);
                                	seatPriceTextView = row1.findViewById(R.id.ubusSeatPriceTextView);
                                	seatTypeTextView.setText(this.ticket.seatTypesOutbound.get(0));
                                	seatNumberTextView.setText(this.ticket.seatNumbersOutbound.get(0));
                                    seatPriceTextView.setText(this.ticket.seatPricesOutbound.get(0));
                                    break;
                                }
                                case 2:
                                {
                                    row3.setVisibility(View.GONE);
                                    row4.setVisibility(View.GONE);
                                    seatTypeTextView = row1.findViewById(R.id.ubusSeatTypeTextView);
                                    seatNumberTextView = row1.findViewById(R.id.ubusSeatNumberTextView);
                                    seatPriceTextView = row1.findViewById(R.id.ubusSeatPriceTextView);
                                    seatTypeTextView.setText(this.ticket.seatTypesOutbound.get(0));
                                    seatNumberTextView.setText(this.ticket.seatNumbersOutbound.get(0));
                                    seatPriceTextView.setText(this.ticket.seatPricesOutbound.get(0));
                                    seatTypeTextView = row2.findViewById(R.id.ubusSeatTypeTextView);
                                    seatNumberTextView = row2.findViewById(R.id.ubusSeatNumberTextView);
                                    seatPriceTextView = row2.findViewById(R.id.ubusSeatPriceTextView);
                                    seatTypeTextView.setText(this.ticket.seatTypesOutbound.get(1));
                                    seatNumberTextView.setText(this.ticket.seatNumbersOutbound.get(1));
                                    seatPriceTextView.setText(this.ticket.seatPricesOutbound.get(1));
                                    break;
                                }
                                case 3:
                                {
                                    row4.setVisibility(View.GONE);
                                    seatTypeTextView = row1.findViewById(R.id.ubusSeatTypeTextView);
                                    seatNumberTextView = row1.findViewById(R.id.ubusSeatNumberTextView);
                                    seatPriceTextView = row1.findViewById(R.id.ubusSeatPriceTextView);
                                    seatTypeTextView.setText(this.ticket.seatTypesOutbound.get(0));
                                    seatNumberTextView.setText(this.ticket.seatNumbersOutbound.get(0));
                                    seatPriceTextView.setText(this.ticket.seatPricesOutbound.get(0));
                                    seatTypeTextView = row2.findViewById(R.id.ubusSeatTypeTextView);
                                    seatNumberTextView = row2.findViewById(R.id.ubusSeatNumberTextView);
                                    seatPriceTextView = row2.findViewById(R.id.ubusSeatPriceTextView);
                                    seatTypeTextView.setText(this.ticket.seatTypesOutbound.get(1));
                                    seatNumberTextView.setText(this.ticket.seatNumbersOutbound.get(1));
                                    seatPriceTextView.setText(this.ticket.seatPricesOutbound.get(1));
                                    seatTypeTextView = row3.findViewById(R.id.ubusSeatTypeTextView);
                                    seatNumberTextView = row3.findViewById(R.id.ubusSeatNumberTextView);
                                    seatPriceTextView = row3.findViewById(R.id.ubusSeatPriceTextView);
                                    seatTypeTextView.setText(this.ticket.seatTypesOutbound.get(2));
                                    seatNumberTextView.setText(this.ticket.seatNumbersOutbound.get(2));
                                    seatPriceTextView.setText(this.ticket.seatPricesOutbound.get(2));
                                    break;
                                }
                                case 4:
                                {
                                    // With four seats, every row stays visible and none is hidden.
                                    seatTypeTextView = row1.findViewById(R.id.ubusSeatTypeTextView);
                                    seatNumberTextView = row1.findViewById(R.id.ubusSeatNumberTextView);
                                    seatPriceTextView = row1.findViewById(R.id.ubusSeatPriceTextView);
                                    seatTypeTextView.setText(this.ticket.seatTypesOutbound.get(0));
                                    seatNumberTextView.setText(this.ticket.seatNumbersOutbound.get(0));
                                    seatPriceTextView.setText(this.ticket.seatPricesOutbound.get(0));
                                    seatTypeTextView = row2.findViewById(R.id.ubusSeatTypeTextView);
                                    seatNumberTextView = row2.findViewById(R.id.ubusSeatNumberTextView);
                                    seatPriceTextView = row2.findViewById(R.id.ubusSeatPriceTextView);
                                    seatTypeTextView.setText(this.ticket.seatTypesOutbound.get(1));
                                    seatNumberTextView.setText(this.ticket.seatNumbersOutbound.get(1));
                                    seatPriceTextView.setText(this.ticket.seatPricesOutbound.get(1));
                                    seatTypeTextView = row3.findViewById(R.id.ubusSeatTypeTextView);
                                    seatNumberTextView = row3.findViewById(R.id.ubusSeatNumberTextView);
                                    seatPriceTextView = row3.findViewById(R.id.ubusSeatPriceTextView);
                                    seatTypeTextView.setText(this.ticket.seatTypesOutbound.get(2));
                                    seatNumberTextView.setText(this.ticket.seatNumbersOutbound.get(2));
                                    seatPriceTextView.setText(this.ticket.seatPricesOutbound.get(2));
                                    seatTypeTextView = row4.findViewById(R.id.ubusSeatTypeTextView);
                                    seatNumberTextView = row4.findViewById(R.id.ubusSeatNumberTextView);
                                    seatPriceTextView = row4.findViewById(R.id.ubusSeatPriceTextView);
                                    seatTypeTextView.setText(this.ticket.seatTypesOutbound.get(3));
                                    seatNumberTextView.setText(this.ticket.seatNumbersOutbound.get(3));
                                    seatPriceTextView.setText(this.ticket.seatPricesOutbound.get(3));
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 6:
                    {
                        rowView = inflater.inflate(R.layout.activity_ticket_base_row_view, null);
                        // Same total-fare row as the other brand, with totalFare shown as stored.
                        String content = this.ticket.totalFare;
                        TextView textView = rowView.findViewById(R.id.ticketBaseRowTitleTextView);
                        textView.setText(R.string.ticketTotalFare);
                        textView = rowView.findViewById(R.id.ticketBaseRowContentTextView);
                        textView.setText(content);
                        break;
                    }
                    case 7:
                    {
                        // Same booker row as the other brand. details must be non-null, and the
                        // info button is always wired.
                        rowView = inflater.inflate(R.layout.activity_ticket_has_right_button_row_view, null);
                        BookingDetails details = this.ticket.details;
                        TextView textView = rowView.findViewById(R.id.ticketRowTitleTextView);
                        textView.setText(R.string.ticketBooker);
                        textView = rowView.findViewById(R.id.ticketContentTextView);
                        textView.setText(details.userName);
                        CustomButtom button = rowView.findViewById(R.id.ticketContentButton);
                        Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_info);
                        button.setImageBitmap(Bitmap.createScaledBitmap(source, 40, 40, true));
                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onBookerInfoClick();
                            }
                        };
                        button.setOnClickListener(onClickListener);
                        break;
                    }
                    case 8:
                    {
                        rowView = inflater.inflate(R.layout.activity_ticket_pickup_way_row_view, null);
                        TextView textView = rowView.findViewById(R.id.ticketPickupRowTitleTextView);
                        textView.setText(R.string.ticketGetTktWay);
                        textView = rowView.findViewById(R.id.ticketPickupContentTextView);
                        // This brand has no station-only branch. The pickup-way row always shows
                        // the detail text and all four store logos, because bindStoreLogos hides
                        // the fourth only for BusTypeKingBus.
                        textView.setText(R.string.ticketPickupWayDetail);
                        bindStoreLogos(rowView);
                        break;
                    }
                    case 9:
                    {

                        rowView = inflater.inflate(R.layout.activity_ticket_base_row_view, null);
                        final TextView textView = rowView.findViewById(R.id.ticketBaseRowTitleTextView);
                        textView.setText(R.string.ticketComment);
                        final TextView contentTextView = rowView.findViewById(R.id.ticketBaseRowContentTextView);
                        // paymentDeadline is shown as the deadline, entirely in red.
                        SpannableString schedule = new SpannableString(ticket.paymentDeadline);
                        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                        // The span covers the full length of each text with flags 0, as in the
                        // other brand's notice.
                        schedule.setSpan(foregroundColorSpan, 0, schedule.length(), 0);
                        SpannableString commentId = new SpannableString(context.getString(R.string.ticketCommentID));
                        foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                        commentId.setSpan(foregroundColorSpan, 0, commentId.length(), 0);
                        // commentNo is a resource label shown in red just before the ticket
                        // number.
                        SpannableString commentNo = new SpannableString(context.getString(R.string.ticketCommentNo));
                        foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                        commentNo.setSpan(foregroundColorSpan, 0, commentNo.length(), 0);
                        CharSequence text;

                        String language = Locale.getDefault().getDisplayLanguage();
                        // This is the same locale test as in the BusTypeKingBus notice.
                        if (language.contains("zh") || language.contains("中文") || language.contains("Tw")) {

                            // The Chinese notice puts the red deadline first, then the red
                            // commentId and commentNo labels, then details.ticketNumber in plain
                            // text. In both branches ticket.details must be non-null.
                            text = TextUtils.concat("提醒您，須在下列時間前完成取票:\n", schedule,
                                    "請至車站或四大超商,依 ", commentId, " 與 ", commentNo, " : ", ticket.details.ticketNumber,
                                    "\n", " 至售票窗口付款取票。(超商取票須自行負擔每張票10元手續費。)");
                        }
                        else {
                            // The non-Chinese notice joins the reminder resource, the red
                            // deadline, fixed English sentences around commentId, and commentNo
                            // followed by the ticket number.
                            text = TextUtils.concat(context.getString(R.string.ticketReminder),schedule,
                                    " \nPlease bring ", commentId, " to stations or convenient stores to pick up the ticket.",
                                    commentNo, " : ", ticket.details.ticketNumber, "\n");
                        }
                        contentTextView.setText(text);

                        break;
                    }
                    default:
                        break;
                }
                break;
            // Other brands get no rows from the constructor, so getCount is 0 and the list asks
            // for no views for them.
            default:
                break;
        }
        // Returns the view that the matching case just inflated into the field.
        return rowView;
    }

    /**
     * Stores the inputs and builds the row-code list once. The brand and isRoundTrip are read here
     * and never again for choosing rows, so a change to either needs a new adapter.
     */
    public TicketAdapter(Context context, BookingOrder orderedTicket, View headerView, BookingInfo provider, BusBrand busType) {
        this.context = context;
        this.ticket = orderedTicket;
        this.headerView = headerView;
        this.provider = provider;
        this.busType = busType;
        // The inflater comes from the same context, so the rows use that context's theme and
        // resources.
        inflater = LayoutInflater.from(context);
        // A blank placeholder view that the first inflated row replaces.
        rowView = new View(this.context);
        rowTypes = new ArrayList();
        switch (busType) {
            case BusTypeKingBus:
                // A round-trip BusTypeKingBus ticket gets all ten codes from 0 to 9, with the
                // return-leg codes 3, 4 and 5 after the outbound ones. The break stops the
                // fall-through into the BusTypeUBus list.
                if (this.ticket.isRoundTrip) {
                    rowTypes.add(0);
                    rowTypes.add(1);
                    rowTypes.add(2);
                    rowTypes.add(3);
                    rowTypes.add(4);
                    rowTypes.add(5);
                    rowTypes.add(6);
                    rowTypes.add(7);
                    rowTypes.add(8);
                    rowTypes.add(9);
                    break;
                }
                // a one-way King Bus ticket shows the same rows as a U-Bus ticket
            case BusTypeUBus:
                // Seven codes: date, outbound route, outbound seats, fare, booker, pickup way and
                // notice. BusTypeUBus reaches this directly, and a one-way BusTypeKingBus ticket
                // reaches it through the fall-through.
                rowTypes.add(0);
                rowTypes.add(1);
                rowTypes.add(2);
                rowTypes.add(6);
                rowTypes.add(7);
                rowTypes.add(8);
                rowTypes.add(9);
                break;
            default:
                break;
        }
    }

    /**
     * Shows four store logo images in the image views of a pickup-way row. The view passed in must
     * contain all four image ids, since findViewById returns null for a missing id and the first
     * call on it would then throw.
     */
    private void bindStoreLogos(View view) {

        final ImageView store711 = view.findViewById(R.id.pickupStoreImage1);
        final ImageView storeFamily = view.findViewById(R.id.pickupStoreImage2);
        final ImageView storeHilife = view.findViewById(R.id.pickupStoreImage3);
        final ImageView storeOk = view.findViewById(R.id.pickupStoreImage4);

        // Each logo is decoded at full resource size on every call. Unlike the button icons, none
        // is scaled here.
        Bitmap sourceSeven = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_store_7_11);
        Bitmap family = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_store_family);
        Bitmap hilife = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_store_hilife);
        Bitmap ok = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_store_ok);

        // All four slots are first made visible, so the brand check below is the only thing that
        // hides one.
        store711.setVisibility(View.VISIBLE);
        store711.setImageBitmap(sourceSeven);

        storeFamily.setVisibility(View.VISIBLE);
        storeFamily.setImageBitmap(family);

        storeHilife.setVisibility(View.VISIBLE);
        storeHilife.setImageBitmap(hilife);

        storeOk.setVisibility(View.VISIBLE);
        storeOk.setImageBitmap(ok);
        // For BusTypeKingBus the fourth slot is filled and then hidden, which leaves three logos.
        if (busType == BusBrand.BusTypeKingBus) {
            storeOk.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the callback for every route and booker button, including rows already built,
     * because their click handlers read the field when tapped.
     */
    public void setListener(CancelTicketCallback listener) {
        this.listener = listener;
    }
}
