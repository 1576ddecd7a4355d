/*
 * Lists the stored users and lets the user pick, add or delete one. Tapping a row saves its row id
 * as the default user in preferences and finishes, returning code 43 with the user's name. The
 * back key and the left button also return 43, but with no extras. A long press asks for
 * confirmation, then deletes the row and reloads the list. The visible flag, set by the lifecycle
 * callbacks, decides whether the add and delete dialogs are shown.
 */
package com.jj.twbus.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import java.util.ArrayList;
import java.util.List;

import app.ticket.UserListAdapter;
import ads.AdEventListener;
import ads.AdManager;
import callback.AddUserCallback;
import app.bus.ticket.UserInfo;
import app.bus.ticket.UserTable;
import app.fenrafen.ui.AddUserDialog;
import prefs.AppPreferences;

public class UserViewActivity extends BaseActivity {
    private ListView listView;
    private UserListAdapter adapter;

    private AddUserDialog addUserDialog;

    private UserTable userStore;
    private TextView noUserText;
    private List users;

    private TextView titleText;
    private CustomButtom leftButton;
    private CustomButtom rightButton;
    boolean visible = false;


    private int findDefaultUserIndex(){

        // Falls back to 0 when no default is saved. For rows with ids 5 and 9 and a saved 9, it
        // returns 1; after a deletion stores -1, no row matches and it returns -1.
        long defaultUser = AppPreferences.getPreferences(getApplicationContext()).getLong("DEFAULT_USER", 0);

        for(int i=0;i<users.size();i++)
        {
            if(((UserInfo)users.get(i)).getRowId() == defaultUser)
            {
                return i;
            }

        }
        return -1;

    }

    private void setEmptyResult() {
        Intent resultIntent = new Intent();
        Bundle conData = new Bundle();
        resultIntent.putExtras(conData);
        // Same result code as a selection; only the selection path adds a "UserName" extra.
        setResult(43, resultIntent);
    }

