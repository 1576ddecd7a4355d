/*
 * Shows the stored ticket records in a list and lets the user open one in TicketViewActivity or
 * cancel it. Records are removed once a cancellation succeeds or the ticket is reported missing.
 * onCreate loads the record store and then builds the views in an order where each step relies on
 * the earlier ones. CancelTicketListener, CancelResultListener and DeleteResultListener read and
 * replace this activity's controllers, progress dialog and error message through package-level
 * static accessors. The started flag gates the cancel, error and progress dialogs and the
 * interstitial, so none of them appears while the activity is not started.
 */
package com.jj.twbus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import java.util.ArrayList;
import java.util.List;

import app.ticket.RecordListAdapter;
import ads.AdEventListener;
import ads.AdManager;
import callback.CancelTicketCallback;
import callback.CloudStatusCallback;
import ticket.booking.CancelTicketClient;
import ticket.booking.CloudManager;
import ticket.booking.BookingStatus;
import app.fenrafen.ui.CancelTicketConfirmDialog;
import app.fenrafen.ui.ErrorDialog;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusType;
import prefs.AppPreferences;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.BookingMapper;
import app.bus.ticket.OrderRecorder;

public class RecordViewActivityV2 extends BaseActivity
{

    /**
     * This is static, so it is shared across instances. removeRecord and onActivityResult use it
     * and rely on initListView having set it during onCreate.
     */
    private static RecordListAdapter ticketAdapter;
    private ListView recordListView;

    /**
     * This view is hidden together with the list when there are no records.
     */
    private View msgView;

    /**
     * This holds the BookingInfo objects from recordStore.loadAll. Item clicks index it with the
     * list position minus one, so it must hold the same records the adapter shows.
     */
    private List records;

    private LayoutInflater layoutInflater;

    /**
     * Created in initRecordStore and used for every reload and deletion, so it must exist before
     * initViews runs.
     */
    private OrderRecorder recordStore;

    private TextView naviTitleText;
    private TextView noTicketsTextView;

    private CustomButtom naviLeftButton;


    /**
     * Assigned only through setKingBusController, once per BusTypeKingBus cancellation, and null
     * before the first one.
     */
    private CloudManager kingBusController;
    /**
     * Assigned only through setUBusController for cancellations of every other brand, and null
     * before the first one.
     */
    private CancelTicketClient uBusController;

    private ProgressDialog progressDialog;
    /**
     * This holds the last status text from a result listener. setProgressMessageOnUi copies it
     * into progressDialog.
     */
    private String errorMessage;


    /**
     * Set by showCancelTicketDialog. CancelTicketListener.onConfirmed dismisses it once the user
     * confirms.
     */
    protected CancelTicketConfirmDialog cancelDialog;

    // 供取消票券回呼類別使用的存取方法
    static CancelTicketClient getUBusController(RecordViewActivityV2 activity)
    {
        return activity.uBusController;
    }

    static void setKingBusController(RecordViewActivityV2 activity, CloudManager controller)
    {
        activity.kingBusController = controller;
    }

    static void setErrorMessage(RecordViewActivityV2 activity, String message)
    {
        activity.errorMessage = message;
    }

    static void setUBusController(RecordViewActivityV2 activity, CancelTicketClient controller)
    {
        activity.uBusController = controller;
    }

    static void handleCancelFailure(RecordViewActivityV2 activity, BookingStatus status, BookingOrder order, BusBrand brand)
    {
        activity.showCancelErrorDialog(status, order, brand);
    }

    static void removeRecordAfterCancel(RecordViewActivityV2 activity, BookingOrder order, BusBrand brand)
    {
        activity.removeRecord(order, brand);
    }

    static BookingOrder createOrderForCancel(RecordViewActivityV2 activity, BookingInfo record, BusBrand brand)
    {
        return activity.createOrderFromRecord(record, brand);
    }

    static void showCancelProgress(RecordViewActivityV2 activity)
    {
        activity.setProgressMessageOnUi();
    }

    static CloudManager getKingBusController(RecordViewActivityV2 activity)
    {
        return activity.kingBusController;
    }

    static ProgressDialog getProgressDialog(RecordViewActivityV2 activity)
    {
        return activity.progressDialog;
    }

    static List getRecords(RecordViewActivityV2 activity)
    {
        return activity.records;
    }

