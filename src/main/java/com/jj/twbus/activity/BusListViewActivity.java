/*
 * Shows the departure schedules of a booking order received through the Intent and starts the
 * booking request for the bus the user taps. A one-way order gets one ListView with a header row;
 * a round trip gets two tabbed lists, and the navigation bar's right button confirms once an
 * outbound and a return bus are both picked. Requests go through CloudManager2 for BusTypeKingBus
 * or BookingController for BusTypeUBus. Each request installs a ResultCallback that updates the
 * loading dialog, shows an ErrorDialog, or opens the seat or ticket screen. The callbacks share
 * order, the copy of its formData kept in originalParams, and the lifecycle flags that decide
 * whether a result may still show UI. onCreate must run initData before initViews, because the
 * views read order, busType and hasTabs.
 */
package com.jj.twbus.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.ticket.BusListAdapter;
import app.ticket.TabPagerAdapter;
import ads.AdEventListener;
import ads.AdManager;
import callback.CloudStatusCallback;
import callback.ItemClickHandler;
import ticket.booking.BookingController;
import ticket.booking.CloudManager2;
import ticket.booking.BookingStatus;
import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;
import message.MessageHelper;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusSchedule;
import prefs.AppPreferences;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import app.fenrafen.ui.ErrorDialog;
import app.fenrafen.ui.RoundTripListFragment;
import app.util.ListStringUtils;

@Deprecated
public class BusListViewActivity extends BaseActivity {
    /**
     * initData obtains only the manager that matches busType, so the other of these two fields
     * stays null.
     */
    private BookingController uBusManager;
    private CloudManager2 kingBusManager;
    private LayoutInflater layoutInflater;
    /**
     * Read from the "busType" extra. It selects the header layout, the manager, the row-click
     * branch and the ErrorDialog callback.
     */
    private BusBrand busType;
    private ListView busListView;
    /**
     * naviRightButton is assigned only when hasTabs is true. Only the round-trip path, through
     * setupConfirmClick and updateConfirmButton, uses it.
     */
    private CustomButtom naviLeftButton, naviRightButton;
    private BusListAdapter busAdapter;
    private ProgressDialog loadingDialog;
    private Intent intent;
    /**
     * A shallow copy of order.formData taken on entry. Stepping back from the seat view, a result
     * 45 and a cancelled UBus request all restore formData from a fresh clone of this map.
     */
    private HashMap originalParams;
    /**
     * backupOrder is given the same list and detail references as order, not copies of them.
     */
    private BookingOrder order, backupOrder;
    /**
     * Written by each ResultCallback before it switches on the status, and read later on the UI
     * thread by updateLoadingMessage.
     */
    private String statusMessage, appVersion;
    private TextView naviTitle;
    /**
     * Set from the seat view's result. When true, the next BusTypeUBus row tap resets formData
     * before querying. A checkSeat result clears it again.
     */
    private boolean backToLastStep;
    private View msgView;
    /**
     * ticketStore saves records. A single ticketRecord instance is refilled by fillTicketRecord
     * for each booking that completes without seat selection.
     */
    private OrderRecorder ticketStore;
    private BookingInfo ticketRecord;
    /**
     * Created without a view. The loading dialog's back-key handler tests getView() on it before
     * showing its hint toast.
     */
    private Toast toast;

