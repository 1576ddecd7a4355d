/*
 * Lets the user pick seats for a bus booking order received through the launch intent, then
 * forwards that order to ConfirmViewActivity. onCreate reads the order and bus brand first, then
 * builds the views. A one-way order uses a single seat list. A round-trip order uses two pager
 * tabs, one for departure and one for return, each with its own SeatAdapter. Every adapter reports
 * selections through a SeatSelectListener, which replaces the shared bookingOrder, so the done
 * button always forwards the most recently reported order. Back, from either the navigation bar or
 * the hardware key, closes the screen with result code 45.
 */
package com.jj.twbus.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import java.util.HashMap;

import ads.AdEventListener;
import ads.AdManager;
import app.ticket.SeatAdapter;
import app.ticket.TabPagerAdapter;
import ticket.booking.BookingController;
import ticket.booking.CloudManager2;
import message.MessageHelper;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusType;
import listener.SeatSelectListener;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import app.fenrafen.ui.SeatListFragment;
import app.util.DensityUtil;

/**
 * Only the launch intent, the layout and the lifecycle callbacks below drive this activity; the
 * class is marked deprecated.
 */
@Deprecated
public class BusSeatViewActivity extends BaseActivity {
    boolean isForeground = false;
    /**
     * When onResume finds this flag set, it sends the user back to HomeActivity and shows a
     * completed-order toast.
     */
    boolean isOrderCompleted = false;
    private ListView seatListView;
    private SeatAdapter seatAdapter;
    private BookingOrder bookingOrder;
    private BusBrand busBrand;
    private CustomButtom backButton;
    private TextView titleTextView;
    private Intent startIntent;
    private LayoutInflater inflater;
    private BookingController bookingController;
    private CloudManager2 cloudManager;
    private ProgressDialog progressDialog;
    private View messageView;
    private TextView selectedSeatCounterTextView;
    private CustomButtom doneButton;
    private OrderRecorder orderRecorder;
    private BookingInfo bookingInfo;
    private String appVersion;
    private boolean isRoundTrip;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SeatListFragment departureFragment;
    private SeatListFragment returnFragment;
    /**
     * Round-trip mode only: one adapter per leg, and each adapter's listener writes the matching
     * selected-count field below.
     */
    private SeatAdapter departureSeatAdapter;
    private SeatAdapter returnSeatAdapter;
    private View singleView;
    private View roundTripView;
    /**
     * Holds the last position reported by the departure listener and is used as that leg's seat
     * count. It is compared with kBusTotal to decide the done button and the tab switch.
     */
    private int departureSelectedCount;
    private int returnSelectedCount;