    /**
     * Shows the error dialog for a failed cancellation, and its callback decides what to do per
     * brand. For BusTypeKingBus the callback closes the dialog on network, unknown, server and
     * over-time statuses. For BusTypeUBus it closes it on network, unknown, server,
     * session-expired and captcha statuses. On TicketNoneExist both brands also remove the order's
     * record, and other statuses get no action; any other brand shows no dialog.
     */
    private void showCancelErrorDialog(BookingStatus status, final BookingOrder order, final BusBrand brand)
    {
        switch (brand) {
            case BusTypeKingBus:
                errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
                errorDialog.setCallback(new CloudStatusCallback() {
                        public void onStatus(BookingStatus status) {
                            switch (status) {
                                case CloudManagerStatusNetworkError:
                                case CloudManagerStatusUnknownError:
                                case CloudManagerStatusServerError:
                                case CloudManagerStatusOverTimeCanNotCancel:
                                    // The callback reads the errorDialog field, not a captured
                                    // local, so it acts on whichever dialog was assigned most
                                    // recently.
                                    if (null != errorDialog && errorDialog.isVisible()) {
                                        if (!isFinishing()) {
                                            errorDialog.dismiss();
                                        }
                                    }
                                    break;
                                case CloudManagerStatusTicketNoneExist:

                                    if (null != errorDialog && errorDialog.isVisible()) {
                                        if (!isFinishing()) {
                                            errorDialog.dismiss();
                                        }
                                    }
                                    // The ticket is gone on the server side, so the local record
                                    // is dropped to keep the list in step.
                                    removeRecord(order, brand);
                                    break;
                                default:break;
                            }
                        }
                    });
                // The dialog is shown only while started, so a failure that arrives while the
                // activity is stopped or paused produces no dialog.
                if (!isFinishing() && started) {
                    errorDialog.show(getFragmentManager(), "errorDialog");
                }
                break;
            case BusTypeUBus:
                errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
                errorDialog.setCallback(new CloudStatusCallback() {
                        public void onStatus(BookingStatus status) {
                            switch (status) {
                                case CloudManagerStatusNetworkError:
                                case CloudManagerStatusUnknownError:
                                case CloudManagerStatusServerError:
                                case CloudManagerStatusSessionExpiredError:
                                case CloudManagerStatusCaptchaError:
                                    if (null != errorDialog && errorDialog.isVisible()) {
                                        if (!isFinishing()) {
                                            errorDialog.dismiss();
                                        }
                                    }
                                    break;
                                case CloudManagerStatusTicketNoneExist:

                                    if (null != errorDialog && errorDialog.isVisible()) {
                                        if (!isFinishing()) {
                                            errorDialog.dismiss();
                                        }
                                    }
                                    removeRecord(order, brand);
                                    break;
                                default:break;
                            }
                        }
                    });
                if (!isFinishing() && started) {
                    errorDialog.show(getFragmentManager(), "errorDialog");
                }
                break;
            default:break;
        }
    }

    /**
     * Gets the shared AdManager, binds and loads the banner, and sets a listener that ignores
     * every ad event. The first item click in setupItemClick replaces that listener.
     */
    private void initAds()
    {
        adManager = AdManager.getInstance(getApplicationContext());
        // 取得 AdView 並載入橫幅廣告
        AdView recordAdView = findViewById(R.id.recordBanner);
        adManager.setupBanner(recordAdView);
        adManager.loadBanner();

        adManager.setAdListener(new AdEventListener() {
            public void onAdLoaded() {}

            public void onAdFailed() {}

            public void onAdOpened() {}

            public void onAdClosed() {}
        });
    }


    private void initRecordStore()
    {
        recordStore = new OrderRecorder(getApplicationContext());
        records = new ArrayList();
        // The empty ArrayList is replaced at once by the result of loadAll, and initListView loads
        // the records again.
        records = recordStore.loadAll();
    }

    /**
     * This is set true in onStart and onResume and false in onPause and onStop, so it is true
     * again after a pause without a stop.
     */
    boolean started = false;

    /**
     * Creates the confirm dialog for one record and attaches a CancelTicketListener that carries
     * that record and brand. The dialog is shown only while started, but cancelDialog is assigned
     * either way.
     */
    protected void showCancelTicketDialog(BookingInfo bookingInfo, BusBrand brand)
    {
        cancelDialog = new CancelTicketConfirmDialog();
        cancelDialog = cancelDialog.create(getApplicationContext(), brand);
        if (!isFinishing() && started) {
            cancelDialog.show(getSupportFragmentManager(), "CancelTktDialog");
        }

        cancelDialog.setCallback(new CancelTicketListener(this, bookingInfo, brand));
    }

