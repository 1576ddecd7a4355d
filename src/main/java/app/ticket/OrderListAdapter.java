/*
 * Fills the booking form list. Each row pairs a title from a string resource with a value read
 * back from the shared preferences that AppPreferences returns, or shows a gray prompt when that
 * value is missing. The brand given at construction decides which preference keys are read.
 * setRoundTrip chooses between a seven-row list, which adds a return date and time, and a five-row
 * list; the seven rows are used only for BusTypeKingBus with round trip on. getView reads the
 * preferences each time a row is drawn, so saved choices appear once the list is redrawn, and
 * binding row 0 also sets the public selectedUser field.
 */
package app.ticket;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jj.twbus.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.bus.ticket.UserInfo;
import app.bus.ticket.UserTable;
import app.booking.model.BusBrand;
import app.booking.model.StationData;
import app.booking.model.StationDirectory;
import prefs.AppPreferences;
import app.util.DateTimeUtils;

public class OrderListAdapter extends BaseAdapter {
    private Context context;
    private BusBrand busType;
    private boolean roundTrip;
    /**
     * Points at either roundTripRows or oneWayRows itself, not a copy. Each entry is a string
     * resource ID boxed as Integer, which getView unboxes by position to get the row title.
     */
    private ArrayList rows;
    private ArrayList roundTripRows;
    private ArrayList oneWayRows;

    /**
     * Set as a side effect of binding row 0. It holds the user found for the saved DEFAULT_USER
     * ID, or null when the lookup finds none, and is left unchanged when no ID is saved.
     */
    public UserInfo selectedUser;
    public EditText inputField;

    /**
     * Used to look up the user for row 0 by the ID saved under DEFAULT_USER.
     */
    private UserTable userStore;

    /**
     * The brand is fixed here for the adapter's life, while the round-trip flag can be changed
     * later through setRoundTrip.
     */
    public OrderListAdapter(Context context, BusBrand brand, boolean roundTrip) {
        this.context = context;
        this.busType = brand;

        userStore = new UserTable(context);
        rows = new ArrayList();

        // The order here fixes the positions the switch in getView handles: 0 user, 1 stations, 2
        // passengers, 3 and 4 outbound date and time, 5 and 6 return date and time.
        roundTripRows = new ArrayList<Integer>();
        roundTripRows.add(R.string.orderUser);
        roundTripRows.add(R.string.orderFromTo);
        roundTripRows.add(R.string.orderPassengers);
        roundTripRows.add(R.string.orderDateDepart);
        roundTripRows.add(R.string.orderTimeDepart);
        roundTripRows.add(R.string.orderDateReturn);
        roundTripRows.add(R.string.orderTimeReturn);

        // The five entries line up with positions 0 to 4 of the round-trip list, so the same
        // switch cases serve both lists.
        oneWayRows = new ArrayList<Integer>();
        oneWayRows.add(R.string.orderUser);
        oneWayRows.add(R.string.orderFromTo);
        oneWayRows.add(R.string.orderPassengers);
        oneWayRows.add(R.string.orderDate);
        oneWayRows.add(R.string.orderTime);

        // Called last because it reads busType, which has to be set first.
        this.setRoundTrip(roundTrip);
    }

