/*
 * Shows a seat list under a header that names the seat type and, on a round trip, counts selected
 * seats against the ticket total. setData must run before onCreateView, because the header is
 * built from bookingInfo there. updateSelectedCount rewrites the counter text. It needs
 * selectedCounterView, which is only looked up when bookingInfo.isRoundTrip is set, and only once
 * the view exists. Row taps are read through getClickHandler at tap time and forwarded unchanged.
 */
package app.fenrafen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jj.twbus.R;

import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusType;
import callback.ItemClickHandler;
import app.ticket.SeatAdapter;

public class SeatListFragment extends Fragment {

    private ItemClickHandler itemClickHandler;

    private ListView listView;

    private BusBrand busType;

    private boolean isRoundTrip;

    private BookingOrder bookingInfo;

    private TextView selectedCounterView;

    private View headerView;

    public SeatAdapter adapter;

    static ItemClickHandler getClickHandler(SeatListFragment fragment) {
        return fragment.itemClickHandler;
    }

    public void setData(SeatAdapter adapter, BookingOrder info, BusBrand busType, boolean isRoundTrip) {
        this.adapter = adapter;
        this.busType = busType;
        this.bookingInfo = info;
        this.isRoundTrip = isRoundTrip;
    }

    /**
     * Builds label plus "(counter/total)". For example, counter 2 with kBusTotal 4 gives the label
     * followed by "(2/4)". The counter is not checked against the total.
     */
    public void updateSelectedCount(int counter) {
        String msg = getString(R.string.busSeatSelected)
                + "(" + counter  + "/" +  String.valueOf(bookingInfo.ticketCount.kBusTotal) +")";
        selectedCounterView.setText(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.depart_fragment, container, false);

        // The layout is shared with the plain list fragment, and this header is looked up in it
        // and made visible only here.
        headerView = view.findViewById(R.id.seatlist_roundtrip_header_view);
        headerView.setVisibility(View.VISIBLE);

        TextView seatType = headerView.findViewById(R.id.rightSubTitleTextView);

        // Each leg of a round trip shows the selected-seat counter. It starts at 0 of ticketCount.
        if (bookingInfo.isRoundTrip) {
            selectedCounterView = headerView.findViewById(R.id.seatListSelectedSeatCounterTextView);
            String msg = getString(R.string.busSeatSelected)
                    + "(0/" +  String.valueOf(bookingInfo.ticketCount.kBusTotal) +")";
            selectedCounterView.setText(msg);

            // A round trip takes the type from busType, a one-way trip from selectedBusType. Only
            // the four-row type replaces the subtitle; other types keep the layout's own text.
            if (bookingInfo.busType == BusType.kBusTypeFourRow) {
                seatType.setText(R.string.busSeatDouble);
            }
        } else {
            if (bookingInfo.selectedBusType == BusType.kBusTypeFourRow) {
                seatType.setText(R.string.busSeatDouble);
            }
        }

        //init list view
        listView = view.findViewById(R.id.busRoundTripListView);
        // Zero divider height puts the seat rows flush against each other.
        listView.setDividerHeight(0);
        listView.setClickable(true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                getClickHandler(SeatListFragment.this).onItemClick(parent, view, position, id);
            }
        });

        return view;
    }
}