    /**
     * Needs recordStore, msgView and layoutInflater to be set first. The inflated header takes
     * list position 0, which is why item clicks skip position 0 and read records at the position
     * minus one.
     */
    private void initListView()
    {
        recordListView = findViewById(R.id.recordListView);

        records = recordStore.loadAll();

        noTicketsTextView = findViewById(R.id.recordNoTicketsTextView);
        noTicketsTextView.setVisibility(View.INVISIBLE);

        ViewGroup headerView = (ViewGroup)layoutInflater.inflate(R.layout.white_header_view, recordListView, false);

        recordListView.addHeaderView(headerView);

        ticketAdapter = new RecordListAdapter(getApplicationContext(), records);
        recordListView.setAdapter(ticketAdapter);

        // With no records, the list and msgView are hidden and only the no-tickets text is
        // visible.
        if (records.size() == 0) {
            msgView.setVisibility(View.INVISIBLE);
            recordListView.setVisibility(View.INVISIBLE);
            noTicketsTextView.setVisibility(View.VISIBLE);
        }

        setupItemClick();
        // Of the adapter's callbacks, only onCancelRequested acts: it opens the confirm dialog for
        // that row's record and brand.
        ticketAdapter.setListener(new CancelTicketCallback() {
            public void onBookerInfoClick() {}

            public void onCancelRequested(BookingInfo record, BusBrand brand) {
                showCancelTicketDialog(record, brand);
            }

            public void onConfirmed(BookingOrder order) {}

            public void onRouteLocationClick() {}
        });
    }

