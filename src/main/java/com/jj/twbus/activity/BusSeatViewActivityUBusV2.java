/*
 * Shows the seat picker for one booking and forwards the chosen seats to the confirmation screen.
 * onCreate sets the layout, then initData reads the bus brand and order from the launching intent,
 * then initViews builds the navigation bar, then either one seat list with a counter (one-way) or
 * two tabbed seat lists for outbound and return legs (round trip), and finally the banner ad. Each
 * seat adapter reports selections through a listener that replaces the shared order field, and the
 * done button forwards that field. Leaving by the back button or the back key returns result code
 * 45 with a flag asking the caller to step back to the bus list.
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
import java.util.Map;

import ticket.booking.BookingController;
import ticket.booking.CloudManager2;

import app.util.DensityUtil;

import app.booking.model.BusBrand;
import app.booking.model.BusType;
import app.booking.model.BookingOrder;

import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;

import app.ticket.SeatAdapter;
import app.ticket.TabPagerAdapter;

import app.fenrafen.ui.SeatListFragment;

import listener.SeatSelectListener;

import ads.AdManager;
import ads.AdEventListener;

import message.MessageHelper;

public class BusSeatViewActivityUBusV2 extends BaseActivity {

    private BusBrand busType;
    private BookingOrder order;
    private LayoutInflater inflater;
    private CustomButtom rightButton;
    private CustomButtom leftButton;
    private TextView titleText;
    private TextView counterText;
    private Intent intent;
    private View msgView;
    private ListView seatListView;
    private SeatAdapter seatListAdapter;
    private CloudManager2 kBusApi;
    private BookingController uBusApi;
    private ProgressDialog progressDialog;
    private OrderRecorder orderStore;
    private BookingInfo orderTracker;
    /**
     * True from onStart until onPause or onStop runs.
     */
    boolean isVisible = false;
    /**
     * When true, onResume sends the user to the home screen and shows the order-completed toast.
     */
    boolean isOrderCompleted = false;
    private String version;
    private boolean isRoundTrip;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SeatListFragment outboundFragment;
    private SeatListFragment returnFragment;
    private SeatAdapter outboundAdapter;
    private SeatAdapter returnAdapter;
    private View singleView;
    private View roundTripView;
    /**
     * Seats picked on each round-trip leg, as last reported by that leg's adapter listener; the
     * done button needs both to equal the brand's seat total.
     */
    private int outboundSelectedCount;
    private int returnSelectedCount;

    /**
     * Wires the done button. With at least one departure seat in the order it opens the
     * confirmation screen, passing the order and the brand. With none it shows the seat error text
     * through msgView, passing 36 dp converted to pixels.
     */
    private void initRightButton() {
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BusSeatViewActivityUBusV2.this.order.departSeats.size() > 0) {
                    Intent confirmIntent = null;
                    // Both brands open the same confirmation activity and differ only in the
                    // busType extra; any other brand returns without navigating or showing a
                    // message.
                    switch (busType) {
                        case BusTypeKingBus:
                            confirmIntent = new Intent(getApplicationContext(), ConfirmViewActivityUBusV2.class);
                            confirmIntent.putExtra("orderObject", BusSeatViewActivityUBusV2.this.order);
                            confirmIntent.putExtra("busType", BusBrand.BusTypeKingBus);
                            break;
                        case BusTypeUBus:
                            confirmIntent = new Intent(getApplicationContext(), ConfirmViewActivityUBusV2.class);
                            confirmIntent.putExtra("orderObject", BusSeatViewActivityUBusV2.this.order);
                            confirmIntent.putExtra("busType", BusBrand.BusTypeUBus);
                            break;
                        default:
                            return;
                    }
                    BusSeatViewActivityUBusV2.this.startActivity(confirmIntent);
                    // The slide animation is set right after startActivity so that it applies to
                    // this transition.
                    BusSeatViewActivityUBusV2.this.overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                } else {
                    MessageHelper.showMessage(BusSeatViewActivityUBusV2.this, BusSeatViewActivityUBusV2.this.msgView, DensityUtil.dpToPx(BusSeatViewActivityUBusV2.this, 36.0f), BusSeatViewActivityUBusV2.this.getString(R.string.busSeatUnKnownError));
                }
            }
        });
    }

    /**
     * Gets the AdManager singleton, binds it to the banner view in this layout, then loads the
     * banner and registers an event listener.
     */
    private void initAds() {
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
                Map<String, String> params = new HashMap<>();
                params.put("From Mode", "Ticket Mode");
            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * Reads the brand and order from the launching intent. Both extras are required: busType is
     * switched on and order.isRoundTrip is read at once, so a missing extra throws a
     * NullPointerException.
     */
    private void initData() {
        intent = getIntent();
        busType = (BusBrand) intent.getSerializableExtra("busType");
        order = intent.getParcelableExtra("orderObject");
        isRoundTrip = order.isRoundTrip;
        // Only the API for the chosen brand is fetched; the other API field stays null.
        switch (busType) {
            case BusTypeKingBus:
                kBusApi = CloudManager2.getInstance(getApplicationContext());
                Map<String, String> kParams = new HashMap<>();
                kParams.put("seatListViewType", getString(R.string.kBus));
                break;
            case BusTypeUBus:
                uBusApi = BookingController.getInstance(getApplicationContext());
                Map<String, String> uParams = new HashMap<>();
                uParams.put("seatListViewType", getString(R.string.uBus));
                break;
        }
        orderStore = new OrderRecorder(getApplicationContext());
        orderTracker = new BookingInfo();
    }

    /**
     * The counter starts at zero out of the ticket's seat total. KingBus takes that total from
     * kBusTotal and UBus from uBusTotal. For example, 3 tickets show the selected label
     * followed by "(0/3)".
     */
    private void initCounterText() {
        switch (busType) {
            case BusTypeKingBus:
                counterText = findViewById(R.id.seatListSelectedSeatCounterTextView);
                String kText = (getString(R.string.busSeatSelected) + "(" + "0" + "/" + String.valueOf(this.order.ticketCount.kBusTotal) + ")");
                this.counterText.setText(kText);
                final TextView subTitleView = findViewById(R.id.rightSubTitleTextView);
                // Only a four-row KingBus order replaces the subtitle; other cases leave it as the
                // layout defines it.
                if (order.busType == BusType.kBusTypeFourRow) {
                    subTitleView.setText(R.string.busSeatDouble);
                }
                break;
            case BusTypeUBus:
                counterText = findViewById(R.id.seatListSelectedSeatCounterTextView);
                String uText = (getString(R.string.busSeatSelected) + "(" + "0" + "/" + String.valueOf(this.order.ticketCount.uBusTotal) + ")");
                this.counterText.setText(uText);
                break;
        }
    }

    /**
     * Builds the one-way seat list. The adapter gets the order, the counter text and the done
     * button, plus false for the final flag that the return-leg adapter receives as true.
     */
    private void initSeatList() {
        seatListView = findViewById(R.id.seatListListView);
        seatListAdapter = new SeatAdapter(this, this.order, counterText, rightButton, busType, false);
        // The listener replaces this activity's order with the adapter's updated one, which is the
        // order the done button checks and forwards.
        seatListAdapter.setListener(new SeatSelectListener() {
            @Override
            public void onSeatsSelected(BookingOrder bookingOrder, int selectedNum) {
                order = bookingOrder;
            }
        });
        seatListView.setAdapter(seatListAdapter);
        if (order.isRoundTrip) {
            seatListView.setVisibility(View.GONE);
        }
    }

    private void initMsgView() {
        msgView = findViewById(R.id.msgView);
        if (order.isRoundTrip) {
            msgView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the navigation bar. The done button starts hidden and disabled, so nothing can be
     * confirmed until a selection enables it, and initRightButton runs only after rightButton has
     * been found.
     */
    private void initNavi() {
        navigationView = findViewById(R.id.orderViewNavi);
        rightButton = findViewById(R.id.naviRightBtn);
        Bitmap rightButtonBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.navi_done);
        rightButton.setImageBitmap(rightButtonBitmap);
        rightButton.setVisibility(View.INVISIBLE);
        rightButton.setEnabled(false);
        this.initRightButton();

        titleText = findViewById(R.id.naviTitleText);
        titleText.setText(R.string.busSeatTitle);
        titleText.setTextColor(Color.WHITE);

        leftButton = findViewById(R.id.naviLeftBtn);
        Bitmap leftButtonBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.navi_back);
        leftButton.setImageBitmap(leftButtonBitmap);

        leftButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isBackToBusListLastStep", true);
                resultIntent.putExtras(bundle);
                // Result code 45 with isBackToBusListLastStep set tells the caller to return to
                // the bus list; the back key sends the same result.
                setResult(45, resultIntent);
                finish();
                BusSeatViewActivityUBusV2.this.overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }
        });
    }

    /**
     * Prepares a dialog that neither the back key nor an outside touch can dismiss.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    /**
     * Round trip only: hides the single-list view and sets up two fixed tabs, with outbound first
     * and selected, over a pager of two seat-list fragments.
     */
    private void initRoundTrip()
    {
        if (isRoundTrip)
        {
            singleView = findViewById(R.id.seatlist_single_view);
            singleView.setVisibility(View.GONE);

            tabLayout = findViewById(R.id.tabs);
            tabLayout.bringToFront();
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            tabLayout.addTab(tabLayout.newTab().setText("去程"), true);
            tabLayout.addTab(tabLayout.newTab().setText("回程"), false);

            viewPager = findViewById(R.id.pager);
            // Each leg takes the brand's seat total, as the seat adapters count it.
            final int seatTotal = busType == BusBrand.BusTypeKingBus ? order.ticketCount.kBusTotal : order.ticketCount.uBusTotal;
            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
            outboundFragment = new SeatListFragment();
            // Both leg adapters share the order and the done button but get no counter text; each
            // fragment shows its own count through updateSelectedCount. The final flag is false
            // for outbound and true for return.
            outboundAdapter = new SeatAdapter(this, order, null, rightButton, busType, false);
            outboundAdapter.setListener(new SeatSelectListener() {
                @Override
                public void onSeatsSelected(BookingOrder bookingOrder, int selectedNum) {
                    order = bookingOrder;
                    outboundSelectedCount = selectedNum;
                    outboundFragment.updateSelectedCount(outboundSelectedCount);
                    // Both legs must hold exactly seatTotal seats before the done button shows.
                    // For example, with seatTotal 2, outbound 2 and return 1 keeps it hidden.
                    if(outboundSelectedCount == seatTotal && returnSelectedCount == seatTotal)
                    {
                        rightButton.setEnabled(true);
                        rightButton.setVisibility(View.VISIBLE);
                    } else {
                        rightButton.setEnabled(false);
                        rightButton.setVisibility(View.INVISIBLE);
                    }
                    // Outbound seats complete and none chosen for the return yet: move to the return tab
                    if (outboundSelectedCount == seatTotal && returnSelectedCount == 0)
                    {
                        viewPager.setCurrentItem(1);
                    }
                }
            });
            outboundFragment.setData(outboundAdapter, order, busType, false);
            adapter.addFragment(outboundFragment, "去程");

            returnFragment = new SeatListFragment();
            returnAdapter = new SeatAdapter(this, order, null, rightButton, busType, true);
            // Unlike the outbound listener, this one does not switch tabs, so the user stays on
            // the return list after filling it.
            returnAdapter.setListener(new SeatSelectListener() {
                @Override
                public void onSeatsSelected(BookingOrder bookingOrder, int selectedNum) {
                    order = bookingOrder;
                    returnSelectedCount = selectedNum;
                    returnFragment.updateSelectedCount(returnSelectedCount);
                    if(outboundSelectedCount == seatTotal && returnSelectedCount == seatTotal)
                    {
                        rightButton.setEnabled(true);
                        rightButton.setVisibility(View.VISIBLE);
                    } else {
                        rightButton.setEnabled(false);
                        rightButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
            returnFragment.setData(returnAdapter, order, busType, true);
            adapter.addFragment(returnFragment, "回程");
            // The pager adapter is set before setupWithViewPager, which rebuilds the tabs from the
            // pager's page titles.
            this.viewPager.setAdapter(adapter);
            this.tabLayout.setupWithViewPager(viewPager);
        } else {
            // One-way trips hide the tab pager area.
            View tabView = findViewById(R.id.seatlist_tab_pager);
            tabView.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters. initNavi runs first because the seat adapters receive rightButton, and
     * initCounterText comes before initSeatList because that adapter receives counterText. A
     * one-way order hides the round-trip view and builds the single list; a round-trip order
     * builds the tabs.
     */
    private void initViews() {
        inflater = this.getLayoutInflater();
        initNavi();
        initMsgView();
        if(!order.isRoundTrip)
        {
            roundTripView = findViewById(R.id.seatlist_roundtrip_view);
            roundTripView.setVisibility(View.GONE);
            initCounterText();
            initSeatList();
        }
        initProgressDialog();
        if(order.isRoundTrip)
        {
            initRoundTrip();
        }
        this.initAds();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seatlist_view);
        version = "2.5.9";
        this.initData();
        this.initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent resultIntent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isBackToBusListLastStep", true);
            resultIntent.putExtras(bundle);
            setResult(45, resultIntent);
            finish();
            BusSeatViewActivityUBusV2.this.overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        isVisible = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A missing or completed order sends the user to a new home task that clears this
        // activity's task; only the completed case shows a toast.
        if (order == null || isOrderCompleted == true) {
            Intent homeIntent = new Intent();
            homeIntent.setClass(getApplicationContext(), HomeActivity.class);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            BusSeatViewActivityUBusV2.this.startActivity(homeIntent);
            BusSeatViewActivityUBusV2.this.overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);

            if (isOrderCompleted) {
                Toast.makeText(this, getString(R.string.oneOrderCompleted), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onStart() {
        isVisible = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        isVisible = false;
        super.onStop();
    }
}
