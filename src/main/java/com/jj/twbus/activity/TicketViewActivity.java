/*
 * Shows one booked bus ticket and lets the user cancel it. onCreate reads the bus brand, record
 * mode and order from the launching intent, then loads the matching local booking record by order
 * id. It then builds the navigation bar, message area, ticket list and progress dialog, and
 * finally attaches the banner and posts the interstitial and expiry tasks on one shared Handler.
 * Cancelling goes through a confirm dialog, buildCancelOrder and a brand-specific client; that
 * client's listener either updates the progress message, deletes the local record and leaves on
 * success, or shows an error dialog. recordMode picks the exit path, and resumed gates every
 * dialog shown here.
 */
package com.jj.twbus.activity;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import app.ticket.TicketAdapter;
import ads.AdEventListener;
import ads.AdManager;
import ticket.booking.BookingController;
import ticket.booking.CancelTicketClient;
import ticket.booking.CloudManager;
import ticket.booking.CloudManager2;
import ticket.booking.BookingStatus;
import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;
import callback.CancelTicketCallback;
import callback.CloudStatusCallback;
import app.fenrafen.ui.CancelTicketConfirmDialog;
import app.fenrafen.ui.ErrorDialog;
import app.fenrafen.ui.TicketUserInfoDialog;
import message.MessageHelper;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusType;
import app.booking.model.Flags;
import prefs.AppPreferences;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import app.util.DensityUtil;

/**
 * Extends BaseActivity. Its fields are shared by the setup methods, the cancel listeners and the
 * delayed tasks, so the order in which onCreate fills them matters.
 */
public class TicketViewActivity extends BaseActivity {

    /**
     * The Handler is created with the activity, so both posted tasks run on the activity's thread,
     * and onDestroy removes them from this same instance.
     */
    private Handler handler = new Handler();
    private LayoutInflater layoutInflater;

    /**
     * A new dialog is created on every cancel-button click. The UBus confirmation path dismisses
     * it explicitly before starting the request.
     */
    protected CancelTicketConfirmDialog cancelDialog;

    /**
     * order is the order passed in the intent and is read by the list, the tasks and the cancel
     * flow. cancelOrder is rebuilt by buildCancelOrder on each confirmation and handed to the
     * cancel client.
     */
    private BookingOrder order, cancelOrder;
    /**
     * Holds a BusBrand, not a BusType. Every brand branch in this class compares or switches on
     * it.
     */
    private BusBrand busType;

    private CloudManager2 kingBusSession;
    private BookingController bookingController;

    /**
     * The locally stored booking matched to order.orderId. buildCancelOrder, the adapter and the
     * user-info dialog all read its booker and seat details.
     */
    private BookingInfo ticket;
    /**
     * Opened in loadIntentData and closed by removeTicketAndExit right after the record is
     * deleted.
     */
    private OrderRecorder ticketDb;
    /**
     * Both request clients are singletons whose listener field is reassigned on each confirmation,
     * so only the most recently installed callback receives results.
     */
    private CloudManager kingBusRequest;
    private CancelTicketClient ubusRequest;
    /**
     * Written by the cancel listeners before updateLoadingMessage runs. The posted runnable reads
     * the field when it runs, so it shows the latest value.
     */
    private String statusMessage;

    private Intent intent;

    private String appVersion;
    /**
     * True when the screen is opened from the ride-record screen. It selects the exit path and
     * suppresses the interstitial.
     */
    private boolean recordMode;

    private ListView ticketListView;
    private CustomButtom cancelButton, leftButton;
    private TextView titleText;
    private TicketAdapter ticketAdapter;
    private View msgView;

    /**
     * Built once in setupProgressDialog and made non-cancelable, so only the cancel listeners'
     * Done or error branches close it.
     */
    private ProgressDialog progressDialog;

    /**
     * True from onStart through onPause. It is set again on onResume and cleared on onStop. Dialog
     * show calls check it so nothing is shown while the activity is paused or stopped.
     */
    boolean resumed = false;