    private void setRightButtonListener() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty departSeats list means nothing was picked, so an error message is shown
                // instead of moving on. The message sits 36 dp into messageView.
                if (bookingOrder.departSeats.size() > 0) {
                    Intent intent;
                    // Only KingBus and UBus move forward. Any other brand falls through the
                    // switch, and a click then does nothing. Both cases send the same two extras
                    // and differ only in the brand value.
                    switch (busBrand) {
                        case BusTypeKingBus:
                            intent = new Intent(getApplicationContext(), ConfirmViewActivity.class);
                            intent.putExtra("orderObject", bookingOrder);
                            intent.putExtra("busType", BusBrand.BusTypeKingBus);
                            startActivity(intent);
                            overridePendingTransition(R.anim.horizon_slide_in_left,
                                    R.anim.horizon_slide_in_right);
                            break;

                        case BusTypeUBus:
                            intent = new Intent(getApplicationContext(), ConfirmViewActivity.class);
                            intent.putExtra("orderObject", bookingOrder);
                            intent.putExtra("busType", BusBrand.BusTypeUBus);
                            startActivity(intent);
                            overridePendingTransition(R.anim.horizon_slide_in_left,
                                    R.anim.horizon_slide_in_right);
                            break;
                    }
                } else {
                    MessageHelper.showMessage(
                            BusSeatViewActivity.this,
                            messageView,
                            DensityUtil.dpToPx(BusSeatViewActivity.this, 36.0f),
                            getString(R.string.busSeatUnKnownError));
                }
            }
        });
    }

    private void initAds() {
        // adManager and adView are not declared in this class, so they come from BaseActivity.
        adManager = AdManager.getInstance(getApplicationContext());

        adView = findViewById(R.id.banner);
        attachAdView(this);

        // The ad view is handed to the manager before loadBanner so the loaded ad has a view to show
        // in.
        adManager.setupBanner(adView);

        adManager = AdManager.getInstance(getApplicationContext());
        adManager.loadBanner();
        adManager
                .setAdListener(new AdEventListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailed() {
                    }

                    @Override
                    public void onAdOpened() {

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("From Mode", "Ticket Mode");
                    }

                    @Override
                    public void onAdClosed() {
                    }

                });
    }

    /**
     * Reads the same "busType" and "orderObject" keys that the done button writes for
     * ConfirmViewActivity. It must run before initViews, because every setup step reads
     * bookingOrder or busBrand.
     */
    private void initFromIntent() {
        startIntent = getIntent();
        busBrand = (BusBrand) startIntent.getSerializableExtra("busType");
        bookingOrder = startIntent
                .getParcelableExtra("orderObject");

        isRoundTrip = bookingOrder.isRoundTrip;
        // The brand decides which singleton is fetched: CloudManager2 for KingBus,
        // BookingController for UBus. Any other brand gets neither.
        switch (busBrand) {
            case BusTypeKingBus:
                cloudManager = CloudManager2
                        .getInstance(getApplicationContext());
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("seatListViewType",
                        getString(R.string.kBus));
                getString(R.string.seatListViewPageView);
                break;

            case BusTypeUBus:
                bookingController = BookingController.getInstance(getApplicationContext());
                params = new HashMap<String, String>();
                params.put("seatListViewType",
                        getString(R.string.uBus));
                getString(R.string.seatListViewPageView);
                break;

            default:
                break;
        }

        // A new recorder and booking info are created on each launch. They are not shared with
        // earlier screens.
        orderRecorder = new OrderRecorder(getApplicationContext());
        bookingInfo = new BookingInfo();
    }

    /**
     * Used only for one-way orders. It must run before setupSeatList, because the counter view it
     * looks up is handed to the single-list adapter.
     */
    private void setupSelectedSeatCounter() {
        switch (busBrand) {
            case BusTypeKingBus:
                selectedSeatCounterTextView = findViewById(R.id.seatListSelectedSeatCounterTextView);
                // KingBus counts against kBusTotal, UBus against uBusTotal. With kBusTotal 3 the
                // text ends in "(0/3)".
                String text = getString(R.string.busSeatSelected) + "(0/"
                        + String.valueOf(bookingOrder.ticketCount.kBusTotal) + ")";
                selectedSeatCounterTextView.setText(text);

                TextView subTitleTextView = findViewById(R.id.rightSubTitleTextView);
                // Only four-row KingBus coaches change the subtitle. Every other case keeps the
                // subtitle from the layout.
                if (bookingOrder.busType == BusType.kBusTypeFourRow) {
                    subTitleTextView.setText(R.string.busSeatDouble);
                }
                break;

            case BusTypeUBus:
                // For UBus the same counter view is used, but the total shown comes from
                // uBusTotal. With uBusTotal 2 the text ends in "(0/2)".
                selectedSeatCounterTextView = findViewById(R.id.seatListSelectedSeatCounterTextView);
                String uText = getString(R.string.busSeatSelected) + "(0/"
                        + String.valueOf(bookingOrder.ticketCount.uBusTotal) + ")";
                selectedSeatCounterTextView.setText(uText);

                break;

            default:
                break;
        }
    }

    private void setupSeatList() {
        seatListView = findViewById(R.id.seatListListView);
        // The adapter receives the counter view and the done button. The final false matches the
        // departure adapter in round-trip mode, while the return adapter passes true.
        seatAdapter = new SeatAdapter(BusSeatViewActivity.this,
                bookingOrder, selectedSeatCounterTextView, doneButton, busBrand, false);
        seatAdapter.setListener(new SeatSelectListener() {
            @Override
            public void onSeatsSelected(BookingOrder order, int position) {
                // Swapping in the reported order keeps the done button's click handler in step
                // with the list, since the handler reads bookingOrder when clicked.
                bookingOrder = order;
            }
        });
        seatListView.setAdapter(seatAdapter);

        if (bookingOrder.isRoundTrip) {
            seatListView.setVisibility(View.GONE);
        }
    }

    private void setupMessageView() {
        messageView = findViewById(R.id.msgView);
        // Round-trip orders hide the message strip, so only one-way orders show it.
        if (bookingOrder.isRoundTrip) {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Must run before the seat lists are built, because doneButton is handed to every SeatAdapter
     * and gets its click handler here.
     */
    private void setupNaviBar() {
        navigationView = findViewById(R.id.orderViewNavi);
        doneButton = findViewById(R.id.naviRightBtn);

        Bitmap naviCompButtonIamge = BitmapFactory.decodeResource(
                getResources(), R.drawable.navi_done);
        doneButton.setImageBitmap(naviCompButtonIamge);
        // The done button starts hidden and disabled. In round-trip mode the leg listeners are
        // what show and enable it.
        doneButton.setVisibility(View.INVISIBLE);
        doneButton.setEnabled(false);

        setRightButtonListener();

        titleTextView = findViewById(R.id.naviTitleText);
        titleTextView.setText(R.string.busSeatTitle);
        titleTextView.setTextColor(Color.WHITE);

        backButton = findViewById(R.id.naviLeftBtn);
        Bitmap naviBackButtonImage = BitmapFactory.decodeResource(
                getResources(), R.drawable.navi_back);

        backButton.setImageBitmap(naviBackButtonImage);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                Bundle data = new Bundle();
                data.putBoolean("isBackToBusListLastStep", true);
                resultIntent.putExtras(data);
                // Reports result code 45 with isBackToBusListLastStep set to true. onKeyDown sends
                // the same result for the hardware back key, so keep the two alike.
                setResult(45, resultIntent);
                BusSeatViewActivity.this.finish();
                overridePendingTransition(R.anim.horizon_slide_out_left,
                        R.anim.horizon_slide_out_right);
            }
        });
    }

    private void setupProgressDialog() {
        // The dialog blocks dismissal both by touching outside it and by pressing back.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    private void setupRoundTripTabs() {
        if (isRoundTrip) {
            singleView = findViewById(R.id.seatlist_single_view);
            singleView.setVisibility(View.GONE);
            tabLayout = findViewById(R.id.tabs);
            tabLayout.bringToFront();
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            // The departure tab is selected first. Its page is at pager index 0 and the return
            // page is at index 1.
            tabLayout.addTab(tabLayout.newTab().setText("去程"), true);
            tabLayout.addTab(tabLayout.newTab().setText("回程"), false);

            viewPager = findViewById(R.id.pager);
            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

            departureFragment = new SeatListFragment();
            // The counter view passed here is null. Instead, each fragment receives its count
            // through updateSelectedCount in the listener.
            departureSeatAdapter = new SeatAdapter(
                    BusSeatViewActivity.this, bookingOrder, null,
                    doneButton, busBrand, false);
            departureSeatAdapter.setListener(new SeatSelectListener() {
                @Override
                public void onSeatsSelected(BookingOrder order, int position) {
                    bookingOrder = order;
                    departureSelectedCount = position;
                    departureFragment.updateSelectedCount(position);

                    // The done button shows only when both legs reach kBusTotal exactly. With
                    // kBusTotal 2, departure 2 and return 1 keep it hidden and disabled; the
                    // return listener repeats this check, so the two must stay alike.
                    if (departureSelectedCount == bookingOrder.ticketCount.kBusTotal
                            && returnSelectedCount == bookingOrder.ticketCount.kBusTotal) {

                        doneButton.setEnabled(true);
                        doneButton.setVisibility(View.VISIBLE);
                    } else {
                        doneButton.setEnabled(false);
                        doneButton.setVisibility(View.INVISIBLE);
                    }

                    // Departure seats complete: move on to the return tab
                    if (departureSelectedCount == bookingOrder.ticketCount.kBusTotal
                            && returnSelectedCount == 0) {
                        // The pager moves to the return page only when departure is full and no
                        // return seat has been picked. With kBusTotal 2, departure reaching 2
                        // while return is still 0 switches pages; if return already has 1, the
                        // view stays where it is.
                        viewPager.setCurrentItem(1);
                    }
                }
            });
            departureFragment.setData(departureSeatAdapter, bookingOrder, busBrand, false);
            adapter.addFragment(departureFragment, "去程");

            returnFragment = new SeatListFragment();
            returnSeatAdapter = new SeatAdapter(
                    BusSeatViewActivity.this, bookingOrder, null,
                    doneButton, busBrand, true);
            // The return adapter is built the same way as the departure adapter, except for the
            // true flag.
            returnSeatAdapter.setListener(new SeatSelectListener() {
                @Override
                public void onSeatsSelected(BookingOrder order, int position) {
                    bookingOrder = order;
                    returnSelectedCount = position;
                    returnFragment.updateSelectedCount(position);
                    if (departureSelectedCount == bookingOrder.ticketCount.kBusTotal
                            && returnSelectedCount == bookingOrder.ticketCount.kBusTotal) {
                        doneButton.setEnabled(true);
                        doneButton.setVisibility(View.VISIBLE);
                    } else {
                        doneButton.setEnabled(false);
                        doneButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
            returnFragment.setData(returnSeatAdapter, bookingOrder, busBrand, true);

            adapter.addFragment(returnFragment, "回程");
            viewPager.setAdapter(adapter);
            // setupWithViewPager ties the tabs to the pager's pages, so selecting a tab and
            // swiping pages stay linked.
            tabLayout.setupWithViewPager(viewPager);

        } else {
            // One-way orders hide the tab pager and use the single list instead.
            View tabPager = findViewById(R.id.seatlist_tab_pager);
            tabPager.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters here: the navigation bar must exist before either seat-list path, because both
     * paths pass doneButton on. The one-way path must also build its counter before its list.
     */
    private void initViews() {
        inflater = getLayoutInflater();

        setupNaviBar();

        setupMessageView();

        // One-way orders hide the round-trip container and build the single list. Round-trip
        // orders are handled further down by setupRoundTripTabs.
        if (!bookingOrder.isRoundTrip) {
            roundTripView = findViewById(R.id.seatlist_roundtrip_view);
            roundTripView.setVisibility(View.GONE);
            setupSelectedSeatCounter();
            setupSeatList();
        }

        setupProgressDialog();

        if (bookingOrder.isRoundTrip) {
            setupRoundTripTabs();
        }

        initAds();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_seatlist_view);
        appVersion = "2.5.9";

        initFromIntent();

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            // Matches the navigation back button: result 45, the isBackToBusListLastStep extra,
            // and the same slide-out animation. Returning true stops the default back handling.
            case KeyEvent.KEYCODE_BACK:
                Intent resultIntent = new Intent();
                Bundle data = new Bundle();
                data.putBoolean("isBackToBusListLastStep", true);
                resultIntent.putExtras(data);
                setResult(45, resultIntent);
                BusSeatViewActivity.this.finish();
                overridePendingTransition(R.anim.horizon_slide_out_left,
                        R.anim.horizon_slide_out_right);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // isForeground is set in onStart and cleared in onPause and onStop.
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so this check happens on every return to the
        // front. A null order or a completed order restarts HomeActivity in a cleared task. The
        // toast appears only in the completed case.
        if (bookingOrder == null || isOrderCompleted) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.horizon_slide_out_left,
                    R.anim.horizon_slide_out_right);

            if (isOrderCompleted) {
                Toast.makeText(this,
                        getString(R.string.oneOrderCompleted),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart() {
        isForeground = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        isForeground = false;
        super.onStop();
    }
}
