/*
 * Shows one row per UserInfo in items. Each row has a default user icon, tinted light blue at the
 * selected position and light gray elsewhere, and the user's name. A row's info button opens an
 * AddUserDialog in view mode for that user. It relays the dialog's onUsersUpdated result to the
 * AddUserCallback given by setListener. Rows are recycled through convertView, so the icon, click
 * handler and text are set again on each bind.
 */
package app.ticket;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import app.bus.ticket.UserInfo;
import app.fenrafen.ui.AddUserDialog;
import callback.AddUserCallback;

import java.util.List;

public class UserListAdapter extends BaseAdapter {

    /**
     * Public list whose elements are cast to UserInfo in getView and in the info-button handler.
     */
    public List items;
    private Context context;
    private AddUserCallback listener;
    /**
     * Position drawn in light blue; 0 until setSelectedPosition is called, which does not redraw
     * rows by itself.
     */
    private int selectedPosition;
    public Activity activity;

    public UserListAdapter(Context aContext, List items, Activity activity) {
        context = aContext;
        this.items = items;
        this.activity = activity;
    }

    public void setListener(AddUserCallback listener) {
        this.listener = listener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public int getCount() {
        // A null list shows as empty.
        return items == null? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.activity_user_view_list_row, null);
        }

        TextView text = convertView.findViewById(R.id.userNameTextView);
        ImageView imageView = convertView.findViewById(R.id.userImage);
        Bitmap userBitmap;
        Canvas c;
        Paint p;

        // Both branches copy the decoded icon into a mutable ARGB_8888 bitmap, since a Canvas
        // needs one, and redraw it onto itself through a SRC_IN color filter. That filter paints
        // the tint wherever the icon is opaque and keeps its shape. Only the tint color differs.
        if (selectedPosition == position) {
            userBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_user).copy(Bitmap.Config.ARGB_8888, true);
            p = new Paint();
            ColorFilter filter = new PorterDuffColorFilter(context.getResources().getColor(R.color.lightBlueColor), PorterDuff.Mode.SRC_IN);
            p.setColorFilter(filter);
            c = new Canvas(userBitmap);
            c.drawBitmap(userBitmap, 0, 0, p);
        } else {
            userBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_default_user).copy(Bitmap.Config.ARGB_8888, true);
            p = new Paint();
            ColorFilter filter = new PorterDuffColorFilter(context.getResources().getColor(R.color.lightGrayColor), PorterDuff.Mode.SRC_IN);
            p.setColorFilter(filter);
            c = new Canvas(userBitmap);
            c.drawBitmap(userBitmap, 0, 0, p);
        }

        imageView.setImageBitmap(userBitmap);

        CustomButtom customerInfoBtn = convertView.findViewById(R.id.userInfoBtn);
        customerInfoBtn.setFocusable(false);
        Bitmap infoIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_info);
        customerInfoBtn.setImageBitmap(infoIcon);
        // position is final and captured, so the handler opens the user this row was last bound
        // to.
        customerInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfo user = (UserInfo) items.get(position);
                //顯示指定乘客的新增乘客Dialog
                AddUserDialog addUserDialog = AddUserDialog.create(context, AddUserDialog.AddUserMode.AddUserViewMode);
                addUserDialog.currentUser = user;
                addUserDialog.show(activity.getFragmentManager(), "viewAddUserDialog");
                addUserDialog.setCallback(new AddUserCallback(){
                    @Override
                    public void onUsersUpdated(List users) {
                        // listener must be set through setListener before the dialog reports
                        // updates.
                        listener.onUsersUpdated(users);
                    }
                });
            }
        });

        UserInfo user = (UserInfo) items.get(position);
        String name;
        // A null or empty name leaves the text view empty, not with a recycled row's name.
        text.setText("");
        // Text color and size are applied only when a name is shown.
        if (user.getUserName() != null && !user.getUserName().isEmpty()) {
            name = user.getUserName();
            text.setText(name);
            text.setTextColor(Color.BLACK);
            text.setTextSize(17);
        }

        return convertView;
    }
}