    /**
     * Only swaps the row list and does not notify the list view, so the row count changes on
     * screen only after notifyDataSetChanged. Any brand other than BusTypeKingBus gets the
     * five-row list even when roundTrip is true; for example, BusTypeUBus with true yields five
     * rows.
     */
    public void setRoundTrip(boolean roundTrip) {
        this.roundTrip = roundTrip;

        if(roundTrip == true && busType == BusBrand.BusTypeKingBus)
            rows = roundTripRows;
        else
            rows = oneWayRows;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A throwaway placeholder; it is replaced on the next lines by the inflated or recycled
        // row.
        View rowView = new View(context);

        LayoutInflater inflater = LayoutInflater.from(this.context);
        // A recycled row keeps what it was last given, such as text, hint or visibility, so the
        // cases below set the middle text or hint again for their position.
        if(convertView == null)
            rowView = inflater.inflate(R.layout.activity_order_row, null);
        else
            rowView = convertView;

        TextView titleView;
        TextView subTitleView;

        // Each brand reads its own preference keys. A brand with no case leaves the row as
        // inflated, and getCount reports no rows for such a brand.
        switch (busType) {
            case BusTypeKingBus:
            {
                titleView = rowView.findViewById(R.id.leftTextView);
                // Unboxes the string resource ID that the chosen row list holds at this position.
                int rowRes = (int) rows.get(position);
                titleView.setText( rowRes );

                switch (position) {
                    case 0: /* user */
                    {
                        subTitleView = rowView.findViewById(R.id.middleTextView);
                        SharedPreferences sp = AppPreferences.getPreferences(context);
                        // A negative ID, including the -1 default when nothing is saved, means no
                        // user has been chosen yet.
                        long defaultUserId = sp.getLong("DEFAULT_USER", -1);
                        boolean needSetUser = (defaultUserId < 0);

                        if( needSetUser == false ) {
                            selectedUser = userStore.findById(defaultUserId);

                            // A saved ID whose user can no longer be found falls back to the
                            // prompt, the same as having no ID.
                            if( selectedUser != null )
                                subTitleView.setText( selectedUser.getUserName() );
                            else
                                needSetUser = true;
                        }

                        if( needSetUser == true ) {
                            subTitleView.setText("");
                            subTitleView.setHintTextColor(Color.GRAY);
                            subTitleView.setHint(R.string.orderSelectUser);
                        }

                        ImageView nextImg = rowView.findViewById(R.id.orderRowRightImage);
                        nextImg.setVisibility(View.VISIBLE);

                        // The arrow icon is decoded and scaled to 25 by 25 pixels on every bind of
                        // this row.
                        Bitmap nextBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_next);
                        nextBmp = Bitmap.createScaledBitmap(nextBmp, 25, 25, true);
                        nextImg.setImageBitmap(nextBmp);
                    }
                        break;
                    case 1: /* station picker */
                        subTitleView = rowView.findViewById(R.id.middleTextView);
                        SharedPreferences sp = AppPreferences.getPreferences(context);
                        // Both indices default to 0, so the name lookups below run even before any
                        // stations are chosen. The flag read next decides whether the result is
                        // shown.
                        int fromRid = sp.getInt( "KBUS_FROM_STATION_IDX", 0 );
                        int toRid = sp.getInt( "KBUS_TO_STATION_IDX", 0 );

                        String fromStation = StationData.getStationName( fromRid );
                        // The destination is resolved from the origin index together with the
                        // destination index, not from the destination index alone.
                        String toStation = StationData.getRouteStop(fromRid, toRid);

                        boolean stationPreferenceBuild = sp.getBoolean("IS_KBUS_STATION_PREFERENCE_BUILD", false);

                        if( stationPreferenceBuild == true ) {
                            // Shown as origin, arrow, destination, for example "A -> B".
                            fromStation = fromStation + " -> " + toStation;
                            subTitleView.setText( fromStation );
                        } else {
                            subTitleView.setText("");
                            subTitleView.setHintTextColor(Color.GRAY);
                            subTitleView.setHint(R.string.orderSelectStations);
                        }
                        break;
                    case 2: /* passengers */
                        subTitleView = rowView.findViewById(R.id.middleTextView);
                        // This assigns the sp declared in case 1, which is in scope for the whole
                        // switch block because case 1 has no braces. Wrapping case 1 in braces
                        // would leave this line without a declaration.
                        sp = AppPreferences.getPreferences(context);
                        int adultAmount = sp.getInt( "KBUS_TKT_ADULT_AMOUNT", 0);
                        int childAmount = sp.getInt("KBUS_TKT_CHILD_AMOUNT", 0);

                        // An empty summary means no passengers are set, so the prompt is shown
                        // instead.
                        String tktStr = ticketSummary( adultAmount, childAmount );

                        if( tktStr.equalsIgnoreCase("") ) {
                            subTitleView.setText("");
                            subTitleView.setHintTextColor(Color.GRAY);
                            subTitleView.setHint(R.string.orderSelectTicket);
                        } else {
                            tktStr = ticketSummary( adultAmount, childAmount );
                            subTitleView.setText( tktStr );
                        }
                        break;
                    case 3: /* date picker */
                    {
                        subTitleView = rowView.findViewById(R.id.middleTextView);

                        sp = AppPreferences.getPreferences(context);

                        // -1 marks a part that has not been saved. The month goes straight to
                        // Calendar.set, so it is zero-based: 0 is January.
                        int year = sp.getInt( "KBUS_YEAR", -1 );
                        int month = sp.getInt( "KBUS_MONTH", -1 );
                        int day = sp.getInt( "KBUS_DAY", -1 );

                        Calendar cToday = Calendar.getInstance();
                        // set(year, month, day) changes only the date fields, so today keeps the
                        // current time of day. cTarget is created just after and keeps it too, so
                        // a saved date equal to today gives targetMillis no smaller than
                        // todayMillis and is still shown.
                        cToday.set( cToday.get( Calendar.YEAR ), cToday.get( Calendar.MONTH), cToday.get( Calendar.DAY_OF_MONTH) );
                        long todayMillis = cToday.getTimeInMillis();

                        Calendar cTarget = Calendar.getInstance();
                        cTarget.set( year, month, day );
                        long targetMillis = cTarget.getTimeInMillis();

                        // A saved date of yesterday, or any part left at -1, shows the select-date
                        // prompt.
                        bindDate(subTitleView, year, month, day, targetMillis, todayMillis);
                    }
                        break;
                    case 4: /* time picker */
                        subTitleView = rowView.findViewById(R.id.middleTextView);
                        sp = AppPreferences.getPreferences(context);
                        // An empty default marks a time that has not been chosen yet.
                        String hourText = sp.getString("KBUS_HOUR_TEXT", "");
                        String minText = sp.getString("KBUS_MIN_TEXT", "");

                        this.bindTime( subTitleView, hourText, minText);
                        break;
                    case 5: /* date picker */
                    {
                        if (roundTrip == false) {
                            TextView middleView = rowView.findViewById(R.id.middleTextView);
                            middleView.setVisibility(View.GONE);
                        } else {
                            subTitleView = rowView.findViewById(R.id.middleTextView);

                            sp = AppPreferences.getPreferences(context);

                            // The return leg has its own keys, so rows 3 and 4 keep showing the
                            // outbound date and time.
                            int year = sp.getInt("RETURN_KBUS_YEAR", -1);
                            int month = sp.getInt("RETUNR_KBUS_MONTH", -1);
                            int day = sp.getInt("RETURN_KBUS_DAY", -1);

                            Calendar cToday = Calendar.getInstance();
                            cToday.set(cToday.get(Calendar.YEAR), cToday.get(Calendar.MONTH), cToday.get(Calendar.DAY_OF_MONTH));
                            long todayMillis = cToday.getTimeInMillis();

                            Calendar cTarget = Calendar.getInstance();
                            cTarget.set(year, month, day);
                            long targetMillis = cTarget.getTimeInMillis();

                            bindDate(subTitleView, year, month, day, targetMillis, todayMillis);
                        }
                    }
                        break;
                    case 6: /* time picker */
                        if( roundTrip == false ) {
                            TextView middleView = rowView.findViewById(R.id.middleTextView);
                            middleView.setVisibility(View.GONE);
                        } else {
                            subTitleView = rowView.findViewById(R.id.middleTextView);
                            sp = AppPreferences.getPreferences(context);
                            // Reuses the hourText and minText declared in the unbraced case 4,
                            // which share the switch block's scope.
                            hourText = sp.getString("RETURN_KBUS_HOUR_TEXT", "");
                            minText = sp.getString("RETURN_KBUS_MIN_TEXT", "");

                            this.bindTime(subTitleView, hourText, minText);
                        }
                        break;
                }
            }
                break;
            case BusTypeUBus:
            {
                titleView = rowView.findViewById(R.id.leftTextView);
                int rowRes = (int) rows.get(position);
                titleView.setText( rowRes );

                // Looked up once here for every UBus position; cases 0, 3 and 4 fetch the same
                // view again.
                subTitleView = rowView.findViewById(R.id.middleTextView);

                switch (position) {
                    case 0:
                        SharedPreferences sp = AppPreferences.getPreferences(context);
                        long defaultUserId = sp.getLong("DEFAULT_USER", -1);

                        subTitleView = rowView.findViewById(R.id.middleTextView);
                        // Unlike the BusTypeKingBus user row, this goes through bindUser and does
                        // not touch the arrow image.
                        this.bindUser( defaultUserId, subTitleView );
                        break;
                    case 1: /* station picker */
                    {
                        // Assigns the sp declared in the unbraced case 0, which is in scope across
                        // this switch block.
                        sp = AppPreferences.getPreferences(context);

                        // The first pair is the riding area and station, and the second pair is
                        // the dismount area and station. The destination name is resolved from the
                        // origin name plus the dismount pair.
                        int fromArea = sp.getInt("UBUS_RIDING_AREA_IDX", 0);
                        int fromStation = sp.getInt( "UBUS_RIDING_STATION_IDX", 0 );

                        int toArea = sp.getInt("UBUS_DISMOUNT_AREA_IDX", 0);
                        int toStation = sp.getInt( "UBUS_DISMOUNT_STATION_IDX", 0 );

                        String fromStationStr = StationDirectory.getStationName( fromArea, fromStation );
                        String toStationStr = StationDirectory.getRouteStation(fromStationStr, toArea, toStation);

                        boolean stationPreferenceBuild = sp.getBoolean("IS_UBUS_STATION_PREFERENCE_BUILD", false);

                        if( stationPreferenceBuild == true ) {
                            fromStationStr = fromStationStr + " -> " + toStationStr;
                            subTitleView.setText( fromStationStr );
                        } else {
                            subTitleView.setText("");
                            subTitleView.setHintTextColor(Color.GRAY);
                            subTitleView.setHint(R.string.orderSelectStations);
                        }
                    }
                        break;
                    case 2: /* passengers */
                        sp = AppPreferences.getPreferences(context);
                        int adultAmount = sp.getInt( "UBUS_TKT_ADULT_AMOUNT", 0);
                        int childAmount = sp.getInt("UBUS_TKT_CHILD_AMOUNT", 0);

                        // The summary is set first. When it is empty the text is already cleared,
                        // so only the prompt needs setting.
                        subTitleView.setText( ticketSummary( adultAmount, childAmount) );

                        String tktStr = ticketSummary( adultAmount, childAmount );

                        if( tktStr.equalsIgnoreCase("") ) {
                            subTitleView.setHintTextColor(Color.GRAY);
                            subTitleView.setHint(R.string.orderSelectTicket);
                        }
                        break;
                    case 3: /* date picker */
                        subTitleView = rowView.findViewById(R.id.middleTextView);

                        sp = AppPreferences.getPreferences(context);

                        int year = sp.getInt( "UBUS_YEAR", -1 );
                        int month = sp.getInt( "UBUS_MONTH", -1 );
                        int day = sp.getInt( "UBUS_DAY", -1 );

                        Calendar cToday = Calendar.getInstance();
                        cToday.set( cToday.get( Calendar.YEAR ), cToday.get( Calendar.MONTH), cToday.get( Calendar.DAY_OF_MONTH) );
                        long todayMillis = cToday.getTimeInMillis();

                        Calendar cTarget = Calendar.getInstance();
                        cTarget.set( year, month, day );
                        long targetMillis = cTarget.getTimeInMillis();

                        bindDate(subTitleView, year, month, day, targetMillis, todayMillis);
                        break;
                    case 4: /* time picker */
                        subTitleView = rowView.findViewById(R.id.middleTextView);
                        sp = AppPreferences.getPreferences(context);
                        String hourText = sp.getString("UBUS_HOUR_TEXT", "");
                        String minText = sp.getString("UBUS_MIN_TEXT", "");

                        this.bindTime( subTitleView, hourText, minText);
                        break;
                    case 5:
                    case 6:
                        TextView middleView = rowView.findViewById(R.id.middleTextView);
                        middleView.setVisibility(View.GONE);
                        break;
                }
            }
                break;
            default:
                break;
        }

