/*
 * Lists the home screen entries as string resource IDs, one text row per entry, and hides all of
 * them when the app version is not supported.
 */
package app.ticket;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jj.twbus.Firebase.BusConfigManager;
import com.jj.twbus.R;

import java.util.ArrayList;

public class HomeListAdapter extends BaseAdapter {
    private ArrayList items;
    private Context context;

    public HomeListAdapter(Context context) {
        this.context = context;

        // Entries are resource IDs; getView passes each one to setText, which looks up the string.
        this.items = new ArrayList();
        this.items.add(R.string.KingBus);
        this.items.add(R.string.UBus);
        this.items.add(R.string.Record);

        try {
            // An unsupported version empties the list, so no rows appear. If the package lookup
            // throws, the three entries are kept.
            if (!BusConfigManager.isAppVersionSupported(context)) {
                this.items = new ArrayList();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // Inflates a new row on each call rather than reusing the row argument.
        row = LayoutInflater.from(context).inflate(R.layout.activity_home_list_row, null);
        TextView textRow = row.findViewById(R.id.homeListViewRow);
        textRow.setText((int) this.items.get(position));
        return row;
    }
}
