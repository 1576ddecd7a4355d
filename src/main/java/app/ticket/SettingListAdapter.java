/*
 * Builds a fixed ten-row settings menu from string resources, with two section headers, a blank
 * spacer and plain rows. Each position maps to its own row layout, so the dividers drawn depend on
 * where a row sits in its section. Rows are inflated fresh on every call, and convertView is not
 * reused.
 */
package app.ticket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jj.twbus.R;

import java.util.ArrayList;
import java.util.List;

public class SettingListAdapter extends BaseAdapter {
    private Context context;

    private LayoutInflater inflater;
    /**
     * A label's index equals its list position. The switch in getView is keyed to these indices,
     * so adding or moving a label needs matching cases there.
     */
    private List labels;

    public SettingListAdapter(Context context) {
        this.context = context;

        inflater = LayoutInflater.from(this.context);

        labels = new ArrayList<String>();

        labels.add( this.context.getString(R.string.settingGeneral) );
        labels.add( this.context.getString(R.string.settingKBusRule) );
        labels.add( this.context.getString(R.string.settingUBusRule) );
        labels.add( this.context.getString(R.string.settingTWBusRule) );
        // Placeholder for position 4, which getView draws as an invisible spacer without reading
        // this label.
        labels.add( "" );
        labels.add( this.context.getString(R.string.settingSupport) );
        labels.add( this.context.getString(R.string.settingContact) );
        labels.add( this.context.getString(R.string.settingFB) );
        labels.add( this.context.getString(R.string.settingFeedBack) );
        labels.add( this.context.getString(R.string.notificationTitle));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        TextView titleView;
        String title;

        // Positions 0 and 5 are section headers; 1, 3, 6 and 8 use the plain row; 2 and 7 use a
        // row without top and bottom lines; 9 uses a row without a top line; and 4 is the spacer.
        switch (position) {
            case 0:
                title = (String)labels.get(position);
                rowView = inflater.inflate( R.layout.activity_setting_section_header, null );
                titleView = rowView.findViewById(R.id.settingSectionHeaderTextView);
                titleView.setText(title);
                break;
            case 1:
            case 3:
            case 6:
            case 8:
                title = (String)labels.get(position);
                rowView = inflater.inflate( R.layout.activity_setting_list_row, null);
                titleView = rowView.findViewById(R.id.settingRowTextView);
                titleView.setText( title );
                break;
            case 2:
            case 7:
                title = (String)labels.get(position);
                rowView = inflater.inflate( R.layout.activity_setting_list_none_top_bottom_line_row, null);
                titleView = rowView.findViewById(R.id.settingRowNoneTopBottomLineTextView);
                titleView.setText( title );
                break;
            case 5:
                title = (String)labels.get(position);
                rowView = inflater.inflate( R.layout.activity_setting_section_header, null );
                titleView = rowView.findViewById(R.id.settingSectionHeaderTextView);
                titleView.setText(title);
                break;
            case 9:
                title = (String)labels.get(position);
                rowView = inflater.inflate( R.layout.activity_setting_list_none_top_line_row, null);
                titleView = rowView.findViewById(R.id.settingRowNoneTopLineTextView);
                titleView.setText( title );
                break;
            case 4:
                rowView = inflater.inflate( R.layout.activity_setting_list_space_row, null);
                // INVISIBLE rather than GONE keeps the spacer's height in the list.
                rowView.setVisibility(View.INVISIBLE);
                break;
        }

        return rowView;
    }

    @Override
    public int getCount() {
        // Always ten, matching the cases in getView.
        return labels.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