        return rowView;
    }



    /**
     * Appends each count to its localized title. With 2 adults and 1 child it returns the adult
     * title plus "2", a space, then the child title plus "1". With 2 and 0 it returns only the
     * adult part. With 0 and 0, or when either count is negative, it returns an empty string,
     * which callers treat as nothing chosen.
     */
    private String ticketSummary(int adultAmount, int childAmount) {
        String tktStr = "";
        String adultStr = context.getString(R.string.ticketAdultTitle);
        String childStr = context.getString(R.string.ticketChildTitle);

        adultStr = adultStr + String.valueOf(adultAmount);
        childStr = childStr + String.valueOf(childAmount);

        if (adultAmount > 0 && childAmount > 0) {
            tktStr = adultStr + " " + childStr;
        } else if (adultAmount > 0 && childAmount == 0) {
            tktStr = adultStr;
        } else if (childAmount > 0 && adultAmount == 0) {
            tktStr = childStr;
        }

        return tktStr;
    }

    /**
     * Shows the date only when no part is -1 and current is not after target; otherwise it clears
     * the text and shows the gray prompt. The weekday is added in parentheses only when
     * DateTimeUtils returns a non-empty name for it.
     */
    private void bindDate( TextView view, int year, int month, int day, long target, long current) {
        if (year > -1 && month > -1 && day > -1 && current <= target) {
            String weekdayLocString = DateTimeUtils.getLocalizedWeekdayOf(year, month, day);
            String dateStr = DateTimeUtils.formatDateSlash( year, month, day );

            if( weekdayLocString.equalsIgnoreCase("") == false ) {
                dateStr = DateTimeUtils.joinWithParens(dateStr, weekdayLocString);
            }

            view.setText(dateStr);
        } else {
            view.setText("");
            view.setHintTextColor(Color.GRAY);
            view.setHint(R.string.orderSelectDate);
        }
    }

    /**
     * An empty part counts as no time chosen. Otherwise an hour of "09" and a minute of "30" are
     * shown as "09 : 30".
     */
    private void bindTime( TextView view, String hourText, String minText ) {
        if( hourText.equalsIgnoreCase("") || minText.equalsIgnoreCase("") ) {
            view.setText("");
            view.setHintTextColor(Color.GRAY);
            view.setHint(R.string.orderSelectTime);
        } else {
            String timeStr = hourText + " : " + minText;
            view.setText(timeStr);
        }
    }

    /**
     * Does the same lookup as the BusTypeKingBus user row: a negative ID or a missing user shows
     * the prompt, and a user that is found is also stored in selectedUser.
     */
    private void bindUser( long userId, TextView view ) {
        boolean needSetUser = (userId < 0);

        if( needSetUser == false ) {
            selectedUser = userStore.findById(userId);

            if( selectedUser != null )
                view.setText( selectedUser.getUserName() );
            else
                needSetUser = true;
        }

        if( needSetUser == true ) {
            view.setText("");
            view.setHintTextColor(Color.GRAY);
            view.setHint(R.string.orderSelectUser);
        }
    }

    @Override
    public int getCount() {
        int count = 0;

        // Both brands report the size of the list chosen by setRoundTrip: 7 for BusTypeKingBus
        // with round trip, otherwise 5.
        switch (busType) {
            case BusTypeKingBus:
                count = rows.size();
                break;
            case BusTypeUBus:
                count = rows.size();
                break;
            default:
                count = 0;
                break;
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        // No item objects are exposed; row contents come from the preferences in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