    /**
     * Expiration Warning：提醒票券保留期限
     */
    private final Runnable expiryWarning = new Runnable() {
        // Runs 4 s after onCreate and reads order directly, so order must be non-null by then.
        // Only KingBus orders flagged payByCreditCard get the one-hour hold reminder.
        public void run() {
            if (busType == BusBrand.BusTypeKingBus
                    && order.pickupFlag == Flags.payByCreditCard) {
                Toast toast = Toast.makeText(getApplicationContext(), "提醒您，此票券僅保留一小時，逾期將取消該訂單", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };

    /**
     * Interstitial Task：顯示插頁式廣告
     */
    private final Runnable interstitialTask = new Runnable() {
        // Posted 100 ms after initAds. The volume lowered here is restored by raiseVolume in the
        // ad listener's onAdClosed.
        public void run() {

            //如果是從搭乘記錄頁面連結過來的，就不顯示插頁式廣告
            if (!recordMode) {
                lowerVolume();
                adManager.showInterstitial(TicketViewActivity.this);
            }
        }
    };

    /**
     * The call order matters. loadIntentData must fill busType, order, ticket and recordMode
     * before setupViews uses them. initAds comes last because the tasks it schedules read order
     * and recordMode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ticket_view);

        appVersion = "2.5.9";
        loadIntentData();
        setupViews();

        initAds();
    }

    /**
     * Removes the pending ad and expiry tasks so they cannot fire for a destroyed activity.
     */
    @Override
    public void onDestroy() {

        //關閉Handler Callback
        handler.removeCallbacks(interstitialTask);
        handler.removeCallbacks(expiryWarning);
        super.onDestroy();
    }

    /**
     * Handling Back Button
     * Click Action
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default finish does not run. In normal
        // mode, NEW_TASK with CLEAR_TASK starts home as a fresh task and removes this activity's
        // task.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (!recordMode) {
                //Switch to Home View
                Intent intent = new Intent(
                        getApplicationContext(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                //Switch to Record View, set bundle as result.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                // The result carries only the code 66 and an empty bundle, with no ticket data.
                setResult(66, intent);
                finish();
            }

            // Called after startActivity or finish so the slide animation applies to that
            // transition.
            overridePendingTransition(R.anim.horizon_slide_out_left,
                    R.anim.horizon_slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();

    }

    /**
     * Checked on every resume: with no order object in the intent, the user is sent to a fresh
     * home task.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (order == null) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.horizon_slide_out_left,
                    R.anim.horizon_slide_out_right);
        }
    }

    @Override
    protected void onStart() {
        // resumed is already true after onStart, before onResume runs.
        resumed = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
        resumed = false;
        super.onStop();
    }

    /**
     * Gets the application-wide ad manager, attaches the banner in ticketBanner, then sets the ad
     * listener and posts both delayed tasks through scheduleTimers.
     */
    private void initAds() {

        adManager = AdManager.getInstance(getApplication());
        adView = findViewById(R.id.ticketBanner);

        attachAdView(this);

        scheduleTimers();
    }

    private void loadIntentData() {

        intent = getIntent();
        // The busType extra must be present, because a switch on a null enum throws
        // NullPointerException.
        busType = (BusBrand) intent.getSerializableExtra("busType");
        // Defaults to false, so a caller that omits the flag gets the go-home exit path and the
        // interstitial.
        recordMode = intent.getBooleanExtra("isRecordMode", false);
        order = intent.getParcelableExtra("orderObject");
        ticketDb = new OrderRecorder(getApplicationContext());

        // Each brand finds its own record id for order.orderId and loads that booking. Neither
        // branch reads the other brand's records.
        switch (busType) {
            case BusTypeKingBus:
                kingBusSession = CloudManager2.getInstance(getApplicationContext());
                ticket = ticketDb.loadBooking(ticketDb.findKingBusRecordId(order.orderId));
                // With no stored record, a toast is shown and home is started in a cleared task.
                // The rest of this method and onCreate still run.
                if (ticket == null) {
                    Intent homeIntent = new Intent();
                    homeIntent.setClass(getApplicationContext(), HomeActivity.class);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Toast.makeText(getApplicationContext(), getString(R.string.tktNoneExistBefore), Toast.LENGTH_LONG).show();
                    startActivity(homeIntent);
                }
                break;

            case BusTypeUBus:
                bookingController = BookingController.getInstance(getApplicationContext());

                // commit writes the order id under the key TEST synchronously before the lookup.
                AppPreferences.getPreferences(getApplicationContext()).edit().putString("TEST", order.orderId).commit();

                long id = ticketDb.findUBusRecordId(order.orderId);

                ticket = ticketDb.loadBooking(id);

                if (ticket == null) {
                    Intent homeIntent = new Intent();
                    homeIntent.setClass(getApplicationContext(), HomeActivity.class);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    Toast.makeText(getApplicationContext(), getString(R.string.tktNoneExistBefore), Toast.LENGTH_LONG).show();
                    startActivity(homeIntent);
                }

                break;
        }

        // Toggles a stored counter between 0 and 1 on each record-mode visit. A stored 0 becomes
        // 1, and a stored 1, or any larger value, becomes 0.
        if (recordMode) {

            /**
             * 搭乘記錄模式的插頁式廣告觸發計數（0、1 循環）
             */
            int counter = AppPreferences.getPreferences(getApplicationContext()).getInt("RECORD_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 0);
            if (counter < 1) {
                counter++;
            } else {
                counter = 0;
            }
            AppPreferences.getPreferences(getApplicationContext()).edit().putInt("RECORD_VIEW_INTERSTITIAL_TRIGGER_COUNTER", counter).commit();
        }
    }

    /**
     * 顯示取消失敗的錯誤對話框
     */
    private void showCancelError(BookingStatus status, final BookingOrder failedOrder, BusBrand brand) {
        // Builds an error dialog for the failed status with a brand-specific callback. In both
        // brands only TicketNoneExist deletes the local ticket and leaves; the other listed
        // statuses just dismiss the dialog. Any other brand returns without showing anything.
        switch (brand) {
            case BusTypeKingBus:
                errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
                errorDialog.setCallback(new CloudStatusCallback() {

                    @Override
                    public void onStatus(BookingStatus result) {
                        switch (result) {
                            case CloudManagerStatusNetworkError:
                            case CloudManagerStatusUnknownError:
                            case CloudManagerStatusServerError:
                            case CloudManagerStatusOverTimeCanNotCancel:
                                // The guard avoids dismissing a dialog that is not showing, or
                                // doing so while the activity is finishing.
                                if (errorDialog != null && errorDialog.isVisible() && !isFinishing()) {
                                    errorDialog.dismiss();
                                }
                                break;

                            case CloudManagerStatusTicketNoneExist:
                                if (errorDialog != null && errorDialog.isVisible() && !isFinishing()) {
                                    errorDialog.dismiss();
                                }
                                // The server reports no such ticket, so the local record is
                                // deleted and the screen exits as if the cancel had succeeded.
                                removeTicketAndExit(failedOrder);
                                break;

                            default:
                                break;
                        }
                    }
                });
                break;

            case BusTypeUBus:
                errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
                errorDialog.setCallback(new CloudStatusCallback() {

                    @Override
                    public void onStatus(BookingStatus result) {
                        switch (result) {
                            case CloudManagerStatusNetworkError:
                            case CloudManagerStatusUnknownError:
                            case CloudManagerStatusServerError:
                            // UBus treats session-expired and captcha errors as plain dismissals,
                            // where KingBus instead lists the over-time cannot-cancel status.
                            case CloudManagerStatusSessionExpiredError:
                            case CloudManagerStatusCaptchaError:
                                if (errorDialog != null && errorDialog.isVisible() && !isFinishing()) {
                                    errorDialog.dismiss();
                                }
                                break;

                            case CloudManagerStatusTicketNoneExist:
                                if (errorDialog != null && errorDialog.isVisible() && !isFinishing()) {
                                    errorDialog.dismiss();
                                }
                                removeTicketAndExit(failedOrder);
                                break;

                            default:
                                break;
                        }
                    }
                });
                break;

            default:
                return;
        }

        // The dialog is always built and assigned, but it is shown only while the activity is
        // active.
        if (!isFinishing() && resumed)
            errorDialog.show(getFragmentManager(), "errorDialog");
    }

    private void setupCancelButton() {
        /**
         * 取消訂單按鈕
         */
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                new CancelTicketConfirmDialog();
                cancelDialog = CancelTicketConfirmDialog.create(getApplicationContext(), busType);
                if (!isFinishing() && resumed)
                    cancelDialog.show(getSupportFragmentManager(), "CancelTktDialog");


                cancelDialog.setCallback(new CancelTicketCallback() {

                    @Override
                    public void onCancelRequested(BookingInfo info, BusBrand busType) {

                    }

                    @Override
                    public void onBookerInfoClick() {
                    }

                    @Override
                    public void onConfirmed(BookingOrder order) {

                        // Rebuilds cancelOrder from the stored ticket on every confirmation, so a
                        // repeated attempt never reuses fields left over from an earlier request.
                        buildCancelOrder();

                        //KingBus Cancel Ticket.
                        if (busType == BusBrand.BusTypeKingBus) {

                            // Replaces the stored record's order id, which buildCancelOrder set
                            // last, with the id from the intent's order.
                            cancelOrder.orderId = TicketViewActivity.this.order.orderId;
                            kingBusRequest = CloudManager.getInstance(getApplicationContext());
                            // The listener is installed before beginCancelFlow so that the first
                            // status reported reaches it.
                            kingBusRequest.listener = new ResultCallback() {
                                @Override
                                public void onResult(BookingOrder order) {
                                    // The message is computed for every status. Only the
                                    // in-progress statuses below push it into the progress dialog.
                                    statusMessage = StatusMessage.getMessage(order.status, getApplicationContext());

                                    //Update message.
                                    switch (order.status) {
                                        case CloudManagerStatusSelectTicket:
                                        case CloudManagerStatusSendData:
                                        case CloudManagerStatusTicketCanceling:
                                            updateLoadingMessage();
                                            break;

                                        case CloudManagerStatusDone:

                                            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                                progressDialog.dismiss();
                                            }
                                            Toast.makeText(getApplicationContext(), getString(R.string.tktDeleteSuccess), Toast.LENGTH_LONG).show();
                                            // The order passed to the listener supplies the
                                            // orderId that removeTicketAndExit uses to find and
                                            // delete the record.
                                            removeTicketAndExit(order);
                                            break;

                                        case CloudManagerStatusNetworkError:
                                        case CloudManagerStatusUnknownError:
                                        case CloudManagerStatusServerError:
                                        case CloudManagerStatusTicketNoneExist:
                                        case CloudManagerStatusOverTimeCanNotCancel:
                                            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                                progressDialog.dismiss();
                                            }
                                            // The progress dialog is closed first so the error
                                            // dialog is not stacked under a modal spinner.
                                            showCancelError(order.status, order, busType);
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            };
                            kingBusRequest.beginCancelFlow(cancelOrder);
                            // The message is reset to the generic loading text, because a previous
                            // attempt may have left a status message in the dialog.
                            progressDialog.setMessage(getString(R.string.loading));
                            if (!isFinishing() && resumed)
                                progressDialog.show();
                        } else {
                            cancelDialog.dismiss();

                            //UBus Cancel Ticket.
                            ubusRequest = CancelTicketClient.getInstance(getApplicationContext());
                            cancelOrder.orderId = TicketViewActivity.this.order.orderId;
                            // Seat numbers from the intent's order replace the list
                            // buildCancelOrder parsed from the stored record. uBusTotal still
                            // keeps the parsed count.
                            cancelOrder.seatNumbersOutbound = TicketViewActivity.this.order.seatNumbersOutbound;
                            ubusRequest.listener = new ResultCallback() {

                                @Override
                                public void onResult(BookingOrder order) {
                                    statusMessage = StatusMessage.getMessage(order.status, getApplicationContext());

                                    //Update message.
                                    switch (order.status) {
                                        case CloudManagerStatusSelectTicket:
                                        case CloudManagerStatusSendData:
                                        case CloudManagerStatusTicketCanceling:
                                            updateLoadingMessage();
                                            break;

                                        case CloudManagerStatusDone:

                                            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                                progressDialog.dismiss();
                                            }
                                            Toast.makeText(getApplicationContext(), getString(R.string.tktDeleteSuccess), Toast.LENGTH_LONG).show();
                                            removeTicketAndExit(order);
                                            break;

                                        case CloudManagerStatusNetworkError:
                                        case CloudManagerStatusUnknownError:
                                        case CloudManagerStatusServerError:
                                        case CloudManagerStatusTicketNoneExist:
                                        // The UBus client reports more failure statuses than
                                        // KingBus, and every one of them ends in showCancelError.
                                        case CloudManagerStatusResponseFormateError:
                                        case CloudManagerStatusResponseCancelTktError:
                                        case CloudManagerStatusSessionExpiredError:
                                        case CloudManagerStatusDataError:
                                        case CloudManagerStatusCaptchaError: {
                                            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                                progressDialog.dismiss();
                                            }

                                            showCancelError(order.status, order, busType);

                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            };
                            // Starts the UBus cancel flow. Its progress then arrives only through
                            // the listener set just above.
                            ubusRequest.openBookingPage(TicketViewActivity.this.getApplicationContext(), cancelOrder);
                            progressDialog.setMessage(getString(R.string.loading));
                            if (!isFinishing() && resumed)
                                progressDialog.show();
                        }
                    }

                    @Override
                    public void onRouteLocationClick() {
                    }

                });
            }
        });
    }

    /**
     * 車票
     */
    private void setupTicketList() {

        ticketListView = findViewById(R.id.ticketListView);
        // The adapter receives msgView, so setupMsgView must run before this method. setupViews
        // keeps that order.
        ticketAdapter = new TicketAdapter(getApplicationContext(), order, msgView, ticket, busType);
        ticketListView.setAdapter(ticketAdapter);
        ticketAdapter.setListener(new CancelTicketCallback() {

            @Override
            public void onBookerInfoClick() {
                DialogFragment newFragment = TicketUserInfoDialog
                        .newInstance(getApplicationContext(), ticket, busType);
                // The user-info dialog is shown only while resumed.
                if (resumed)
                    newFragment.show(getFragmentManager(), "tktUserInfo");
            }

            @Override
            public void onRouteLocationClick() {
                String message = "";

                // For UBus the station is prefixed with a boarding-location label. For KingBus
                // order.station is shown as it is. The message is placed 36 dp, converted to
                // pixels for this screen's density, by MessageHelper.
                if (busType == BusBrand.BusTypeUBus) {
                    message = "搭車地點：" + order.station;
                } else {
                    message = order.station;
                }
                MessageHelper.showMessage(TicketViewActivity.this, msgView, DensityUtil.dpToPx(TicketViewActivity.this, 36.0F), message);
            }

            @Override
            public void onCancelRequested(BookingInfo info, BusBrand busType) {

            }

            @Override
            public void onConfirmed(BookingOrder order) {

            }
        });
    }

    private void setupMsgView() {
        msgView = findViewById(R.id.msgView);
    }

    private void setupNavigation() {

        // The right navigation button becomes the cancel button. The left button shows a home icon
        // in normal mode and a back icon in record mode.
        navigationView = findViewById(R.id.orderViewNavi);

        cancelButton = findViewById(R.id.naviRightBtn);
        Bitmap button = BitmapFactory.decodeResource(getResources(), R.drawable.btn_cancel_ticket);
        cancelButton.setImageBitmap(button);
        setupCancelButton();

        titleText = findViewById(R.id.naviTitleText);
        titleText.setText(R.string.ticketTitle);
        titleText.setTextColor(Color.WHITE);

        leftButton = findViewById(R.id.naviLeftBtn);
        Bitmap homeS = BitmapFactory.decodeResource(getResources(), R.drawable.navi_home);
        Bitmap backS = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
        if (!recordMode) {
            leftButton.setImageBitmap(homeS);
        } else {
            leftButton.setImageBitmap(backS);
        }
        // Mirrors the back-key handling in onKeyDown, so both exits behave the same way in each
        // mode.
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (!recordMode) {
                    //Switch to Home View
                    Intent intent = new Intent(
                            getApplicationContext(), HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else {
                    //Switch to Record View, set bundle as result.
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    setResult(66, intent);
                    finish();
                }

                overridePendingTransition(R.anim.horizon_slide_out_left,
                        R.anim.horizon_slide_out_right);
            }
        });
    }

    private void setupProgressDialog() {

        // Not cancelable by the back key or by touching outside, so the user waits until a cancel
        // listener dismisses it.
        progressDialog = new ProgressDialog(this);

        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    /**
     * setupNavigation reads recordMode, and setupTicketList needs msgView from setupMsgView. The
     * progress dialog is created last; nothing can use it before the user confirms a cancel.
     */
    private void setupViews() {

        layoutInflater = getLayoutInflater();

        setupNavigation();
        setupMsgView();
        setupTicketList();
        setupProgressDialog();
    }

    /**
     * Schedule Timers.
     */
    private void scheduleTimers() {

        // Only onAdClosed acts, restoring the volume that interstitialTask lowered before showing
        // the ad.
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

                raiseVolume();
            }

        });

