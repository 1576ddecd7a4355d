/*
 * Turns a list of BusSchedule entries into list rows for one bus brand, fixed at construction.
 * getView picks the row layout by brand. The KingBus layout shows date, time, stops and remaining
 * seats, and the UBus layout shows time, stops and seats. Rows are recycled through a ViewHolder
 * stored as the view's tag, so each layout's views are looked up only when a row is first
 * inflated.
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
import app.booking.model.BusSchedule;
import com.jj.twbus.R;

import java.util.List;

public class BusListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private BusBrand busType;
    private Context context;
    /**
     * Raw list whose entries getView casts to BusSchedule; getCount reads its size.
     */
    private List buses;
    private View placeholderView;

    public BusListAdapter(Context context, List buses, BusBrand busType) {
        this.context = context;
        this.busType = busType;
        this.buses = buses;
        this.inflater = LayoutInflater.from(context);
        this.placeholderView = new View(this.context);
    }

    @Override
    public int getCount() {
        // Both sides give the list size, so an empty list yields 0 rows.
        return this.buses.size() != 0 ? this.buses.size() : 0;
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
        ViewHolder holder;

        // Any other brand falls to default and returns convertView unchanged, which is null when
        // no view is being recycled.
        switch (this.busType) {
            case BusTypeKingBus:
                // The brand never changes for one adapter, so a recycled view carries the layout
                // and holder of this same case.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.activity_buslist_kbus_row, null);
                    holder = new ViewHolder();
                    holder.dateView = convertView.findViewById(R.id.kBusDateTextView);
                    holder.timeView = convertView.findViewById(R.id.kBusTimeTextView);
                    holder.throughView = convertView.findViewById(R.id.kBusThroughTextView);
                    holder.seatsView = convertView.findViewById(R.id.kBusRemaingingSeatsTextView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Texts and colours are set on every call, so a recycled row keeps nothing from
                // the schedule it showed before.
                BusSchedule bus = (BusSchedule) this.buses.get(position);
                holder.dateView.setText(bus.date);
                holder.dateView.setTextColor(Color.BLACK);
                holder.timeView.setText(bus.time);
                holder.timeView.setTextColor(Color.BLACK);
                holder.throughView.setText(bus.stopStation);
                holder.throughView.setTextColor(Color.BLACK);

                holder.seatsView.setText(bus.vacancy);
                holder.seatsView.setTextColor(Color.BLACK);
                // Selected rows are drawn gray and others white; only the KingBus case sets a
                // background.
                convertView.setBackgroundColor(convertView.isSelected() ? Color.GRAY : Color.WHITE);
                break;
            case BusTypeUBus:
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.activity_buslist_ubus_row, null);
                    // The UBus holder leaves dateView null because this layout has no date field.
                    holder = new ViewHolder();
                    holder.timeView = convertView.findViewById(R.id.uBusTimeTextView);
                    holder.throughView = convertView.findViewById(R.id.uBusThroughTextView);
                    holder.seatsView = convertView.findViewById(R.id.uBusRemaingingSeatsTextView);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                BusSchedule ubus = (BusSchedule) this.buses.get(position);
                holder.timeView.setText(ubus.time);
                holder.throughView.setText(ubus.stopStation);
                holder.timeView.setTextColor(Color.BLACK);
                holder.seatsView.setText(ubus.vacancy);
                holder.seatsView.setTextColor(Color.BLACK);
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Caches a row's text views; any field that a layout lacks stays null.
     */
    class ViewHolder {
        TextView dateView;
        TextView timeView;
        TextView throughView;
        TextView seatsView;
    }
}
