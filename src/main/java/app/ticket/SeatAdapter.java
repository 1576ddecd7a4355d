/*
 * Builds a bus seat map as rows of an Android list. Each row inflates a layout of three or four
 * buttons, and each button's seat number is worked out from the row position; the formula depends
 * on the bus brand and, for KingBus, on the order's seat layout. A row is painted in three passes:
 * every seat as available, then seats in the shown leg's booked list as disabled, then seats held
 * in selectedMap as highlighted. Clicks select or release seats up to a quota taken from the
 * order's ticket count. They write seat labels back into the order and notify the listener.
 */
package app.ticket;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusType;

import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import listener.SeatSelectListener;

/**
 * Selection state lives in the adapter, not in the row views. getView builds a new row on each
 * call, so a pick survives a row being rebuilt only because selectedMap and selectedCount keep it.
 */
public class SeatAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and to read the summary string resource.
     */
    private Context context;

    private LayoutInflater inflater;

    /**
     * The most recently inflated row. getView fills it and returns it, and onClick also reassigns
     * it, so between calls it is not tied to any one position.
     */
    private View currentRow;

    /**
     * The order is read here for booked seat lists, trip type, ticket count and bus layout. It is
     * also written here, as departSeats or returnSeatsSelected in submitSelection, and then handed
     * to the listener.
     */
    private BookingOrder bus;

    /**
     * The bus brand. It picks the row count and numbering in getCount and getView, the quota field
     * in the constructor and the label format in toSeatLabels.
     */
    private BusBrand busType;

    /**
     * Written only for one-way orders; round-trip orders leave it untouched in this adapter.
     */
    private TextView summaryView;

    /**
     * The number of seats that may be picked. Once selectedCount equals it, a click on a free seat
     * is ignored.
     */
    private int capacity;

    /**
     * Shown and enabled when a one-way selection reaches capacity, then hidden and disabled again
     * when a seat is released.
     */
    private CustomButtom confirmButton;

    /**
     * After the constructor, only selectSeat and deselectSeat change this count, each by one and
     * together with selectedMap.
     */
    private int selectedCount;

    /**
     * A scratch copy of selectedMap's keys, rebuilt by keysList each time a row is painted. Its
     * order follows HashMap iteration and carries no meaning.
     */
    private List selectedSeats;

    /**
     * Each selected seat is keyed and valued by the same Integer tag of its button, so a seat
     * appears at most once. getView reads the keys and toSeatLabels reads the values.
     */
    private HashMap selectedMap;

    /**
     * Receives the order after each submission; setListener must set it before the first one.
     */
    private SeatSelectListener listener;

    /**
     * When true, booked seats come from returnSeatMap instead of seatMap, and the selection is
     * written to returnSeatsSelected instead of departSeats.
     */
    private boolean isReturn;

    /**
     * bookingOrder.ticketCount is read right here, so it must be non-null at construction. The
     * seat maps are read only later, in getView.
     */
    public SeatAdapter(Context c, BookingOrder bookingOrder, TextView seatSumary, CustomButtom buttom, BusBrand type, boolean forReturn) {
        context = c;
        busType = type;
        bus = bookingOrder;
        inflater = LayoutInflater.from(context);
        // Gives currentRow a non-null value before the first getView call.
        currentRow = new View(context);
        summaryView = seatSumary;
        confirmButton = buttom;
        // For example, a KingBus order with kBusTotal 2 allows two picks. Any brand other than
        // KingBus reads uBusTotal.
        capacity = busType == BusBrand.BusTypeKingBus ? bus.ticketCount.kBusTotal : bus.ticketCount.uBusTotal;
        selectedSeats = new ArrayList();
        selectedMap = new HashMap();
        selectedCount = 0;
        isReturn = forReturn;
    }

    /**
     * The row counts match the numbering in getView. UBus rows 0–9 cover seats 1–28. KingBus
     * three-row rows 0–8 cover seats 3–30 without 25. The other KingBus layout's rows 0–9 cover
     * seats 1–40.
     */
    @Override
    public int getCount() {
        // A brand outside the two cases leaves the count at 0, so the list shows no rows.
        int count = 0;

        switch (busType) {
            case BusTypeUBus:
                count = 10;
                break;
            case BusTypeKingBus:
                // Nine rows here; getView builds the ninth one, position 8, with four seats
                // instead of three.
                if (bus.busType == BusType.kBusTypeThreeRow)
                    count = 9;
                else
                    count = 10;
                break;
        }
        return count;
    }

    /**
     * The recycled view argument is ignored, and both brand branches inflate a new row on each
     * call. So every row is painted from scratch in a fixed order: defaults, then booked seats,
     * then selected seats. A later pass overrides an earlier one on the same button, and
     * reordering the passes would let the defaults erase booked or selected marks.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        switch (busType) {
            case BusTypeUBus:
                // All UBus rows use the three-button layout whose buttons are named left-left,
                // left-right and right.
                currentRow = inflater.inflate(R.layout.activity_seatlist_three_row_seats_row, null);
                //set default value
                GradientDrawable availableDraw = createAvailableDrawable();
                // One available drawable is shared by every button in the row. Each selected
                // button instead gets a new drawable from createSelectedDrawable.
                final GradientDrawable bookedDraw = createReservedDrawable();

                // Positions fall into four groups, each with its own numbering formula. A position
                // past 9 hits the default case and returns the new row with no tags or numbers
                // set.
                switch (position) {
                    case 0:
                    case 1:
                    case 2:
                        // Listeners are attached on each inflation because the buttons are new
                        // each time. The listener reads the button's tag only when clicked, by
                        // which time the tag set below is in place.
                        final Button lBtn1 = currentRow.findViewById(R.id.threeRowSeatsLeftLeftButton);
                        attachClickListener(lBtn1);
                        final Button lBtn2 = currentRow.findViewById(R.id.threeRowSeatsLeftRightButton);
                        attachClickListener(lBtn2);
                        final Button rBtn = currentRow.findViewById(R.id.threeRowSeatsRightButton);
                        attachClickListener(rBtn);
                        //set parameters
                        int r = 2 * (position + 1) - 1;
                        // In rows 0–2, r is an odd right-hand seat, r1 doubles it and r2 adds two
                        // to that. Position 1 gives r = 3, r1 = 6, r2 = 8. Positions 0 and 2 give
                        // 1, 2, 4 and 5, 10, 12.
                        int r1 = r * 2;
                        int r2 = r1 + 2;
                        // The tag is the Integer seat number that findViewWithTag, the selection
                        // loop, selectedMap and onClick all match on; the text shows the same
                        // number.
                        lBtn1.setTag(r2);
                        lBtn1.setText(String.valueOf(r2));
                        lBtn1.setTextColor(Color.BLACK);
                        lBtn1.setBackground(availableDraw);

                        lBtn2.setTag(r1);
                        lBtn2.setText(String.valueOf(r1));
                        lBtn2.setTextColor(Color.BLACK);
                        lBtn2.setBackground(availableDraw);

                        rBtn.setTag(r);
                        rBtn.setText(String.valueOf(r));
                        rBtn.setTextColor(Color.BLACK);
                        rBtn.setBackground(availableDraw);

                        // Booked seats come from the leg this adapter shows. Each entry is cast to
                        // String from a raw List.
                        List list = isReturn ? bus.returnSeatMap.bookedSeats : bus.seatMap.bookedSeats;
                        //set booked seats
                        for (int i = 0; i < list.size(); i++) {
                            String bookedLabel = (String) list.get(i);
                            // Integer.valueOf parses the label, so a padded label such as "08"
                            // matches seat 8. A label that is not a decimal integer throws
                            // NumberFormatException, which ends getView.
                            int bookedSeat = Integer.valueOf(bookedLabel);
                            if (bookedSeat == r2) {
                                // findViewWithTag compares tags with equals, so the autoboxed int
                                // finds the button in this row that carries the same Integer
                                // value.
                                Button bookedButton = (Button) currentRow.findViewWithTag(r2);
                                bookedButton = markBooked(bookedButton, bookedDraw);
                                // The booked button shows the label as received, for example "08"
                                // rather than the "8" set above.
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == r1) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(r1);
                                bookedButton = markBooked(bookedButton, bookedDraw);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == r) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(r);
                                bookedButton = markBooked(bookedButton, bookedDraw);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                        }
                        // Selection is read from selectedMap rather than from the views, because
                        // the buttons in this row were just created in their default state.
                        selectedSeats = keysList(selectedMap);
                        //set selected seats
                        for (int i = 0; i < selectedSeats.size(); i++) {
                            int selectedSeat = (Integer) selectedSeats.get(i);
                            // A selected seat is repainted with white text. That white text is
                            // also the state onClick tests to decide that the next click releases
                            // the seat.
                            if (((Integer) lBtn1.getTag()).intValue() == selectedSeat) {
                                lBtn1.setBackground(createSelectedDrawable());
                                lBtn1.setTextColor(Color.WHITE);
                            }
                            if (((Integer) lBtn2.getTag()).intValue() == selectedSeat) {
                                lBtn2.setBackground(createSelectedDrawable());
                                lBtn2.setTextColor(Color.WHITE);
                            }
                            if (((Integer) rBtn.getTag()).intValue() == selectedSeat) {
                                rBtn.setBackground(createSelectedDrawable());
                                rBtn.setTextColor(Color.WHITE);
                            }
                        }
                        break;

                    case 3:
                    case 4:
                    case 5:
                        final Button lBtnA = currentRow.findViewById(R.id.threeRowSeatsLeftLeftButton);
                        attachClickListener(lBtnA);
                        final Button lBtnB = currentRow.findViewById(R.id.threeRowSeatsLeftRightButton);
                        attachClickListener(lBtnB);
                        final Button rBtnA = currentRow.findViewById(R.id.threeRowSeatsRightButton);
                        attachClickListener(rBtnA);
                        //set params
                        int r3 = position * 2 + 1;
                        // In rows 3–5, r3 is the next odd right-hand seat and the left pair sits
                        // above r3 + 5. Position 3 gives r3 = 7, r4 = 14, r5 = 13. Position 5
                        // gives 11, 18, 17. Together with rows 0–2 this covers seats 1–18.
                        int r4 = r3 + 7;
                        int r5 = r4 - 1;

                        lBtnA.setTag(r4);
                        lBtnA.setText(String.valueOf(r4));
                        lBtnA.setTextColor(Color.BLACK);
                        lBtnA.setBackground(availableDraw);

                        lBtnB.setTag(r5);
                        lBtnB.setText(String.valueOf(r5));
                        lBtnB.setTextColor(Color.BLACK);
                        lBtnB.setBackground(availableDraw);

                        rBtnA.setTag(r3);
                        rBtnA.setText(String.valueOf(r3));
                        rBtnA.setTextColor(Color.BLACK);
                        rBtnA.setBackground(availableDraw);

                        List midList = isReturn ? bus.returnSeatMap.bookedSeats : bus.seatMap.bookedSeats;

                        //set booked seats
                        for (int i = 0; i < midList.size(); i++) {
                            String bookedLabel = (String) midList.get(i);
                            int bookedSeat = Integer.valueOf(bookedLabel);
                            if (bookedSeat == r4) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(r4);
                                bookedButton = markBooked(bookedButton, bookedDraw);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == r5) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(r5);
                                bookedButton = markBooked(bookedButton, bookedDraw);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == r3) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(r3);
                                bookedButton = markBooked(bookedButton, bookedDraw);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                        }
                        selectedSeats = keysList(selectedMap);
                        //set selected seats
                        for (int i = 0; i < selectedSeats.size(); i++) {
                            int selectedSeat = (Integer) selectedSeats.get(i);
                            if (((Integer) lBtnA.getTag()).intValue() == selectedSeat) {
                                lBtnA.setBackground(createSelectedDrawable());
                                lBtnA.setTextColor(Color.WHITE);
                            }
                            if (((Integer) lBtnB.getTag()).intValue() == selectedSeat) {
                                lBtnB.setBackground(createSelectedDrawable());
                                lBtnB.setTextColor(Color.WHITE);
                            }
                            if (((Integer) rBtnA.getTag()).intValue() == selectedSeat) {
                                rBtnA.setBackground(createSelectedDrawable());
                                rBtnA.setTextColor(Color.WHITE);
                            }
                        }
                        break;

                    case 6:
                    case 7:
                    case 8:
                        final Button lBtnB1 = currentRow.findViewById(R.id.threeRowSeatsLeftLeftButton);
                        attachClickListener(lBtnB1);
                        final Button lBtnB2 = currentRow.findViewById(R.id.threeRowSeatsLeftRightButton);
                        attachClickListener(lBtnB2);
                        final Button rBtnB = currentRow.findViewById(R.id.threeRowSeatsRightButton);
                        attachClickListener(rBtnB);
                        //set params
                        int r6 = position * 3;
                        // Rows 6–8 number three consecutive seats starting from the right button.
                        // Position 6 gives r9 = 19, r8 = 20, r7 = 21, and position 8 gives 25, 26,
                        // 27.
                        int r7 = r6 + 3;
                        int r8 = r7 - 1;
                        int r9 = r7 - 2;

                        lBtnB1.setTag(r7);
                        lBtnB1.setText(String.valueOf(r7));
                        lBtnB1.setTextColor(Color.BLACK);
                        lBtnB1.setBackground(availableDraw);

                        lBtnB2.setTag(r8);
                        lBtnB2.setText(String.valueOf(r8));
                        lBtnB2.setTextColor(Color.BLACK);
                        lBtnB2.setBackground(availableDraw);

                        rBtnB.setTag(r9);
                        rBtnB.setText(String.valueOf(r9));
                        rBtnB.setTextColor(Color.BLACK);
                        rBtnB.setBackground(availableDraw);

                        List rearList = isReturn ? bus.returnSeatMap.bookedSeats : bus.seatMap.bookedSeats;

                        //set booked seats
                        for (int i = 0; i < rearList.size(); i++) {
                            String bookedLabel = (String) rearList.get(i);
                            int bookedSeat = Integer.valueOf(bookedLabel);
                            if (bookedSeat == r7) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(r7);
                                bookedButton = markBooked(bookedButton, bookedDraw);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == r8) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(r8);
                                bookedButton = markBooked(bookedButton, bookedDraw);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == r9) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(r9);
                                bookedButton = markBooked(bookedButton, bookedDraw);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                        }

                        selectedSeats = keysList(selectedMap);
                        //set selected seats
                        for (int i = 0; i < selectedSeats.size(); i++) {
                            int selectedSeat = (Integer) selectedSeats.get(i);
                            if (((Integer) lBtnB1.getTag()).intValue() == selectedSeat) {
                                lBtnB1.setBackground(createSelectedDrawable());
                                lBtnB1.setTextColor(Color.WHITE);
                            }
                            if (((Integer) lBtnB2.getTag()).intValue() == selectedSeat) {
                                lBtnB2.setBackground(createSelectedDrawable());
                                lBtnB2.setTextColor(Color.WHITE);
                            }
                            if (((Integer) rBtnB.getTag()).intValue() == selectedSeat) {
                                rBtnB.setBackground(createSelectedDrawable());
                                rBtnB.setTextColor(Color.WHITE);
                            }
                        }
                        break;
                    case 9:
                        // Row 9 shows only its right seat. The two left buttons are hidden and get
                        // no tag, so both loops below leave them out; getTag on them would return
                        // null.
                        final Button lBtnC1 = currentRow.findViewById(R.id.threeRowSeatsLeftLeftButton);
                        attachClickListener(lBtnC1);
                        final Button lBtnC2 = currentRow.findViewById(R.id.threeRowSeatsLeftRightButton);
                        attachClickListener(lBtnC2);
                        final Button rBtnC = currentRow.findViewById(R.id.threeRowSeatsRightButton);
                        attachClickListener(rBtnC);

                        //set default value
                        lBtnC1.setVisibility(View.INVISIBLE);
                        lBtnC2.setVisibility(View.INVISIBLE);

                        //set params
                        int r10 = position * 3 + 1;
                        // Here r10 = 9 × 3 + 1 = 28, the highest UBus seat.
                        rBtnC.setTag(r10);
                        rBtnC.setText(String.valueOf(r10));
                        rBtnC.setTextColor(Color.BLACK);
                        rBtnC.setBackground(availableDraw);

                        List lastList = isReturn ? bus.returnSeatMap.bookedSeats : bus.seatMap.bookedSeats;

                        //set booked seats
                        for (int i = 0; i < lastList.size(); i++) {
                            String bookedLabel = (String) lastList.get(i);
                            int bookedSeat = Integer.valueOf(bookedLabel);
                            if (bookedSeat == r10) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(r10);
                                bookedButton = markBooked(bookedButton, bookedDraw);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                        }

                        selectedSeats = keysList(selectedMap);
                        //set selected seats
                        for (int i = 0; i < selectedSeats.size(); i++) {
                            int selectedSeat = (Integer) selectedSeats.get(i);
                            if (((Integer) rBtnC.getTag()).intValue() == selectedSeat) {
                                rBtnC.setBackground(createSelectedDrawable());
                                rBtnC.setTextColor(Color.WHITE);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;

            // KingBus rows choose their layout from the order's busType.
            case BusTypeKingBus:
                GradientDrawable drawAvailable = createAvailableDrawable();
                GradientDrawable drawBooked = createReservedDrawable();
                // The booked list is picked once for the whole row and shared by every layout
                // branch below.
                List seats = isReturn ? bus.returnSeatMap.bookedSeats : bus.seatMap.bookedSeats;

                if (bus.busType == BusType.kBusTypeThreeRow) {
                    // This layout is inflated for every position in the three-row case, including
                    // position 8, which replaces it further down.
                    currentRow = inflater.inflate(R.layout.activity_seatlist_kbus_three_row_seat_row, null);
                    final Button lBtnA1 = currentRow.findViewById(R.id.kBusThreeRowLeftLeftButton);
                    attachClickListener(lBtnA1);
                    final Button lBtnA2 = currentRow.findViewById(R.id.kBusThreeRowLeftRightButton);
                    attachClickListener(lBtnA2);
                    final Button rBtnA = currentRow.findViewById(R.id.kBusThreeRowRightRightButton);
                    attachClickListener(rBtnA);

                    // Rows 0–6 hold three consecutive seats starting at 3 × (position + 1).
                    // Position 0 gives 3, 4, 5 and position 6 gives 21, 22, 23. No row of this
                    // layout produces seat 1 or 2.
                    if (position > -1 && position < 7) {
                        int n = 3 * (position + 1);
                        int n1 = n + 1;
                        int n2 = n1 + 1;

                        lBtnA1.setTag(n);
                        lBtnA1.setText(String.valueOf(n));
                        lBtnA1.setTextColor(Color.BLACK);
                        lBtnA1.setBackground(drawAvailable);

                        lBtnA2.setTag(n1);
                        lBtnA2.setText(String.valueOf(n1));
                        lBtnA2.setTextColor(Color.BLACK);
                        lBtnA2.setBackground(drawAvailable);

                        rBtnA.setTag(n2);
                        rBtnA.setText(String.valueOf(n2));
                        rBtnA.setTextColor(Color.BLACK);
                        rBtnA.setBackground(drawAvailable);

                        // This is the same booked pass as in the UBus rows: a padded label such as
                        // "03" still matches seat 3 after parsing.
                        for (int i = 0; i < seats.size(); i++) {
                            String bookedLabel = (String) seats.get(i);
                            int bookedSeat = Integer.valueOf(bookedLabel);
                            if (bookedSeat == n) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(n);
                                bookedButton = markBooked(bookedButton, drawBooked);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == n1) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(n1);
                                bookedButton = markBooked(bookedButton, drawBooked);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == n2) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(n2);
                                bookedButton = markBooked(bookedButton, drawBooked);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                        }
                        selectedSeats = keysList(selectedMap);
                        //set selected seats
                        for (int i = 0; i < selectedSeats.size(); i++) {
                            int selectedSeat = (Integer) selectedSeats.get(i);
                            if (((Integer) lBtnA1.getTag()).intValue() == selectedSeat) {
                                lBtnA1.setBackground(createSelectedDrawable());
                                lBtnA1.setTextColor(Color.WHITE);
                            }
                            if (((Integer) lBtnA2.getTag()).intValue() == selectedSeat) {
                                lBtnA2.setBackground(createSelectedDrawable());
                                lBtnA2.setTextColor(Color.WHITE);
                            }
                            if (((Integer) rBtnA.getTag()).intValue() == selectedSeat) {
                                rBtnA.setBackground(createSelectedDrawable());
                                rBtnA.setTextColor(Color.WHITE);
                            }
                        }
                    } else if (position == 7) {
                        //set params
                        int first = 3 * (position + 1);
                        // Position 7 gives first = 24 and third = 26. The middle button is hidden,
                        // so seat 25 appears in no row of this layout.
                        int third = first + 2;

                        lBtnA1.setTag(first);
                        lBtnA1.setText(String.valueOf(first));
                        lBtnA1.setTextColor(Color.BLACK);
                        lBtnA1.setBackground(drawAvailable);

                        lBtnA2.setVisibility(View.INVISIBLE);

                        rBtnA.setTag(third);
                        rBtnA.setText(String.valueOf(third));
                        rBtnA.setTextColor(Color.BLACK);
                        rBtnA.setBackground(drawAvailable);

                        for (int i = 0; i < seats.size(); i++) {
                            String bookedLabel = (String) seats.get(i);
                            int bookedSeat = Integer.valueOf(bookedLabel);
                            if (bookedSeat == first) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(first);
                                bookedButton = markBooked(bookedButton, drawBooked);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == third) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(third);
                                bookedButton = markBooked(bookedButton, drawBooked);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                        }

                        selectedSeats = keysList(selectedMap);
                        //set selected seats
                        for (int i = 0; i < selectedSeats.size(); i++) {
                            int selectedSeat = (Integer) selectedSeats.get(i);
                            // Only the two tagged buttons are tested. The hidden middle button has
                            // no tag, and casting its null tag would throw.
                            if (((Integer) lBtnA1.getTag()).intValue() == selectedSeat) {
                                lBtnA1.setBackground(createSelectedDrawable());
                                lBtnA1.setTextColor(Color.WHITE);
                            }

                            if (((Integer) rBtnA.getTag()).intValue() == selectedSeat) {
                                rBtnA.setBackground(createSelectedDrawable());
                                rBtnA.setTextColor(Color.WHITE);
                            }
                        }
                    } else if (position == 8) {
                        // the last row of this layout has four seats
                        currentRow = inflater.inflate(R.layout.activity_seatlist_four_row_seats_row, null);
                        // The three-button row inflated above is discarded, together with the
                        // listeners attached to its buttons. Only this four-button row is filled
                        // and returned.
                        final Button lBtnD1 = currentRow.findViewById(R.id.fourRowLeftLeftButton);
                        attachClickListener(lBtnD1);
                        final Button lBtnD2 = currentRow.findViewById(R.id.fourRowLeftRightButton);
                        attachClickListener(lBtnD2);
                        final Button rBtnD1 = currentRow.findViewById(R.id.fourRowRightLeftButton);
                        attachClickListener(rBtnD1);
                        final Button rBtnD2 = currentRow.findViewById(R.id.fourRowRightRightButton);
                        attachClickListener(rBtnD2);
                        //set params
                        int nl = 3 * (position + 1);
                        // Position 8 gives nl = 27, so this row holds 27, 28, 29 and 30 from
                        // left-left to right-right.
                        int nl1 = nl + 1;
                        int nl2 = nl + 2;
                        int nl3 = nl + 3;

                        lBtnD1.setTag(nl);
                        lBtnD1.setText(String.valueOf(nl));
                        lBtnD1.setTextColor(Color.BLACK);
                        lBtnD1.setBackground(drawAvailable);

                        lBtnD2.setTag(nl1);
                        lBtnD2.setText(String.valueOf(nl1));
                        lBtnD2.setTextColor(Color.BLACK);
                        lBtnD2.setBackground(drawAvailable);

                        rBtnD1.setTag(nl2);
                        rBtnD1.setText(String.valueOf(nl2));
                        rBtnD1.setTextColor(Color.BLACK);
                        rBtnD1.setBackground(drawAvailable);

                        rBtnD2.setTag(nl3);
                        rBtnD2.setText(String.valueOf(nl3));
                        rBtnD2.setTextColor(Color.BLACK);
                        rBtnD2.setBackground(drawAvailable);

                        for (int i = 0; i < seats.size(); i++) {
                            String bookedLabel = (String) seats.get(i);
                            int bookedSeat = Integer.valueOf(bookedLabel);
                            if (bookedSeat == nl) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(nl);
                                bookedButton = markBooked(bookedButton, drawBooked);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == nl1) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(nl1);
                                bookedButton = markBooked(bookedButton, drawBooked);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == nl2) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(nl2);
                                bookedButton = markBooked(bookedButton, drawBooked);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                            if (bookedSeat == nl3) {
                                Button bookedButton = (Button) currentRow.findViewWithTag(nl3);
                                bookedButton = markBooked(bookedButton, drawBooked);
                                bookedButton.setText(String.valueOf(bookedLabel));
                            }
                        }

                        selectedSeats = keysList(selectedMap);
                        //set selected seats
                        for (int i = 0; i < selectedSeats.size(); i++) {
                            int selectedSeat = (Integer) selectedSeats.get(i);
                            if (((Integer) lBtnD1.getTag()).intValue() == selectedSeat) {
                                lBtnD1.setBackground(createSelectedDrawable());
                                lBtnD1.setTextColor(Color.WHITE);
                            }
                            if (((Integer) lBtnD2.getTag()).intValue() == selectedSeat) {
                                lBtnD2.setBackground(createSelectedDrawable());
                                lBtnD2.setTextColor(Color.WHITE);
                            }
                            if (((Integer) rBtnD1.getTag()).intValue() == selectedSeat) {
                                rBtnD1.setBackground(createSelectedDrawable());
                                rBtnD1.setTextColor(Color.WHITE);
                            }
                            if (((Integer) rBtnD2.getTag()).intValue() == selectedSeat) {
                                rBtnD2.setBackground(createSelectedDrawable());
                                rBtnD2.setTextColor(Color.WHITE);
                            }
                        }
                    }
                } else {
                    // Every other KingBus layout uses ten four-button rows, four seats per row.
                    currentRow = inflater.inflate(R.layout.activity_seatlist_four_row_seats_row, null);
                    final Button lBtn1 = currentRow.findViewById(R.id.fourRowLeftLeftButton);
                    attachClickListener(lBtn1);
                    final Button lBtn2 = currentRow.findViewById(R.id.fourRowLeftRightButton);
                    attachClickListener(lBtn2);
                    final Button rBtn1 = currentRow.findViewById(R.id.fourRowRightLeftButton);
                    attachClickListener(rBtn1);
                    final Button rBtn2 = currentRow.findViewById(R.id.fourRowRightRightButton);
                    attachClickListener(rBtn2);
                    //set params
                    int fourth = 4 * (position + 1);
                    // Position 0 gives fourth = 4 and first, second, third = 1, 2, 3. Position 9
                    // gives first = 37 through fourth = 40.
                    int first = fourth - 3;
                    int second = fourth - 2;
                    int third = fourth - 1;

                    lBtn1.setTag(first);
                    lBtn1.setText(String.valueOf(first));
                    lBtn1.setTextColor(Color.BLACK);
                    lBtn1.setBackground(drawAvailable);

                    lBtn2.setTag(second);
                    lBtn2.setText(String.valueOf(second));
                    lBtn2.setTextColor(Color.BLACK);
                    lBtn2.setBackground(drawAvailable);

                    // The right pair is numbered in reverse: right-left gets fourth and
                    // right-right gets third, so row 0 reads 1, 2, 4, 3.
                    rBtn1.setTag(fourth);
                    rBtn1.setText(String.valueOf(fourth));
                    rBtn1.setTextColor(Color.BLACK);
                    rBtn1.setBackground(drawAvailable);

                    rBtn2.setTag(third);
                    rBtn2.setText(String.valueOf(third));
                    rBtn2.setTextColor(Color.BLACK);
                    rBtn2.setBackground(drawAvailable);

                    for (int i = 0; i < seats.size(); i++) {
                        String bookedLabel = (String) seats.get(i);
                        int bookedSeat = Integer.valueOf(bookedLabel);
                        if (bookedSeat == first) {
                            Button bookedButton = (Button) currentRow.findViewWithTag(first);
                            bookedButton = markBooked(bookedButton, drawBooked);
                            bookedButton.setText(String.valueOf(bookedLabel));
                        }
                        if (bookedSeat == second) {
                            Button bookedButton = (Button) currentRow.findViewWithTag(second);
                            bookedButton = markBooked(bookedButton, drawBooked);
                            bookedButton.setText(String.valueOf(bookedLabel));
                        }
                        if (bookedSeat == third) {
                            Button bookedButton = (Button) currentRow.findViewWithTag(third);
                            bookedButton = markBooked(bookedButton, drawBooked);
                            bookedButton.setText(String.valueOf(bookedLabel));
                        }
                        if (bookedSeat == fourth) {
                            Button bookedButton = (Button) currentRow.findViewWithTag(fourth);
                            bookedButton = markBooked(bookedButton, drawBooked);
                            bookedButton.setText(String.valueOf(bookedLabel));
                        }
                    }
                    selectedSeats = keysList(selectedMap);
                    //set selected seats
                    for (int i = 0; i < selectedSeats.size(); i++) {
                        int selectedSeat = (Integer) selectedSeats.get(i);
                        if (((Integer) lBtn1.getTag()).intValue() == selectedSeat) {
                            lBtn1.setBackground(createSelectedDrawable());
                            lBtn1.setTextColor(Color.WHITE);
                        }
                        if (((Integer) lBtn2.getTag()).intValue() == selectedSeat) {
                            lBtn2.setBackground(createSelectedDrawable());
                            lBtn2.setTextColor(Color.WHITE);
                        }
                        if (((Integer) rBtn1.getTag()).intValue() == selectedSeat) {
                            rBtn1.setBackground(createSelectedDrawable());
                            rBtn1.setTextColor(Color.WHITE);
                        }
                        if (((Integer) rBtn2.getTag()).intValue() == selectedSeat) {
                            rBtn2.setBackground(createSelectedDrawable());
                            rBtn2.setTextColor(Color.WHITE);
                        }
                    }
                }

                break;

        }
        // Returns the row filled above. In either brand branch, a position the branch does not
        // number returns its new row without tags.
        return currentRow;
    }

    /**
     * Rows have no backing item objects. What a row shows is computed from its position, the order
     * and selectedMap.
     */
    @Override
    public Object getItem(int position) {

        return null;
    }

    /**
     * Every row reports id 0, so ids do not tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Must be called before the first click that submits a selection. submitSelection calls the
     * listener without a null check.
     */
    public void setListener(SeatSelectListener l) {
        listener = l;
    }

    //-----private method
    private GradientDrawable createAvailableDrawable() {
        // Each call returns a new drawable. The three factories differ only in fill colour and
        // share the 4-pixel corner radius and the 1-pixel border.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(4);
        drawable.setStroke(1, Color.parseColor("#808080"));
        return drawable;
    }

    /**
     * The fill for seats the user has picked. onClick recognises a selection by the white text set
     * alongside this fill, not by the drawable.
     */
    private GradientDrawable createSelectedDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#34bac1"));
        drawable.setCornerRadius(4);
        drawable.setStroke(1, Color.parseColor("#808080"));
        return drawable;
    }

    /**
     * The fill for seats in the leg's booked list, applied through markBooked.
     */
    private GradientDrawable createReservedDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.parseColor("#240e0e"));
        drawable.setCornerRadius(4);
        drawable.setStroke(1, Color.parseColor("#808080"));
        return drawable;
    }

    /**
     * Disabling the button is what keeps booked seats out of onClick. A booked seat's text is
     * white like a selected seat's, so an enabled booked button would be taken for a selected one
     * and released.
     */
    private Button markBooked(Button btn, GradientDrawable gd) {
        btn.setEnabled(false);
        btn.setBackground(gd);
        btn.setTextColor(Color.WHITE);
        return btn;
    }

    /**
     * All selection logic runs in this listener. It keys off the button's text colour (black for
     * free, white for selected) and its Integer tag, both set in getView.
     */
    private void attachClickListener(final Button btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentRow = inflater.inflate(R.layout.activity_seatlist_header_view, null);

                // Below the quota, seats can be both picked and released; at the quota, they can
                // only be released. With capacity 2, for example: after two picks, tapping a third
                // black seat changes nothing, while tapping a white one drops the count to 1.
                if (selectedCount < capacity) {
                    // Black text means the seat is free to pick.
                    if (btn.getCurrentTextColor() == Color.BLACK) {
                        selectSeat(btn, Color.WHITE);
                        String currentSummary = buildSummaryText();

                        // Round-trip orders skip the summary and confirm button here and instead
                        // submit after every click below.
                        if (!bus.isRoundTrip) {
                            summaryView.setText(currentSummary);
                            // The quota has just been filled, for example 2 of 2. The confirm
                            // button appears, the trip's seats receive the current labels and the
                            // listener is told. This happens once per fill, since the count must
                            // drop and rise again to reach here.
                            if (selectedCount == capacity) {
                                setConfirmEnabled(true);
                                submitSelection();
                            }
                        }
                    } else if (btn.getCurrentTextColor() == Color.WHITE) {
                        // Releasing a seat restores black text, so the next click on it picks it
                        // again.
                        deselectSeat(btn, Color.BLACK);
                        String currentSummary = buildSummaryText();
                        if (!bus.isRoundTrip) {
                            summaryView.setText(currentSummary);
                            // Always true at this point, since the count was already below
                            // capacity before the decrement.
                            if (selectedCount < capacity) {
                                setConfirmEnabled(false);
                            }
                        }
                    }
                } else if (selectedCount == capacity) {
                    // At the quota, a black seat's click falls through with no change. Only a
                    // selected seat can be released, which also hides the confirm button again for
                    // one-way orders.
                    if (btn.getCurrentTextColor() == Color.WHITE) {
                        deselectSeat(btn, Color.BLACK);
                        String currentSummary = buildSummaryText();
                        if (!bus.isRoundTrip) {
                            summaryView.setText(currentSummary);
                            if (selectedCount < capacity) {
                                setConfirmEnabled(false);
                            }
                        }
                    }
                }
                // For round-trip orders the leg's seat list and the listener are refreshed after
                // every click, even one that changed nothing, such as a black seat tapped at full
                // quota.
                if (bus.isRoundTrip) {
                    submitSelection();
                }
            }
        });
    }

    /**
     * For example, with 1 of 2 seats picked, the text is the busSeatSelected string followed by
     * "(1/2)".
     */
    private String buildSummaryText() {
        return context.getString(R.string.busSeatSelected) + "(" + String.valueOf(selectedCount) + "/" + String.valueOf(capacity) + ")";
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void selectSeat(Button btn, int color) {
        // The white text set here is the marker that onClick and getView use to recognise a
        // selected seat.
        btn.setBackground(createSelectedDrawable());
        btn.setTextColor(Color.WHITE);
        // onClick calls this only for black buttons, so a seat is added only while it is absent
        // from the map. That keeps the count equal to the map size.
        selectedCount++;
        selectedMap.put(btn.getTag(), btn.getTag());
    }

    /**
     * The colour argument becomes the text colour. onClick passes black, which restores the
     * free-seat marker.
     */
    private void deselectSeat(Button btn, int color) {
        btn.setBackground(createAvailableDrawable());
        btn.setTextColor(color);
        selectedCount--;
        // Removes by the same Integer tag that selectSeat used as the key.
        selectedMap.remove(btn.getTag());
    }

    /**
     * This method always switches enabled state and visibility together.
     */
    private void setConfirmEnabled(boolean enabled) {
        if (enabled) {
            confirmButton.setEnabled(true);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setEnabled(false);
            confirmButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns selected seats into the labels stored on the order. KingBus labels are zero-padded to
     * two digits, so {7, 12} gives "07" and "12"; UBus 7 gives "7". List order follows HashMap
     * iteration, not seat number.
     */
    private List toSeatLabels(HashMap map) {
        List list;
        if (busType == BusBrand.BusTypeKingBus) {
            list = new ArrayList();
            for (Object seat : map.keySet()) {
                // Values equal keys in selectedMap, so the value read here is the seat number.
                int key = ((Integer) map.get(seat)).intValue();
                list.add(formatSeatNumber(key));
            }
        } else {
            list = new ArrayList();
            for (Object seat : map.keySet()) {
                String key = String.valueOf(map.get(seat));
                list.add(key);
            }
        }
        return list;
    }

    /**
     * Pads only 1–9: 7 becomes "07", 12 stays "12" and 0 stays "0".
     */
    private String formatSeatNumber(int number) {
        return number > 0 && number < 10 ? "0" + String.valueOf(number) : String.valueOf(number);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List keysList(HashMap map) {
        // Builds a new list, so later changes to selectedMap do not alter a list already returned.
        List list = new ArrayList();
        for (Object seat : map.keySet()) {
            list.add(seat);
        }
        return list;
    }

    /**
     * Overwrites the leg's seat list on the order with the current selection. For a round-trip
     * order this also runs with partial selections, so the listener can receive fewer seats than
     * capacity.
     */
    private void submitSelection() {
        if (isReturn) {
            bus.returnSeatsSelected = toSeatLabels(selectedMap);
        } else {
            bus.departSeats = toSeatLabels(selectedMap);
        }
        // Throws NullPointerException if setListener was not called first.
        listener.onSeatsSelected(bus, selectedCount);
    }
}