        // The interstitial is posted at 100 ms and the expiry warning at 4000 ms. onDestroy
        // removes both if the activity ends first.
        handler.postDelayed(interstitialTask, 100);
        handler.postDelayed(expiryWarning, 4 * 1000);
    }

    /**
     * Finds the record id using the current brand's lookup, deletes the record, closes the store,
     * then leaves using the same recordMode rule as the back key.
     */
    private void removeTicketAndExit(BookingOrder order) {

        long _id;

        if (busType == BusBrand.BusTypeKingBus) {
            _id = ticketDb.findKingBusRecordId(order.orderId);
        } else {
            _id = ticketDb.findUBusRecordId(order.orderId);
        }

        ticketDb.loadBooking(_id);
        ticketDb.deleteRecord(_id);
        // The store is closed here because every path below leaves this screen.
        ticketDb.close();

        if (!recordMode) {

            //Switch to Home View
            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } else {
            //Switch to Record View, set bundle as result.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            setResult(66, intent);
            finish();
        }

        overridePendingTransition(R.anim.horizon_slide_out_left,
                R.anim.horizon_slide_out_right);
    }

    /**
     * runOnUiThread runs the update immediately on the UI thread, or posts it there from any other
     * thread, because the dialog must be touched only on the UI thread.
     */
    private void updateLoadingMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(statusMessage);
            }
        });
    }

    /**
     * Copies the booker name, id, mobile, ticket number and return date from the stored ticket
     * into a fresh order, so ticket must be non-null here. Brand-specific fields follow.
     */
    private void buildCancelOrder() {
        cancelOrder = new BookingOrder();
        cancelOrder.orderId = order.orderId;

        cancelOrder.details.userName = ticket.getBookerName();
        cancelOrder.details.userId = ticket.getBookerId();
        cancelOrder.details.userMobile = ticket.getBookerMobile();
        cancelOrder.details.ticketNumber = ticket.getTicketNumber();
        cancelOrder.details.returnDate = ticket.getReturnDate();

        if (busType == BusBrand.BusTypeKingBus) {
            // A busTypeName of exactly "kBusThreeRow" gives the three-row layout, and any other
            // value gives four rows. busTypeName must be non-null because equals is called on it.
            cancelOrder.busType = ticket.getBusTypeName().equals("kBusThreeRow") ? BusType.kBusTypeThreeRow : BusType.kBusTypeFourRow;
        }
        if (busType == BusBrand.BusTypeUBus) {
            cancelOrder.departureDateText = ticket.getDepartureDateText();

            // The seat list is parsed from the record's seat numbers. uBusTotal is the size of a
            // second parse of the same value, so it matches the list: three parsed seats give
            // uBusTotal 3.
            cancelOrder.seatNumbersOutbound = ticket.parseSeatNumbers(ticket.getSeatNumbersOutbound());
            cancelOrder.ticketCount.uBusTotal = ticket.parseSeatNumbers(ticket.getSeatNumbersOutbound()).size();
        }
        // The order id is set twice in this method: first from the intent's order and then from
        // the stored ticket, whose value wins. Both cancel paths then overwrite it with the intent
        // order's id.
        cancelOrder.totalFare = ticket.getTotalFare();
        cancelOrder.orderId = ticket.getOrderId();

    }

}