    private void initAds() {

        adManager = AdManager.getInstance(getApplicationContext());
        AdView userBanner = findViewById(R.id.userBanner);
        adManager.setupBanner(userBanner);

        adManager.setAdListener(new AdEventListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailed() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClosed() {

            }
        });

    }

    private void initUserStore() {
        userStore = new UserTable(getApplicationContext());
        users = new ArrayList<UserInfo>();

        // Set here so the add dialog opened from onCreate via initUserList can show before onStart
        // runs.
        visible = true;
    }

    private void initUserList() {

        listView = findViewById(R.id.userListView);
        // Replaces the empty list from initUserStore, so userStore must be created first.
        users = userStore.findAll();

        noUserText = findViewById(R.id.noUserTextView);
        noUserText.setVisibility(View.INVISIBLE);



        adapter = new UserListAdapter(getApplicationContext(), users, this);
        int defaultIndex = findDefaultUserIndex();
        // A -1 index leaves no row marked as selected.
        adapter.setSelectedPosition(defaultIndex);
        listView.setAdapter(adapter);

        adapter.setListener(new AddUserCallback() {
            @Override
            public void onUsersUpdated(List users) {
                adapter.items = users;
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });



        // With no stored users, the add dialog opens at once; its callback swaps in the updated
        // list.
        if (users.size() == 0) {
            addUserDialog = AddUserDialog.create(getApplicationContext(), AddUserDialog.AddUserMode.AddUserAddNewMode);

            if(visible)
            {
                addUserDialog.show(getFragmentManager(), "addUserDialog");
            }

            addUserDialog.setCallback(new AddUserCallback() {
                @Override
                public void onUsersUpdated(List users) {
                    adapter.items = users;
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            });

        }
        initListListeners();
    }

    private void initListListeners() {

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {

                // Callbacks replace adapter.items, so the list is re-read for position to index
                // the rows on screen.
                users = adapter.items;
                final UserInfo user = (UserInfo) users.get(position);

                if(visible)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserViewActivity.this)
                            .setTitle(R.string.alertTitle)
                            .setMessage(R.string.alertMsg)
                            .setNegativeButton(R.string.userViewCancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.cancel();
                                }
                            })
                            .setPositiveButton(R.string.userViewOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {

                                    // Compared before deleting, while positions still match the
                                    // saved default; storing -1 ensures no remaining row is
                                    // treated as the default.
                                    if(findDefaultUserIndex() == position)
                                    {
                                        adapter.setSelectedPosition(-1);
                                        SharedPreferences prefs = AppPreferences.getPreferences(getApplicationContext());
                                        prefs.edit().putLong("DEFAULT_USER", -1).commit();
                                    }

                                    if (userStore.deleteById(user.getRowId())) {
                                        // Reloaded and the selection recomputed because rows shift
                                        // after a deletion: a default at index 2 moves to 1 when
                                        // index 0 is removed.
                                        users = userStore.findAll();

                                        adapter.items=users;
                                        adapter.setSelectedPosition(findDefaultUserIndex());
                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();

                                        dialog.dismiss();

                                    } else {
                                        // On a failed delete, the list and adapter keep their
                                        // current rows.
                                        Toast.makeText(getApplicationContext(), R.string.alertDeleteErrorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    builder.show();
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                users = adapter.items;
                UserInfo user = (UserInfo) users.get(position);
                String userName = user.getUserName();

                long rowId = user.getRowId();

                SharedPreferences prefs = AppPreferences.getPreferences(getApplicationContext());
                // commit writes synchronously, so the new default is stored before the activity
                // finishes.
                prefs.edit().putLong("DEFAULT_USER", rowId).commit();

                Intent resultIntent = new Intent();
                Bundle conData = new Bundle();
                conData.putString("UserName", userName);
                resultIntent.putExtras(conData);
                setResult(43, resultIntent);
                finish();
                // Called right after finish so this exit uses the slide animations instead of the
                // default transition.
                overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }

        });
    }

    private void initNavigationBar() {

        // BaseActivity's inset handling resizes this view, so it must be set before
        // applyInsetsOnLayout runs.
        navigationView = findViewById(R.id.baseActionNavigationView);

        titleText = findViewById(R.id.naviTitleText);
        titleText.setText(R.string.userViewTiTle);

        leftButton = findViewById(R.id.naviLeftBtn);
        Bitmap bitmapLeft = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
        leftButton.setImageBitmap(bitmapLeft);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEmptyResult();
                finish();
                overridePendingTransition( R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }
        });

        rightButton = findViewById(R.id.naviRightBtn);
        Bitmap bitmapRight = BitmapFactory.decodeResource(getResources(), R.drawable.icon_user_add);
        rightButton.setImageBitmap(bitmapRight);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is created on each press; its callback pushes the updated list into
                // the adapter.
                addUserDialog = AddUserDialog.create(getApplicationContext(), AddUserDialog.AddUserMode.AddUserAddNewMode);
                if(visible)
                {
                    addUserDialog.show(getFragmentManager(), "addUserDialog");
                }

                addUserDialog.setCallback(new AddUserCallback() {
                    @Override
                    public void onUsersUpdated(List users) {
                        adapter.items = users;
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        });


    }

    private void initViews() {
        initUserList();

        initNavigationBar();

        initAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: the layout must exist before the views are looked up, and the store must
        // exist before initUserList reads it.
        setContentView(R.layout.activity_user_view);
        initUserStore();
        initViews();

        // Called after initNavigationBar so navigationView is already assigned when the posted
        // inset work runs.
        applyInsetsOnLayout();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key behaves like the left button: an empty result, finish, and the slide
        // animations.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setEmptyResult();
            finish();
            overridePendingTransition( R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        // Clearing the flag means neither dialog is shown while the activity is paused or stopped.
        visible = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        visible = true;
        super.onResume();
    }

    @Override
    protected void onStart() {
        // onStart and onResume both set the flag, so dialogs can show again once the activity
        // returns to the foreground.
        visible = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        visible = false;
        super.onStop();
    }
}
