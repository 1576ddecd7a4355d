/*
 * Shows a list of travel dates as formatted strings and highlights the one that matches a selected
 * date. The constructor converts the Triplet list into display strings once, through formatDates.
 * getView compares the first ten characters of each string with the selection, and the selection's
 * format depends on the bus brand.
 */
package app.ticket;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.booking.model.BusBrand;
import app.booking.model.Triplet;
import app.util.DateTimeUtils;
import com.jj.twbus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class DateListAdapter extends BaseAdapter {

    /**
     * The Triplet list as passed in, returned by getDates; the display text comes only from
     * displayDates.
     */
    private ArrayList dates;
    private ArrayList displayDates;
    private String selectedDate;
    private BusBrand busType;

    private LayoutInflater inflater;

    public DateListAdapter(Context context, ArrayList dates, String date, BusBrand busType) {
        inflater = LayoutInflater.from(context);
        this.dates = dates;
        this.displayDates = formatDates(dates);
        this.selectedDate = date;
        this.busType = busType;
    }

    public ArrayList getDates() {
        return dates;
    }

    /**
     * Builds one string per Triplet in the same order, so indexes in dates and displayDates line
     * up. The weekday name comes from Calendar in the device's default locale.
     */
    public ArrayList formatDates(ArrayList dates) {
        ArrayList result = new ArrayList();
        for (int i = 0; i < dates.size(); i++) {
            Triplet date = (Triplet) dates.get(i);
            Calendar c = Calendar.getInstance();

            // Calendar months are zero-based, so Triplet.month must be 0 to 11.
            c.set(date.year, date.month, date.day);
            String weekDay = c.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

            result.add(DateTimeUtils.formatDateWithWeekday(date.year, date.month, date.day, weekDay));
        }
        return result;
    }

    @Override
    public int getCount() {
        return displayDates.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DateViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_date_list_row, null);
            holder = new DateViewHolder();
            holder.dateView = view.findViewById(R.id.dateListTextView);
            view.setTag(holder);
        } else {
            holder = (DateViewHolder) view.getTag();
            // Recycled views are reset to white first, because the highlight colour would
            // otherwise carry over to another date.
            holder.dateView.setTextColor(Color.WHITE);
        }
        String date = (String) displayDates.get(i);
        holder.dateView.setText(date);
        if (busType == BusBrand.BusTypeKingBus) {
            if (selectedDate != null) {
                // Each display string needs at least ten characters. For KingBus the selection is
                // compared exactly as given.
                if (String.valueOf(date.substring(0, 10)).equals(selectedDate)) {
                    holder.dateView.setTextColor(Color.rgb(255, 127, 0));
                }
            }
        } else {
            if (selectedDate != null) {
                // For other brands the selection is an eight-digit string: characters 0 to 3 are
                // the year, 4 to 5 the month and 6 to 7 the day. The month is reduced by one to
                // the zero-based form that formatDate takes, and the formatted result is then
                // compared like the KingBus case.
                if (String.valueOf(date.substring(0, 10)).equals(DateTimeUtils.formatDate(Integer.valueOf(selectedDate.substring(0, 4)).intValue(), Integer.valueOf(selectedDate.substring(4, 6)).intValue() - 1, Integer.valueOf(selectedDate.substring(6, 8)).intValue()))) {
                    holder.dateView.setTextColor(Color.rgb(255, 127, 0));
                }
            }
        }
        return view;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    class DateViewHolder {
        TextView dateView;

        DateViewHolder() {
        }
    }
}