    /**
     * isStarted is true only between onStart or onResume and the next onPause or onStop. Result
     * callbacks check it before showing dialogs or starting screens.
     */
    boolean isPendingExit = false, isStarted = false, orderCompleted = false, isCancelled = false;
    /**
     * Runs cancelTimeoutRunnable on the main thread. onDestroy removes any pending post.
     */
    private Handler handler = new Handler();
    // While a request is running, the first back press only shows a hint; a later one cancels it
    boolean isRequesting = true;
    /**
     * Posted 200 ms after a back press while a request runs. For example, a press at t=0 shows the
     * hint, at t=200 ms isRequesting becomes false, and a press at t=300 ms then cancels.
     */
    private final Runnable cancelTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            isRequesting = false;
        }
    };

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RoundTripListFragment goFragment, returnFragment;
    private BusListAdapter goAdapter, returnAdapter;
    /**
     * Copied from order.isRoundTrip in initData. It chooses between the tabbed lists and the
     * single list, and decides whether the confirm button is set up.
     */
    private boolean hasTabs;

    /**
     * The confirm button is hidden and disabled until updateConfirmButton sees both legs picked.
     * Pressing it sends the order, with schedule and returnSchedule set, through the CloudManager2
     * query.
     */
    private void setupConfirmClick() {
        naviRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startKingBusQuery();
            }
        });
    }


    /**
     * Builds an ErrorDialog for status and gives it a brand-specific callback. Recoverable errors
     * only dismiss the dialog. An expired session, and for BusTypeUBus a server request error,
     * return to OrderViewActivity. The dialog is shown only while the activity is started and not
     * finishing. A brand other than these two returns without building anything.
     */
    private void showErrorDialog(BookingStatus status, BusBrand type) {
        switch (type) {
            case BusTypeUBus:
                errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
                errorDialog.setCallback(new CloudStatusCallback() {
                    @Override
                    public void onStatus(BookingStatus result) {
                        Intent intent;
                        switch (result) {
                            case CloudManagerStatusNetworkError:
                            case CloudManagerStatusUnknownError:
                            case CloudManagerStatusServerError:
                                if (errorDialog != null && errorDialog.isVisible()) {
                                    errorDialog.dismiss();
                                }
                                break;
                            case CloudManagerStatusSessionExpiredError:
                            case CloudManagerStatusServerRequsetError: {
                                intent = new Intent();
                                intent.putExtra("BusType", BusBrand.BusTypeUBus);
                                intent.setClass(getApplicationContext(), OrderViewActivity.class);
                                // CLEAR_TOP closes every activity above an existing
                                // OrderViewActivity in the task, this one included, so the user
                                // lands back on the order form.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                // The dialog is built but not shown here, so no fragment transaction is committed
                // while the activity is paused, stopped or finishing.
                if (isFinishing() || !isStarted) {
                    return;
                }
                break;
            case BusTypeKingBus:
                errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
                errorDialog.setCallback(new CloudStatusCallback() {
                    @Override
                    public void onStatus(BookingStatus result) {
                        Intent intent;
                        switch (result) {
                            case CloudManagerStatusNetworkError:
                            case CloudManagerStatusUnknownError:
                            case CloudManagerStatusServerError:
                            // Only the BusTypeKingBus callback treats the round-trip bus-type
                            // mismatch as recoverable. It also sends only an expired session back
                            // to the order form.
                            case CloudManagerStatusRoundTripBusTypeMustSameError:
                                if (errorDialog != null && errorDialog.isVisible()) {
                                    errorDialog.dismiss();
                                }
                                break;
                            case CloudManagerStatusSessionExpiredError: {
                                intent = new Intent();
                                intent.putExtra("BusType", BusBrand.BusTypeKingBus);
                                intent.setClass(getApplicationContext(), OrderViewActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                if (isFinishing() || !isStarted) {
                    return;
                }
                break;
            default:
                return;
        }
        // This uses the platform fragment manager, while the round-trip tabs use the support one.
        errorDialog.show(getFragmentManager(), "errorDialog");
    }

    private void setupPagerListener() {
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Installs the result callback on the shared CloudManager2 before sending, so any status the
     * send reports reaches this activity. Each call replaces the previous listener. isCancelled is
     * reset and isRequesting is set only when the loading dialog is actually shown.
     */
    private void startKingBusQuery() {
        // 查詢空位狀況
        kingBusManager.listener = new ResultCallback() {
            @Override
            public void onResult(BookingOrder bookingOrder) {
                // Computed for every status, including intermediate ones, so updateLoadingMessage
                // always shows the latest text.
                statusMessage = StatusMessage.getMessage(bookingOrder.status, getApplicationContext());
                switch (bookingOrder.status) {
                    case CloudManagerStatusDone:
                        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                            loadingDialog.dismiss();
                        }
                        // A result that arrives after a pause, an exit or a user cancel dismisses
                        // the dialog but opens nothing.
                        if (isPendingExit || !isStarted) {
                            return;
                        }
                        if (isCancelled) {
                            return;
                        }
                        // The checks read order, the object passed to sendBusChoice, not the
                        // callback argument. A map counts as empty only when both lists have size
                        // 0. For example, seats 0 and availableSeats 3 passes, while 0 and 0 shows
                        // the session-expired dialog.
                        if (order.isRoundTrip){
                            if ((order.seatMap.seats == null) || (order.seatMap.availableSeats == null) ||
                                    ((order.seatMap.seats.size() == 0) && (order.seatMap.availableSeats.size() == 0)) ||
                                    ((order.returnSeatMap.seats.size() == 0) && (order.returnSeatMap.availableSeats.size() == 0))) {
                                showErrorDialog(BookingStatus.CloudManagerStatusSessionExpiredError, busType);
                                return;
                            }
                        } else {
                            if ((order.seatMap.seats == null) || (order.seatMap.availableSeats == null) ||
                                    ((order.seatMap.seats.size() == 0) && (order.seatMap.availableSeats.size() == 0))) {
                                showErrorDialog(BookingStatus.CloudManagerStatusSessionExpiredError, busType);
                                return;
                            }
                        }
                        openSeatView();
                        break;
                    // Intermediate steps keep the dialog open and only change its text.
                    case CloudManagerStatusSelectBus:
                    case CloudManagerStatusSendData:
                        updateLoadingMessage();
                        break;
                    case CloudManagerStatusNetworkError:
                    case CloudManagerStatusUnknownError:
                    case CloudManagerStatusServerError:
                    case CloudManagerStatusRoundTripBusTypeMustSameError:
                        if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                            loadingDialog.dismiss();
                        }
                        showErrorDialog(bookingOrder.status, busType);
                        break;
                    default:
                        break;
                }
            }
        };
        // The second argument is always false from this activity.
        kingBusManager.sendBusChoice(order, false);
        loadingDialog.setMessage(getString(R.string.loading));
        if (!isFinishing() && isStarted) {
            loadingDialog.show();
            isCancelled = false;
            isRequesting = true;
        }
    }

    /**
     * The order is marshalled into the Intent, so the seat screen works on its own instance.
     * Changes made there do not reach this activity's order.
     */
    private void openSeatView() {
        // Seat navigation start
        Intent seatIntent = new Intent(getApplicationContext(), BusSeatViewActivity.class);
        seatIntent.putExtra("orderObject", order);
        seatIntent.putExtra("busType", BusBrand.BusTypeKingBus);
        startActivity(seatIntent);
        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
        // Seat navigation end
    }

    /**
     * Attaches and loads the banner in R.id.banner. startUBusQuery later passes a different
     * listener to setAdListener, one that opens the ticket view when an interstitial closes.
     */
    private void setupAds() {
        adManager = AdManager.getInstance(getApplicationContext());
        adView = findViewById(R.id.banner);
        attachAdView(this);
        adManager.setupBanner(adView);
        adManager = AdManager.getInstance(getApplicationContext());
        adManager.loadBanner();
        adManager.setAdListener(new AdEventListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailed() {

            }

            @Override
            public void onAdOpened() {
                HashMap<String, String> params = new HashMap<>();
                params.put("From Mode", "Ticket Mode");
            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * Copies the booker details, trip times, deadline and fare from bookingOrder into the shared
     * ticketRecord and returns that same instance. orderId is stored both as the UBus order id and
     * as the order id, and the brand tag is fixed to "UBus".
     */
    private BookingInfo fillTicketRecord(BookingOrder bookingOrder) {
        ticketRecord.setBookerName(bookingOrder.details.userName);
        ticketRecord.setBookerId(bookingOrder.details.userId);
        ticketRecord.setTicketNumber(bookingOrder.details.ticketNumber);
        ticketRecord.setBookerMobile(bookingOrder.details.userMobile);
        ticketRecord.setStationName(bookingOrder.station);
        ticketRecord.setDepartDate(bookingOrder.departDate);
        ticketRecord.setDepartTime(bookingOrder.departTime);
        ticketRecord.setExpirationDate(bookingOrder.expirationDate);
        ticketRecord.setExpirationTime(bookingOrder.expirationTime);
        ticketRecord.setDepartureDateText(bookingOrder.departureDateText);
        ticketRecord.setOutboundRoute(bookingOrder.outboundRoute);
        ticketRecord.setPaymentDeadline(bookingOrder.paymentDeadline);
        // The seat lists are stored as single joined strings. The ArrayList casts require those
        // fields to hold ArrayLists at runtime.
        ticketRecord.setSeatTypesOutbound(ListStringUtils.joinList(((ArrayList) bookingOrder.seatTypesOutbound)));
        ticketRecord.setSeatNumbersOutbound(ListStringUtils.joinList(((ArrayList) bookingOrder.seatNumbersOutbound)));
        ticketRecord.setSeatPricesOutbound(ListStringUtils.joinList(((ArrayList) bookingOrder.seatPricesOutbound)));
        ticketRecord.setUBusOrderId(bookingOrder.orderId);
        ticketRecord.setTotalFare(bookingOrder.totalFare);
        ticketRecord.setOrderId(bookingOrder.orderId);
        ticketRecord.setBrandTag("UBus");

        return ticketRecord;
    }

    /**
     * Precondition: the Intent carries "busType" and an "orderObject" whose formData is non-null,
     * because both are dereferenced immediately. The matching manager is obtained here, and the
     * interstitial counter is advanced once per creation.
     */
    private void initData() {

        toast = new Toast(getApplicationContext());

        intent = getIntent();

        busType = (BusBrand) intent.getSerializableExtra("busType");
        order = intent.getParcelableExtra("orderObject");
        // HashMap.clone is shallow: the map is new, but keys and values are shared with
        // order.formData. Each later restore clones this copy again so it is never handed out
        // directly.
        originalParams = (HashMap) order.formData.clone();
        // backupOrder shares references with order, so changes to those lists or details through
        // either object are seen by both.
        backupOrder = new BookingOrder();
        backupOrder.departSchedules = order.departSchedules;
        backupOrder.expirationTime = order.expirationTime;
        backupOrder.status = order.status;
        backupOrder.extraInfo = order.extraInfo;
        backupOrder.scheduleNos = order.scheduleNos;
        backupOrder.details = order.details;
        hasTabs = order.isRoundTrip;

        Map<String, String> params;
        String value;
        // Only the manager for the given brand is fetched. Any other brand leaves both managers
        // null.
        switch (busType) {
            case BusTypeKingBus:
                kingBusManager = CloudManager2.getInstance(getApplicationContext());
                params = new HashMap<>();
                value = getString(R.string.kBus);
                params.put("busListViewType", value);
                getString(R.string.busListViewPageView);
                break;
            case BusTypeUBus:
                uBusManager = BookingController.getInstance(getApplicationContext());
                params = new HashMap<>();
                value = getString(R.string.uBus);
                params.put("busListViewType", value);
                getString(R.string.busListViewPageView);
                break;
            default:
                break;
        }
        backToLastStep = false;
        ticketStore = new OrderRecorder(getApplicationContext());
        ticketRecord = new BookingInfo();

        // Counter wraps back to 0 after reaching 1
        int counter = AppPreferences.getPreferences(getApplicationContext()).getInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 0);
        // With the stored value 0 the counter becomes 1, and with 1 it becomes 0. Any stored value
        // of 1 or more resets to 0.
        if (counter < 1) {
            counter++;
        } else {
            counter = 0;
        }
        // commit() writes the preference synchronously before initData returns.
        AppPreferences.getPreferences(getApplicationContext()).edit().putInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", counter).commit();
    }

    /**
     * Used only by the single list. Integer.valueOf on vacancy throws NumberFormatException if the
     * string is not a whole number. A vacancy of 0 or less shows the no-seats message instead of
     * querying.
     */
    private void setupListClick() {
        busListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BusSchedule schedule;
                schedule = new BusSchedule();
                switch (busType) {
                    case BusTypeKingBus:
                        // Position 0 is the header view, so row n maps to departSchedules[n - 1]. For
                        // example, tapping position 3 selects departSchedules[2] and stores index "2".
                        if (position > 0) {
                            schedule = order.departSchedules.get(position - 1);
                            // BusTypeKingBus also copies the schedule's busType onto the order
                            // before the query.
                            if (Integer.valueOf(schedule.vacancy) > 0) {
                                if (position > 0) {
                                    schedule.listIndex = String.valueOf(position - 1);
                                    order.schedule = schedule;
                                    order.busType = schedule.busType;
                                    startKingBusQuery();
                                }
                            } else {
                                MessageHelper.showMessage(BusListViewActivity.this, msgView, 192, getString(R.string.busListNoSeats));
                            }

                        }
                        break;
                    // BusTypeUBus also needs a schedule number at the same index. If scheduleNos
                    // is null or too short, the tap does nothing. For example, tapping position 3
                    // needs scheduleNos.size() to be greater than 2.
                    case BusTypeUBus:

                        if (position > 0) {
                            schedule = order.departSchedules.get(position - 1);

                            if (Integer.valueOf(schedule.vacancy) > 0) {
                                if (position > 0) {
                                    // After returning from the seat view, formData is reset to the
                                    // copy taken on entry so the new query starts from the same
                                    // formData.
                                    if (backToLastStep) {
                                        // The clone keeps originalParams itself unchanged for the
                                        // next restore.
                                        order.formData = (HashMap) originalParams.clone();
                                    }

                                    schedule.listIndex = String.valueOf(position - 1);

                                    if (order.scheduleNos != null && order.scheduleNos.size() > (position - 1)) {
                                        schedule.scheduleNo = order.scheduleNos.get(position - 1);
                                        order.schedule = schedule;
                                        startUBusQuery();
                                    }
                                }
                            } else {
                                MessageHelper.showMessage(BusListViewActivity.this, msgView, 192, getString(R.string.busListNoSeats));
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The header is inflated with attachToRoot false and added before setAdapter, which makes it
     * list position 0 and shifts every schedule row down by one. The BusTypeUBus header shows the
     * trip date after a full-width colon.
     */
    private void setupSingleList() {
        ViewGroup header;
        busListView = findViewById(R.id.buslistListView);

        switch (busType) {
            case BusTypeKingBus:
                header = (ViewGroup) layoutInflater.inflate(R.layout.activity_buslist_kbus_header_view, busListView, false);
                busListView.addHeaderView(header);
                break;
            case BusTypeUBus:
                header = (ViewGroup) layoutInflater.inflate(R.layout.activity_buslist_ubus_header_view, busListView, false);
                busListView.addHeaderView(header);
                TextView dateTextView = header.findViewById(R.id.uBuslistDateTextView);
                dateTextView.setText(getString(R.string.busListDate) + "：" + order.tripInfo.dateText);
                break;
            default:
                break;
        }

        busAdapter = new BusListAdapter(this, order.departSchedules, busType);
        busListView.setAdapter(busAdapter);
        // The click listener is attached only after the adapter, so positions already include the
        // header.
        setupListClick();
    }

    private void initMsgView() {
        msgView = findViewById(R.id.msgView);
    }

    /**
     * Sets the title and back button. The back button returns result 44 with
     * "isBackToOrderViewLastStep" true, exactly as the hardware back key does in onKeyDown. The
     * right button starts disabled and, for round trips, also invisible until both legs are
     * picked.
     */
    private void initNavBar() {
        navigationView = findViewById(R.id.orderViewNavi);
        CustomButtom view = findViewById(R.id.naviRightBtn);
        view.setEnabled(false);

        //title
        naviTitle = findViewById(R.id.naviTitleText);
        naviTitle.setText(R.string.busListTitle);
        naviTitle.setTextColor(Color.WHITE);

        //left button
        naviLeftButton = findViewById(R.id.naviLeftBtn);
        Bitmap btnImg = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
        naviLeftButton.setImageBitmap(btnImg);

        naviLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isBackToOrderViewLastStep", true);
                intent.putExtras(bundle);
                setResult(44, intent);
                finish();
                overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }
        });
        // Only a round trip configures naviRightButton and its click handler.
        if (hasTabs) {
            //right button
            naviRightButton = findViewById(R.id.naviRightBtn);
            Bitmap doneBtnImg = BitmapFactory.decodeResource(getResources(), R.drawable.navi_done);
            naviRightButton.setImageBitmap(doneBtnImg);
            naviRightButton.setVisibility(View.INVISIBLE);
            naviRightButton.setEnabled(false);
            setupConfirmClick();
        }


    }

    /**
     * The key listener returns true for every key, so the dialog never handles back itself. A
     * request is cancelled only through the two-step press below. Only the ACTION_DOWN of back is
     * acted on, so a single press is not counted twice.
     */
    private void setupLoadingDialog() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Each first-stage press shows the hint and posts another 200 ms timeout.
                    // Presses inside that window only repeat the hint.
                    if (isRequesting) {
                        if (toast.getView() == null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.msgCancelRequest), Toast.LENGTH_SHORT).show();
                            handler.postDelayed(cancelTimeoutRunnable, 200);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.msgCancelRequest), Toast.LENGTH_SHORT).cancel();
                        // With isCancelled set, a Done result that arrives afterwards returns
                        // without opening the seat or ticket screen.
                        isCancelled = true;

                        // Cancelling depends on the brand. KingBus drops its pending requests.
                        // UBus cancels all requests and gets formData filled from the params
                        // copied on entry.
                        if (busType == BusBrand.BusTypeKingBus) {
                            kingBusManager.cancelPendingRequests();
                        } else {
                            // Every branch other than BusTypeKingBus cancels through uBusManager
                            // and rebuilds formData as a new map filled from a clone of
                            // originalParams.
                            uBusManager.cancelAll();

                            order.formData = new HashMap();
                            HashMap params = (HashMap) originalParams.clone();
                            order.formData.putAll(params);
                        }
                        loadingDialog.dismiss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * For a round trip, builds two RoundTripListFragments, each with its own adapter over
     * departSchedules or returnSchedules. Otherwise the tab pager is hidden and the single list is
     * used. Both tab handlers call updateConfirmButton after every tap, header taps included.
     */
    private void setupTabs() {
        if (hasTabs) {
            tabLayout = findViewById(R.id.tabs);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // The first tab, for the outbound leg, is selected at start.
            tabLayout.addTab(tabLayout.newTab().setText("去程"), true);
            tabLayout.addTab(tabLayout.newTab().setText("回程"), false);

            viewPager = findViewById(R.id.pager);
            TabPagerAdapter pagerAdapter = new TabPagerAdapter(this.getSupportFragmentManager());
            goFragment = new RoundTripListFragment();
            goAdapter = new BusListAdapter(this, order.departSchedules, busType);
            goFragment.setData(goAdapter, busType);
            goFragment.setItemClickHandler(new ItemClickHandler() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Positions are offset by one, as in setupListClick.
                    if (position > 0) {
                        BusSchedule schedule = order.departSchedules.get(position - 1);

                        if (Integer.valueOf(schedule.vacancy) > 0) {
                            if (position > 0) {
                                schedule.listIndex = String.valueOf(position - 1);
                                order.schedule = schedule;
                                order.busType = schedule.busType;
                                // The outbound tap sets schedule and busType. The return tap below
                                // sets returnSchedule and selectedBusType.
                                view.setSelected(true);
                                goAdapter.notifyDataSetChanged();

                                // After picking the outbound bus, the pager jumps to the return
                                // tab only if no return bus has been picked yet. returnSchedule
                                // must already be non-null here.
                                if (order.returnSchedule.listIndex == null) {
                                    viewPager.setCurrentItem(1);
                                }
                            }
                        }
                    }
                    updateConfirmButton();
                }
            });
            pagerAdapter.addFragment(goFragment, "去程");

            returnFragment = new RoundTripListFragment();
            returnAdapter = new BusListAdapter(this, order.returnSchedules, busType);
            returnFragment.setData(returnAdapter, busType);
            returnFragment.setItemClickHandler(new ItemClickHandler() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (position > 0) {
                        BusSchedule schedule = order.returnSchedules.get(position - 1);

                        if (Integer.valueOf(schedule.vacancy) > 0) {
                            if (position > 0) {
                                schedule.listIndex = String.valueOf(position - 1);
                                order.returnSchedule = schedule;
                                order.selectedBusType = schedule.busType;
                                view.setSelected(true);
                                returnAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    updateConfirmButton();
                }
            });
            pagerAdapter.addFragment(returnFragment, "回程");

            // setupWithViewPager rebuilds the tabs from the pager adapter, so the adapter's page
            // titles decide what the tabs show.
            viewPager.setAdapter(pagerAdapter);
            tabLayout.setupWithViewPager(viewPager);
            setupPagerListener();
        } else {
            findViewById(R.id.buslist_tab_pager).setVisibility(View.GONE);
            setupSingleList();
        }
    }

    /**
     * The order matters. layoutInflater must exist before setupTabs inflates a header, and
     * initNavBar must run before setupTabs so that naviRightButton is set before any tab tap
     * reaches updateConfirmButton.
     */
    private void initViews() {
        layoutInflater = getLayoutInflater();
        initNavBar();
        initMsgView();
        setupTabs();
        setupLoadingDialog();
        setupAds();
    }

    /**
     * Needs order.schedule and order.returnSchedule to be non-null. Once shown, the button is
     * never hidden or disabled again here.
     */
    private void updateConfirmButton() {
        if (order.schedule.listIndex != null && order.returnSchedule.listIndex != null) {
            naviRightButton.setVisibility(View.VISIBLE);
            naviRightButton.setEnabled(true);
        }
    }

    /**
     * Like startKingBusQuery, this installs the callback before sending. requestQuantity receives
     * the current isCancelled, which is still true after a previous cancel. The flag is reset only
     * afterwards, when the loading dialog is shown.
     */
    private void startUBusQuery() {
        uBusManager.listener = new ResultCallback() {
            public void onResult(final BookingOrder bookingOrder) {
                statusMessage = StatusMessage.getMessage(bookingOrder.status, getApplicationContext());
                switch (bookingOrder.status) {
                    case CloudManagerStatusDone:
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        // Seats chosen on the site (checkSeat) go on to seat selection and expect a
                        // result (request 4, handled in onActivityResult). Otherwise the order is
                        // booked: it is saved and goes straight to the ticket view.
                        if (bookingOrder.checkSeat) {
                            // This result came from a live request, so backToLastStep is cleared
                            // until the seat view reports a step back again.
                            backToLastStep = false;
                            if (isPendingExit || !isStarted) {
                                return;
                            }
                            if (isCancelled) {
                                return;
                            }
                            // A seat map whose lists are both empty is treated as an expired
                            // session.
                            if (bookingOrder.seatMap.seats.size() == 0 && bookingOrder.seatMap.availableSeats.size() == 0) {
                                showErrorDialog(BookingStatus.CloudManagerStatusSessionExpiredError, busType);
                                return;
                            }

                            Intent intent = new Intent(getApplicationContext(), BusSeatViewActivity.class);
                            intent.putExtra("orderObject", bookingOrder);
                            intent.putExtra("busType", BusBrand.BusTypeUBus);
                            // Request code 4 is the one onActivityResult matches.
                            startActivityForResult(intent, 4);

                        } else {
                            // Order matters here: the record is saved first, then findUBusRecordId
                            // returns the row id that becomes the current id.
                            ticketStore.saveRecord(fillTicketRecord(bookingOrder));
                            long rowId = ticketStore.findUBusRecordId(bookingOrder.orderId);
                            ticketStore.updateRecord(rowId);

                            // This replaces the listener set in setupAds. When the interstitial
                            // closes, the ticket view opens unless the activity is exiting.
                            adManager.setAdListener(new AdEventListener() {
                                @Override
                                public void onAdLoaded() {

                                }

                                @Override
                                public void onAdFailed() {

                                }

                                @Override
                                public void onAdOpened() {
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("From Mode", "Ticket Mode");
                                }

                                @Override
                                public void onAdClosed() {
                                    if (!isPendingExit) {
                                        Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);
                                        // NEW_TASK with CLEAR_TASK empties the task, so back from
                                        // the ticket view cannot return to this list.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.putExtra("orderObject", bookingOrder);
                                        intent.putExtra("busType", BusBrand.BusTypeUBus);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                                    }
                                }
                            });
                            // With a loaded ad, the ticket view opens only from onAdClosed. If
                            // the activity is not started, orderCompleted is set so onResume sends
                            // the user home instead.
                            if (adManager.isInterstitialReady()) {
                                if (isStarted) {
                                    adManager.showInterstitial(BusListViewActivity.this);
                                } else {
                                    orderCompleted = true;
                                }
                                return;
                            } else {
                                // Without a ready ad the ticket view opens directly, but only
                                // while started. When paused, orderCompleted makes onResume go
                                // home instead.
                                if (isPendingExit) {
                                    return;
                                }
                                if (!isStarted) {
                                    orderCompleted = true;
                                    return;
                                } else {
                                    Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    intent.putExtra("orderObject", bookingOrder);
                                    intent.putExtra("busType", BusBrand.BusTypeUBus);
                                    startActivity(intent);
                                }
                            }
                        }
                        // Reached after the seat view or the direct ticket view is started, and
                        // also when an earlier branch started nothing.
                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                        break;
                    // BusTypeUBus reports more intermediate steps than BusTypeKingBus. Each one
                    // only updates the dialog text.
                    case CloudManagerStatusSelectBus:
                    case CloudManagerStatusSendData:
                    case CloudManagerStatusSelectSeat:
                    case CloudManagerStatusSelectTicket:
                    case CloudManagerStatusConfirmTicket:
                        updateLoadingMessage();
                        break;
                    case CloudManagerStatusNetworkError:
                    case CloudManagerStatusUnknownError:
                    // Unlike the BusTypeKingBus query, an expired session and a server request
                    // error also take the error path here.
                    case CloudManagerStatusSessionExpiredError:
                    case CloudManagerStatusServerError:
                    case CloudManagerStatusServerRequsetError:
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        showErrorDialog(bookingOrder.status, busType);
                        break;
                    default:
                        break;
                }
            }
        };
        uBusManager.requestQuantity(order, isCancelled);
        loadingDialog.setMessage(getString(R.string.loading));
        if (!isFinishing() && isStarted) {
            loadingDialog.show();
            isCancelled = false;
            isRequesting = true;
        }
    }

    /**
     * Result callbacks may run off the main thread, so the dialog text is set through
     * runOnUiThread. statusMessage is read when the runnable runs, so a later status can supersede
     * an earlier one before it is shown.
     */
    private void updateLoadingMessage() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.setMessage(statusMessage);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result 45 for request 4 (the round-trip seat view) is handled. It records whether
        // the user stepped back and restores formData from the entry copy.
        switch (resultCode) {
            case 45:
                switch (requestCode) {
                    case 4: {
                        if (data != null) {
                            // A missing key reads as false. A non-null data must carry extras, or
                            // getExtras() returns null.
                            backToLastStep = data.getExtras().getBoolean("isBackToLastStep");

                            // formData is restored from the entry copy whether or not the user
                            // stepped back.
                            order.formData = (HashMap) originalParams.clone();
                        }

                        break;
                    }
                }
                break;
        }
    }

    /**
     * initData must run before initViews, because the views read order, busType and hasTabs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buslist_view);

        appVersion = "2.5.9";
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes any pending timeout so it does not run after the activity is destroyed.
        if (handler != null) {
            handler.removeCallbacks(cancelTimeoutRunnable);
        }
    }

    /**
     * Back always finishes with result 44 and "isBackToOrderViewLastStep" true, matching the
     * navigation bar's back button. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isBackToOrderViewLastStep", true);
            intent.putExtras(bundle);
            setResult(44, intent);
            finish();
            overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Cleared before super so result callbacks treat the activity as not started from now on.
        // onResume and onStart set the flag again.
        isStarted = false;
        super.onPause();
    }

    /**
     * isStarted is set after super. An order that completed while paused, or a missing order,
     * sends the user to HomeActivity on a cleared task. For example, a booking that finishes
     * during a pause sets orderCompleted, and on resume the home screen opens with the
     * one-order-completed toast.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStarted = true;

        if (order == null || orderCompleted) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);

            if (orderCompleted) {
                Toast.makeText(this, getString(R.string.oneOrderCompleted), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Set before super, so results that arrive from here on may show UI.
     */
    @Override
    protected void onStart() {
        isStarted = true;
        super.onStart();
    }

    /**
     * Cleared before super, matching onPause, so late results open no screens or dialogs.
     */
    @Override
    protected void onStop() {
        isStarted = false;
        super.onStop();
    }
}
