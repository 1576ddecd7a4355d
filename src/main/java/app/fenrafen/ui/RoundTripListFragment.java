/*
 * Shows a list of bus entries in a fragment and hands every row tap to an ItemClickHandler
 * supplied from outside. setData must run before onCreateView, which binds the stored adapter to
 * the list and adds a header row only for the BusTypeKingBus brand. The handler is read through
 * getClickHandler at tap time, so it only has to be set before the first tap.
 */
package app.fenrafen.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.jj.twbus.R;

import app.booking.model.BusBrand;
import callback.ItemClickHandler;
import app.ticket.BusListAdapter;

public class RoundTripListFragment extends Fragment {

    private ItemClickHandler itemClickHandler;

    private ListView listView;

    private BusBrand busType;

    public BusListAdapter adapter;

    /**
     * Static accessor used by the anonymous row listener, so the current handler field is read on
     * each tap rather than captured once.
     */
    static ItemClickHandler getClickHandler(RoundTripListFragment fragment) {
        return fragment.itemClickHandler;
    }

    public void setItemClickHandler(ItemClickHandler handler) {
        itemClickHandler = handler;
    }

    public void setData(BusListAdapter adapter, BusBrand busType) {
        this.adapter = adapter;
        this.busType = busType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.depart_fragment, container, false);

        //init list view
        listView = view.findViewById(R.id.busRoundTripListView);
        listView.setClickable(true);
        listView.setAdapter(adapter);


        // Attach header view for depart list
        ViewGroup headerView = (ViewGroup) getActivity().getLayoutInflater()
                .inflate(R.layout.activity_buslist_kbus_header_view, listView, false);

        // Layout the header for King Bus
        if (busType == BusBrand.BusTypeKingBus) {
            // With a header added, the header takes list position 0, so the first adapter row
            // reaches the handler as position 1; without it, the first row is position 0.
            listView.addHeaderView(headerView);
        }

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Parent, view, position and id are passed on unchanged, header offset included.
                getClickHandler(RoundTripListFragment.this).onItemClick(parent, view, position, id);
            }
        });

        return view;
    }
}