    /**
     * Each click on a record row first installs an ad listener whose onAdClosed restores the
     * volume and opens the record. Only when the interstitial is ready and the stored counter is
     * exactly 1 is the ad shown, with the volume lowered first; otherwise the record opens at
     * once. Nothing opens while the activity is not started. For example, tapping position 3 with
     * counter 0 opens records.get(2) directly.
     */
    private void setupItemClick() {
        recordListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, final int position, long id) {
                if (position > 0) {
                    adManager.setAdListener(new AdEventListener() {
                        public void onAdLoaded() {}

                        public void onAdFailed() {}

                        public void onAdOpened() {}

                        public void onAdClosed() {
                            raiseVolume();

                            BookingOrder busInfo = BookingMapper.buildBusInfo((BookingInfo)RecordViewActivityV2.getRecords(RecordViewActivityV2.this).get(position - 1));
                            BusBrand brand = busInfo.brand;

                            Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);

                            // Any brand other than BusTypeKingBus is passed as BusTypeUBus.
                            if (brand == BusBrand.BusTypeKingBus) {
                                intent.putExtra("busType", BusBrand.BusTypeKingBus);
                            }
                            else {
                                intent.putExtra("busType", BusBrand.BusTypeUBus);
                            }

                            intent.putExtra("orderObject", busInfo);
                            intent.putExtra("isRecordMode", true);

                            // onActivityResult checks for this request code 5 before it reloads
                            // the records.
                            startActivityForResult(intent, 5);
                            overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                        }
                    });
                    int counter = AppPreferences.getPreferences(getApplicationContext()).getInt("RECORD_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 0);
                    if ((adManager.isInterstitialReady()) && counter == 1) {
                        if (started) {
                            lowerVolume();

                            adManager.showInterstitial(RecordViewActivityV2.this);
                        }
                    } else if (started) {
                        // This repeats the onAdClosed path without the volume change, for when no
                        // interstitial is shown.
                        BookingOrder busInfo = BookingMapper.buildBusInfo((BookingInfo)RecordViewActivityV2.getRecords(RecordViewActivityV2.this).get(position - 1));
                        BusBrand brand = busInfo.brand;

                        Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);

                        if (brand == BusBrand.BusTypeKingBus) {
                            intent.putExtra("busType", BusBrand.BusTypeKingBus);
                        }
                        else {
                            intent.putExtra("busType", BusBrand.BusTypeUBus);
                        }

                        intent.putExtra("orderObject", busInfo);
                        intent.putExtra("isRecordMode", true);

                        startActivityForResult(intent, 5);
                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                    }
                }
            }
        });
    }


    private void initMessageView()
    {
        msgView = findViewById(R.id.msgView);
    }



    /**
     * The left button finishes with the same slide-out animation the back key uses. The right
     * button opens a chooser that loads a page in WebViewActivity.
     */
    private void initNavigation()
    {
        navigationView = findViewById(R.id.orderViewNavi);

        naviTitleText = findViewById(R.id.naviTitleText);
        naviTitleText.setText(R.string.recordTitle);

        naviLeftButton = findViewById(R.id.naviLeftBtn);

        Bitmap backImage = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
        naviLeftButton.setImageBitmap(backImage);
        naviLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }
        });

        // 按鈕顯示要跳到哪個官網查詢
        TextView naviRightButton = findViewById(R.id.naviRightBtn);
        naviRightButton.setEnabled(true);
        naviRightButton.setText("官網查詢");

        // 需建立兩個連結可以讓user跳過去
        final String[] items =  { "國光官網票券紀錄","統聯官網票券紀錄" };

        // These urls and the chooser items are parallel arrays, so tapped index which opens
        // urls[which]. For example, the second item opens urls[1], so both arrays must keep the
        // same order and length.
        final String[] urls =  {
            "https://order.kingbus.com.tw/ORD/ORD_M_1540_ViewOrder.aspx",
            "https://booking.ubus.com.tw/TKT/List#" };

        naviRightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder builder =new AlertDialog.Builder(RecordViewActivityV2.this);
                builder.setTitle("選擇說明");
                builder.setItems(items,new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {

                            Intent intent = new Intent(RecordViewActivityV2.this, WebViewActivity.class);
                            intent.putExtra("url",urls[which]);
                            startActivity(intent);
                        }});
                builder.show();

            }});
    }

    /**
     * The dialog is not cancelable, so the user cannot close it. Only the result listeners and
     * CancelTicketListener dismiss it.
     */
    private void initProgressDialog()
    {
        this.progressDialog = new ProgressDialog(RecordViewActivityV2.this);
        this.progressDialog.setIndeterminate(false);
        this.progressDialog.setCancelable(false);
    }

    /**
     * The order matters: progressDialog must exist before any cancellation starts, and msgView and
     * layoutInflater must be set before initListView uses them.
     */
    private void initViews()
    {
        layoutInflater = getLayoutInflater();

        initProgressDialog();
        initMessageView();
        initNavigation();
        initListView();

        initAds();
    }

    /**
     * Finds the stored record id from order.orderId using the lookup for the given brand. It
     * deletes the record and its items under that id, then reloads all records into the adapter.
     */
    private void removeRecord(BookingOrder order, BusBrand brand)
    {
        long result;
        if (brand == BusBrand.BusTypeKingBus) {
            result = recordStore.findKingBusRecordId(order.orderId);
        } else {
            result = recordStore.findUBusRecordId(order.orderId);
        }
        recordStore.deleteRecord(result);
        recordStore.deleteRecordItems(result);

        records = recordStore.loadAll();
        ticketAdapter.setRecords(records);

        if (ticketAdapter != null) ticketAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a cancel order from a stored record. Only the BusTypeUBus brand gets departure text,
     * seat list and seat count; the count is the size of the parsed seat list. orderId comes from
     * the brand's own getter.
     */
    private BookingOrder createOrderFromRecord(BookingInfo record, BusBrand brand)
    {
        BookingOrder retOrder = new BookingOrder();

        retOrder.details.userName = record.getBookerName();
        retOrder.details.userId = record.getBookerId();
        retOrder.details.userMobile = record.getBookerMobile();
        retOrder.details.ticketNumber = record.getTicketNumber();
        retOrder.details.returnDate = record.getReturnDate();

        if (brand == BusBrand.BusTypeUBus) {
            retOrder.departureDateText = record.getDepartureDateText();
            retOrder.seatNumbersOutbound = record.parseSeatNumbers(record.getSeatNumbersOutbound());
            // The seat string is parsed a second time for the count. For example, three parsed
            // seats give a uBusTotal of 3.
            retOrder.ticketCount.uBusTotal = record.parseSeatNumbers(record.getSeatNumbersOutbound()).size();
            retOrder.orderId = record.getUBusOrderId();
        }
        else {
            retOrder.orderId = record.getKingBusOrderId();
        }

        if (brand == BusBrand.BusTypeKingBus) {
            // Any bus type name other than kBusThreeRow maps to kBusTypeFourRow.
            retOrder.busType = record.getBusTypeName().equals("kBusThreeRow") ? BusType.kBusTypeThreeRow : BusType.kBusTypeFourRow;
        }

        retOrder.totalFare = record.getTotalFare();
        // This replaces the orderId set by either branch above, so the returned order carries
        // record.getOrderId() for every brand.
        retOrder.orderId = record.getOrderId();

        return retOrder;
    }

    /**
     * Posts the update through runOnUiThread so the dialog changes on the main thread, whichever
     * thread the listener calls from. errorMessage is read when the runnable runs, so the dialog
     * shows the latest stored text.
     */
    private void setProgressMessageOnUi()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.setMessage(errorMessage);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode,resultCode, data);

        // Records are reloaded only for request code 5, sent by item clicks, together with result
        // code 66.
        if (resultCode == 66 && requestCode == 5){
            {
                records = recordStore.loadAll();
                ticketAdapter.setRecords(records);

                if (ticketAdapter != null) ticketAdapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_view);

        // initRecordStore must come before initViews because initListView reads recordStore.
        initRecordStore();
        initViews();
    }

    /**
     * The back key finishes with the same slide-out animation as the left navigation button, and
     * returning true consumes the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void onPause()
    {
        started = false;
        super.onPause();
    }
    protected void onResume()
    {
        super.onResume();
        started = true;
    }

    protected void onStart()
    {
        started = true;
        super.onStart();
    }
    protected void onStop()
    {
        started = false;
        super.onStop();
    }

}
