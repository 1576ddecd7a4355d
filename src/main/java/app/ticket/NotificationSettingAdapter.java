/*
 * Shows one switch row that reads and writes the ticket notification setting in the app's shared
 * preferences. getView sets the switch from the stored boolean, then attaches a listener that
 * stores each change and shows a short toast.
 */
package app.ticket;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import prefs.AppPreferences;
import com.jj.twbus.R;

import java.util.ArrayList;

public class NotificationSettingAdapter extends BaseAdapter {
    private ArrayList items;
    private Context context;

    public NotificationSettingAdapter(Context context) {
        this.context = context;

        this.items = new ArrayList();
        // One entry, so getCount is 1 and getView builds a single switch.
        this.items.add(R.string.notificationSwitch);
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
        row = LayoutInflater.from(context).inflate(R.layout.activity_notification_setting_row, null);
        Switch aSwitch = row.findViewById(R.id.notificationSwitch);
        aSwitch.setText(context.getString(R.string.notificationSwitch));
        // The setting defaults to true, so the switch shows on until a value is stored. The
        // checked state is set before the listener is attached, so this initial value is neither
        // written back nor announced by a toast.
        aSwitch.setChecked(AppPreferences.getPreferences(context).getBoolean("IS_TICKET_NOTIFICATION_ON", true));
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the value is stored before the toast appears.
                // Both branches store isChecked and differ only in the toast text.
                SharedPreferences.Editor editor = AppPreferences.getPreferences(NotificationSettingAdapter.getContext(NotificationSettingAdapter.this)).edit();
                if (isChecked) {
                    editor.putBoolean("IS_TICKET_NOTIFICATION_ON", isChecked).commit();
                    Toast.makeText(NotificationSettingAdapter.getContext(NotificationSettingAdapter.this), "通知開啟", Toast.LENGTH_SHORT).show();
                } else {
                    editor.putBoolean("IS_TICKET_NOTIFICATION_ON", isChecked).commit();
                    Toast.makeText(NotificationSettingAdapter.getContext(NotificationSettingAdapter.this), "通知關閉", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return row;
    }

    /**
     * Static accessor for the stored context, used by the switch listener.
     */
    static Context getContext(NotificationSettingAdapter notificationSettingAdapter) {
        return notificationSettingAdapter.context;
    }
}
