/*
 * Shows a summary of a bus booking taken from the launching intent and, when the user confirms,
 * runs the booking through one of two brand-specific managers chosen by the "busType" extra. The
 * confirm button installs a ResultCallback on the chosen manager and then starts seat selection.
 * The callback updates a progress dialog with status text and shows an error dialog on failure. On
 * completion it saves a local record and opens the ticket screen, sometimes after an interstitial
 * ad. Because results can arrive after the user leaves, callbacks check isActive and otherwise set
 * completedWhileAway, which onResume turns into a return to the home screen with a toast.
 */
package com.jj.twbus.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ads.AdEventListener;
import ads.AdManager;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusType;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import app.fenrafen.ui.ErrorDialog;
import callback.CloudStatusCallback;
import message.MessageHelper;
import app.util.DateFormatUtils;
import app.util.DateTimeUtils;
import app.util.DensityUtil;
import app.util.ListStringUtils;
import ticket.booking.BookingManager;
import ticket.booking.CloudManager2;
import ticket.booking.BookingStatus;
import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;

import prefs.AppPreferences;

/**
 * Expects the launching intent to carry "busType" (a BusBrand) and "orderObject" (a BookingOrder);
 * onCreate reads both before any view is bound, and nearly every later step reads these two
 * fields.
 */
public class ConfirmViewActivityUBusV2 extends BaseActivity {
    /**
     * True from onStart or onResume until onPause or onStop. Booking callbacks check it before
     * showing dialogs or starting activities, and set completedWhileAway instead when it is false.
     */
    boolean isActive = false;
    /**
     * Set by a completion callback that arrives while the screen is inactive; onResume then
     * navigates home and shows the order-completed toast instead of the ticket screen.
     */
    boolean completedWhileAway = false;
    /**
     * Brand read from the intent; it decides which of kBusManager and uBusManager is set, how the
     * views are labelled and which booking branch the OK button runs.
     */
    private BusBrand busType;
    /**
     * Latest status text from StatusMessage, written by a booking callback and read on the UI
     * thread by refreshLoadingMessage.
     */
    private String loadingMessage;
    private View okButton;
    private View cancelButton;
    private View msgView;
    private View returnTicketView;
    private ProgressDialog progressDialog;
    private OrderRecorder orderStorage;
    /**
     * Set only for the KingBus brand; for UBus it stays null and the KingBus branches never run.
     */
    private CloudManager2 kBusManager;
    /**
     * Set only for the UBus brand; for KingBus it stays null.
     */
    private BookingManager uBusManager;
    private BookingOrder orderObject;
    /**
     * One instance created in initOrderAndManagers and refilled by fillOrderRecord for each
     * completed booking, so fields a call does not set keep their earlier values.
     */
    private BookingInfo orderRecord;
    private Intent intent;
    private LayoutInflater layoutInflater;
    /**
     * Ad manager singleton; the completion code replaces its listener so that closing an
     * interstitial opens the ticket screen.
     */
    private AdManager adController;
    private AdView adBanner;
    private String appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_confirm);
        appVersion = "2.5.9";
        // Order and managers are read first because initViews dereferences orderObject and busType
        // while binding the views.
        initOrderAndManagers();
        initViews();
    }

    /**
     * Called from initViews only for one-way orders; the round-trip check here hides the banner if
     * it is ever reached for a round trip. The listener installed here does nothing and stays
     * until a completed booking swaps in one that navigates.
     */
    private void setupBanner() {
        adController = AdManager.getInstance(getApplicationContext());
        adBanner = findViewById(R.id.confirmBanner);
        if (orderObject.isRoundTrip) {
            adBanner.setVisibility(View.GONE);
        } else {
            adController.setupBanner(adBanner);
            adController.setAdListener(new AdEventListener() {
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
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and sends the user home with a cleared task rather than to the
        // previous screen; other keys fall through to the default handling.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                goHome();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        isActive = true;
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        // A null order or a booking that finished while the screen was inactive sends the user
        // home with the task cleared; the toast appears only in the completion case.
        if (orderObject == null || completedWhileAway) {
            Intent intent = new Intent();
            intent.setClass(this.getApplicationContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            this.overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            if (completedWhileAway) {
                Toast.makeText(this, getString(R.string.oneOrderCompleted), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onPause() {
        // Cleared on both pause and stop so callbacks arriving after either one hold off dialogs
        // and navigation.
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        isActive = false;
        super.onStop();
    }

    //MARK: - Initial Methods
    private void initOrderAndManagers() {
        intent = this.getIntent();
        busType = (BusBrand) intent.getSerializableExtra("busType");
        orderObject = intent.getParcelableExtra("orderObject");
        Map<String, String> dimensions = new HashMap<>();
        String confirmViewType;
        // A missing busType extra makes this switch throw NullPointerException, since a Java
        // switch on an enum reference dereferences it.
        switch (busType) {
            case BusTypeKingBus: {
                // Each brand gets its manager singleton; only the one created here is used later
                // by the OK button.
                kBusManager = CloudManager2.getInstance(getApplicationContext());
                confirmViewType = getString(R.string.kBus);
                dimensions.put("confirmViewType", confirmViewType);
                break;
            }
            case BusTypeUBus: {
                uBusManager = BookingManager.getInstance(getApplicationContext());
                confirmViewType = getString(R.string.uBus);
                dimensions.put("confirmViewType", confirmViewType);
                break;
            }
            // Any other brand leaves both managers null.
            default:
                break;
        }
        orderStorage = new OrderRecorder(getApplicationContext());
        orderRecord = new BookingInfo();
    }

    // MARK: - 定位元件
    private void findMessageView() {
        msgView = findViewById(R.id.msgView);
    }

    private void initViews() {
        layoutInflater = this.getLayoutInflater();
        findMessageView();
        setupProgressDialog();
        bindUserInfo();
        bindDepartureView();
        // The return block is bound only for round trips; otherwise its view keeps whatever
        // visibility the layout gives it.
        if (orderObject.isRoundTrip) {
            bindReturnTicketView();
        }
        setupButtons();
        // Both booking paths use the ad manager; a round trip only shows no banner.
        adController = AdManager.getInstance(getApplicationContext());
        if (!orderObject.isRoundTrip) {
            setupBanner();
        }
    }

    private void setupProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        // Neither back nor an outside touch closes the dialog, so it stays up until a booking
        // callback dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    private void bindUserInfo() {
        TextView userIDText = findViewById(R.id.confirmUserIDText);
        userIDText.setText(orderObject.details.userId);
        TextView userMobileTitle;
        TextView userMobileText;
        // KingBus shows the mobile number under a mobile title; any other brand retitles the same
        // row with the ticket-number label plus a colon and shows details.ticketNumber.
        if (busType == BusBrand.BusTypeKingBus) {
            userMobileTitle = findViewById(R.id.confirmUserMobileTitle);
            userMobileTitle.setText(getString(R.string.userViewMobile));
            userMobileText = findViewById(R.id.confirmUserMobileText);
            userMobileText.setText(orderObject.details.userMobile);
        } else {
            userMobileTitle = findViewById(R.id.confirmUserMobileTitle);
            userMobileTitle.setText(getString(R.string.bookerGetTktNo) + ":");
            userMobileText = findViewById(R.id.confirmUserMobileText);
            userMobileText.setText(orderObject.details.ticketNumber);
        }
    }

    private void bindDepartureView() {
        String fromTo = "";
        String ridingTime = "";
        String ticketType = "";
        String amount = "";
        String seatNoString = "";
        TextView busTypeText = findViewById(R.id.confirmBusTypeText);
        TextView fromToText = findViewById(R.id.confirmFromToText);
        TextView ridingTimeText = findViewById(R.id.confirmRidingTimeText);
        TextView seatNoText = findViewById(R.id.confirmSeatNoText);
        TextView tktTypeText = findViewById(R.id.confirmTktTypeText);
        TextView amountText = findViewById(R.id.confirmAmountText);
        TextView roundTripTitle = findViewById(R.id.confirmRoundTripTitle);
        if (busType == BusBrand.BusTypeKingBus) {
            busTypeText.setText(R.string.KingBus);
            // Route text is origin, three spaces, an arrow, three spaces, destination; riding time
            // is date, two spaces, time.
            fromTo = orderObject.kRoute.fromStation + "   ->   " + orderObject.kRoute.toStation;
            ridingTime = orderObject.schedule.date + "  " + orderObject.schedule.time;
            // Only KingBus round trips show the leg title on this block; UBus leaves it as the
            // layout set it.
            if (orderObject.isRoundTrip) {
                roundTripTitle.setVisibility(View.VISIBLE);
                roundTripTitle.setText("去程");
            }
        } else {
            busTypeText.setText(R.string.UBus);
            fromTo = orderObject.uRoute.ridingStation + "   ->   " + orderObject.uRoute.dismountStation;
            // The date comes from tripInfo, while the time comes from schedule.
            ridingTime = orderObject.tripInfo.dateText + "  " + orderObject.schedule.time;
        }
        // Each seat is followed by two spaces, so seats 12 and 13 give "12  13  " with trailing
        // spaces.
        for (int i = 0; i < orderObject.departSeats.size(); i++) {
            seatNoString += (orderObject.departSeats.get(i) + "  ");
        }
        int adultCount = orderObject.ticketCount.adultCount;
        int childCount = orderObject.ticketCount.childCount;
        String childString = this.getString(R.string.ticketChild);
        String adultString = this.getString(R.string.ticketAdult);
        // Only non-zero counts are listed; for 2 adults and 1 child the text is the adult label,
        // "*2", three spaces, the child label and "*1". With both counts zero it stays empty.
        if (adultCount == 0 && childCount > 0) {         // 有小孩無大人
            ticketType = childString + "*" + String.valueOf(childCount);
        } else if (adultCount > 0 && childCount == 0) {  // 有大人無小孩
            ticketType = adultString + "*" + String.valueOf(adultCount);
        } else if (adultCount > 0 && childCount > 0) {   // 有大人有小孩
            ticketType = adultString + "*" + String.valueOf(adultCount)
                    + "   " + childString + "*" + String.valueOf(childCount);
        }
        // Amount is the number of selected outbound seats, not the sum of adult and child counts.
        amount = String.valueOf(orderObject.departSeats.size());
        fromToText.setText(fromTo);
        ridingTimeText.setText(ridingTime);
        seatNoText.setText(seatNoString);
        tktTypeText.setText(ticketType);
        amountText.setText(amount);
    }

    private void bindReturnTicketView() {
        // The same child view ids as the outbound block are looked up inside confirmReturnTktView,
        // so the two blocks are filled independently.
        returnTicketView = findViewById(R.id.confirmReturnTktView);
        returnTicketView.setVisibility(View.VISIBLE);
        String fromTo = "";
        String ridingTime = "";
        String ticketType = "";
        String amount = "";
        String seatNoString = "";
        TextView busTypeText = returnTicketView.findViewById(R.id.confirmBusTypeText);
        TextView fromToText = returnTicketView.findViewById(R.id.confirmFromToText);
        TextView ridingTimeText = returnTicketView.findViewById(R.id.confirmRidingTimeText);
        TextView seatNoText = returnTicketView.findViewById(R.id.confirmSeatNoText);
        TextView tktTypeText = returnTicketView.findViewById(R.id.confirmTktTypeText);
        TextView amountText = returnTicketView.findViewById(R.id.confirmAmountText);
        TextView roundTripTitle = returnTicketView.findViewById(R.id.confirmRoundTripTitle);
        roundTripTitle.setVisibility(View.VISIBLE);
        roundTripTitle.setText("回程");
        // Only KingBus fills route and time, reversing the route and using returnSchedule; for
        // other brands both fields are set to empty text.
        if (busType == BusBrand.BusTypeKingBus) {
            busTypeText.setText(R.string.KingBus);
            fromTo = orderObject.kRoute.toStation + "   ->   " + orderObject.kRoute.fromStation;
            ridingTime = orderObject.returnSchedule.date + "  " + orderObject.returnSchedule.time;
        }

        for (int i = 0; i < orderObject.returnSeatsSelected.size(); i++) {
            seatNoString += (orderObject.returnSeatsSelected.get(i) + "  ");
        }
        // Counts come from the same ticketCount as the outbound leg, so both legs show identical
        // passenger counts.
        int adultCount = orderObject.ticketCount.adultCount;
        int childCount = orderObject.ticketCount.childCount;
        String childString = this.getString(R.string.ticketChild);
        String adultString = this.getString(R.string.ticketAdult);
        if (adultCount == 0 && childCount > 0) {         // 有小孩無大人
            ticketType = childString + "*" + String.valueOf(childCount);
        } else if (adultCount > 0 && childCount == 0) {  // 有大人無小孩
            ticketType = adultString + "*" + String.valueOf(adultCount);
        } else if (adultCount > 0 && childCount > 0) {   // 有大人有小孩
            ticketType = adultString + "*" + String.valueOf(adultCount)
                    + "   " + childString + "*" + String.valueOf(childCount);
        }
        // Amount here counts returnSeatsSelected.
        amount = String.valueOf(orderObject.returnSeatsSelected.size());
        fromToText.setText(fromTo);
        ridingTimeText.setText(ridingTime);
        seatNoText.setText(seatNoString);
        tktTypeText.setText(ticketType);
        amountText.setText(amount);
    }

    private void setupButtons() {
        setupOkButton();
        setupCancelButton();
    }

    private void setupOkButton() {
        okButton = findViewById(R.id.confirmOKButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty outbound seat list starts no booking and instead shows an inline
                // message placed with a 36 dp offset converted to pixels.
                if (orderObject.departSeats.size() > 0) {
                    switch (busType) {
                        case BusTypeKingBus: {
                            // The listener must be assigned before selectSeat below, since every
                            // status of this booking is delivered through it.
                            kBusManager.listener = new ResultCallback() {
                                @Override
                                public void onResult(BookingOrder order) {
                                    loadingMessage = StatusMessage.getMessage(order.status, getApplicationContext());
                                    // In-progress statuses only update the dialog text, error
                                    // statuses close the dialog and show an error, Done stores the
                                    // order and navigates, and any other status is ignored.
                                    switch (order.status) {
                                        case CloudManagerStatusSelectSeat:
                                        case CloudManagerStatusSelectTicket:
                                        case CloudManagerStatusConfirmTicket: {
                                            refreshLoadingMessage();
                                            break;
                                        }
                                        case CloudManagerStatusSeatSelecteIncomplete:
                                        case CloudManagerStatusBase64Error:
                                        case CloudManagerStatusMeetMaxBookingLimit:
                                        case CloudManagerStatusUnknownError:
                                        case CloudManagerStatusSeatSoldOut:
                                        case CloudManagerStatusTicketNoneExist:
                                        case CloudManagerStatusNetworkError: {
                                            // Dismiss runs only if the dialog is still showing and
                                            // the activity is not finishing; the error dialog
                                            // itself is shown only while active.
                                            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                                progressDialog.dismiss();
                                            }
                                            showErrorDialog(order.status, busType);
                                            break;
                                        }
                                        case CloudManagerStatusDone: {
                                            if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                                progressDialog.dismiss();
                                            }
                                            // The record is saved first, then looked up again by
                                            // the KingBus order id so that updateRecord can act on
                                            // its stored id.
                                            orderStorage.saveRecord(fillOrderRecord(order));
                                            long id = orderStorage.findKingBusRecordId(order.orderId);
                                            orderStorage.updateRecord(id);
                                            AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_TICKET_NOTIFICATION_ON", true);
                                            Intent intent;
                                            // Round trips go straight to the ticket screen when
                                            // active; when inactive the break leaves the switch
                                            // without navigating, and onResume later sends the
                                            // user home.
                                            if (orderObject.isRoundTrip) {
                                                if (isActive) {
                                                    intent = new Intent(getApplicationContext(), TicketViewActivity.class);
                                                } else {
                                                    completedWhileAway = true;
                                                    break;
                                                }
                                            } else {
                                                // The round-trip branch above skips the interstitial.
                                                // Navigation waits for the interstitial to close,
                                                // and onAdClosed repeats the ticket-screen launch
                                                // below.
                                                adController.setAdListener(new AdEventListener() {
                                                    @Override
                                                    public void onAdLoaded() {

                                                    }

                                                    @Override
                                                    public void onAdFailed() {

                                                    }

                                                    @Override
                                                    public void onAdOpened() {
                                                        Map<String, String> dimensions = new HashMap<>();
                                                        dimensions.put("From Mode", "Ticket Mode");
                                                    }

                                                    @Override
                                                    public void onAdClosed() {
                                                        Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        intent.putExtra("orderObject", orderObject);
                                                        intent.putExtra("busType", BusBrand.BusTypeKingBus);
                                                        intent.putExtra("isRecordMode", false);
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                                                        Toast.makeText(getApplicationContext(), getString(R.string.msgBookingSuccess), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                // A ready interstitial is shown only while active,
                                                // and its onAdClosed opens the ticket screen; with
                                                // no ad ready an active screen falls through to the
                                                // shared launch below, and an inactive one sets
                                                // completedWhileAway on either path.
                                                if (adController.isInterstitialReady()) {
                                                    if (isActive) {
                                                        adController.showInterstitial(ConfirmViewActivityUBusV2.this);
                                                        break;
                                                    } else {
                                                        completedWhileAway = true;
                                                        break;
                                                    }
                                                } else {
                                                    if (isActive) {
                                                        intent = new Intent(getApplicationContext(), TicketViewActivity.class);
                                                    } else {
                                                        completedWhileAway = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            // Reached only with intent set: a round trip, or a
                                            // one-way order with no ready ad, each while active.
                                            // NEW_TASK with CLEAR_TASK leaves the ticket screen as
                                            // the only activity in the task, so back cannot return
                                            // here.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.putExtra("orderObject", orderObject);
                                            intent.putExtra("busType", BusBrand.BusTypeKingBus);
                                            intent.putExtra("isRecordMode", false);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                                            Toast.makeText(getApplicationContext(), getString(R.string.msgBookingSuccess), Toast.LENGTH_LONG).show();
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                            };
                            kBusManager.selectSeat(orderObject, false);
                            progressDialog.setMessage(getString(R.string.loading));
                            // Skipped while inactive or finishing, matching the guards on the
                            // other dialogs in this class.
                            if (!isFinishing() && isActive) progressDialog.show();
                        }
                        break;
                        case BusTypeUBus: {
                            // The date is converted with toCompactDate and paired with
                            // schedule.time; if either is null the session-expired error is shown
                            // and no request is made.
                            String departingDate = DateFormatUtils.toCompactDate(orderObject.schedule.date);
                            String departingTime = orderObject.schedule.time;
                            long orderTime;
                            if (departingDate != null && departingTime != null) {
                                // orderTime is the milliseconds left until departure; for a
                                // departure 90 minutes away it is 5,400,000.
                                orderTime = DateTimeUtils.parseDateTimeMillis(departingDate, departingTime) - Calendar.getInstance().getTimeInMillis();
                            } else {
                                showErrorDialog(BookingStatus.CloudManagerStatusSessionExpiredError, busType);
                                break;
                            }
                            long oneHourMilliSecond = 3600000;
                            // Booking proceeds only with more than one hour (3,600,000 ms) left:
                            // 90 minutes passes, while 45 minutes (2,700,000) or a past departure
                            // shows the book-in-one-hour error.
                            if (orderTime > 0 && orderTime > oneHourMilliSecond) {
                                uBusManager.listener = new ResultCallback() {
                                    @Override
                                    public void onResult(BookingOrder order) {
                                        loadingMessage = StatusMessage.getMessage(order.status, getApplicationContext());
                                        switch (order.status) {
                                            case CloudManagerStatusSelectSeat:
                                            case CloudManagerStatusSelectTicket:
                                            case CloudManagerStatusConfirmTicket: {
                                                refreshLoadingMessage();
                                                break;
                                            }
                                            case CloudManagerStatusMeetMaxBookingLimit:
                                            case CloudManagerStatusUnknownError:
                                            case CloudManagerStatusSeatSoldOut:
                                            case CloudManagerStatusNetworkError:
                                            case CloudManagerStatusResponseFormateError: {
                                                if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                                    progressDialog.dismiss();
                                                }
                                                showErrorDialog(order.status, busType);
                                                break;
                                            }
                                            case CloudManagerStatusSessionExpiredError:
                                            case CloudManagerStatusServerError:
                                            case CloudManagerStatusServerRequsetError: {
                                                if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                                    progressDialog.dismiss();
                                                }
                                                showErrorDialog(order.status, busType);
                                                break;
                                            }
                                            // A data error reaches the user as sold out: the
                                            // status is rewritten before showErrorDialog picks the
                                            // message.
                                            case CloudManagerStatusDataError: {
                                                order.status = BookingStatus.CloudManagerStatusSeatSoldOut;
                                                if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                                    progressDialog.dismiss();
                                                }
                                                showErrorDialog(order.status, busType);
                                                break;
                                            }
                                            case CloudManagerStatusDone: {
                                                if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
                                                    progressDialog.dismiss();
                                                }
                                                orderStorage.saveRecord(fillOrderRecord(order));
                                                // Same save-then-lookup order as the KingBus branch,
                                                // using the UBus id lookup.
                                                long id = orderStorage.findUBusRecordId(order.orderId);
                                                orderStorage.updateRecord(id);
                                                AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_TICKET_NOTIFICATION_ON", true);
                                                // Unlike the KingBus branch, UBus takes this
                                                // interstitial path for round trips as well, and its
                                                // ticket intents carry no isRecordMode extra.
                                                adController.setAdListener(new AdEventListener() {
                                                    @Override
                                                    public void onAdLoaded() {

                                                    }

                                                    @Override
                                                    public void onAdFailed() {

                                                    }

                                                    @Override
                                                    public void onAdOpened() {
                                                        Map<String, String> dimensions = new HashMap<>();
                                                        dimensions.put("From Mode", "Ticket Mode");
                                                    }

                                                    @Override
                                                    public void onAdClosed() {
                                                        Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        intent.putExtra("orderObject", orderObject);
                                                        intent.putExtra("busType", BusBrand.BusTypeUBus);
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                                                        Toast.makeText(getApplicationContext(), getString(R.string.msgBookingSuccess), Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                                // The breaks end the case after a shown ad or a
                                                // direct launch; an inactive screen, with or without
                                                // a ready ad, falls through to completedWhileAway.
                                                if (adController.isInterstitialReady()) {
                                                    if (isActive) {
                                                        adController.showInterstitial(ConfirmViewActivityUBusV2.this);
                                                        break;
                                                    }
                                                } else {
                                                    if (isActive) {
                                                        Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        intent.putExtra("orderObject", orderObject);
                                                        intent.putExtra("busType", BusBrand.BusTypeUBus);
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                                                        Toast.makeText(getApplicationContext(), getString(R.string.msgBookingSuccess), Toast.LENGTH_LONG).show();
                                                        break;
                                                    }
                                                }
                                                completedWhileAway = true;
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                };

                                // As with KingBus, the listener above is set before the request
                                // starts.
                                uBusManager.selectSeat(orderObject);
                                progressDialog.setMessage(getString(R.string.loading));
                                if (!isFinishing() && isActive) progressDialog.show();
                            } else {
                                showErrorDialog(BookingStatus.CloudManagerStatusBookInOneHourError, busType);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    MessageHelper.showMessage(ConfirmViewActivityUBusV2.this, msgView, DensityUtil.dpToPx(ConfirmViewActivityUBusV2.this, 36.0F), getString(R.string.busSeatUnKnownError));
                }
            }
        });
    }

    private void setupCancelButton() {
        cancelButton = findViewById(R.id.confirmCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel behaves the same as the back key.
                goHome();
            }
        });
    }


    //MARK: - Booking Steps functions
    private void refreshLoadingMessage() {
        // Posting to the UI thread lets a callback call this from any thread; loadingMessage is
        // read when the runnable runs, so a later status may already have replaced an earlier one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(loadingMessage);
            }
        });
    }

    // Copies the completed order into the record that is stored locally
    private BookingInfo fillOrderRecord(BookingOrder orderReport) {
        // Returns the shared orderRecord itself rather than a new object.
        orderRecord.setBookerName(orderReport.details.userName);
        orderRecord.setBookerId(orderReport.details.userId);
        orderRecord.setTicketNumber(orderReport.details.ticketNumber);
        orderRecord.setBookerMobile(orderReport.details.userMobile);
        orderRecord.setStationName(orderReport.station);
        orderRecord.setDepartDate(orderReport.departDate);
        orderRecord.setDepartTime(orderReport.departTime);
        orderRecord.setExpirationDate(orderReport.expirationDate);
        orderRecord.setExpirationTime(orderReport.expirationTime);
        orderRecord.setDepartureDateText(orderReport.departureDateText);
        orderRecord.setOutboundRoute(orderReport.outboundRoute);
        orderRecord.setPaymentDeadline(orderReport.paymentDeadline);
        orderRecord.setPickupFlag(orderReport.pickupFlag);

        // Return date, route, times and seat lists are stored only for KingBus round
        // trips. Other orders leave these fields as they were.
        if (busType == BusBrand.BusTypeKingBus) {
            if (orderObject.isRoundTrip) {
                orderRecord.setReturnDate(orderReport.returnDate);
                orderRecord.setReturnRoute(orderReport.returnRoute);
                orderRecord.setReturnTime(orderReport.returnTime);
                orderRecord.setReturnDateText(orderReport.returnDateText);
                // The raw ArrayList casts here and below require these lists to be ArrayList
                // instances at runtime, or a ClassCastException is thrown.
                orderRecord.setSeatNumbersReturn(ListStringUtils.joinList((ArrayList) orderReport.seatNumbersReturn));
                orderRecord.setSeatTypesReturn(ListStringUtils.joinList((ArrayList) orderReport.seatTypesReturn));
            }
        }
        // Stored as the text "true" or "false", taken from the completed order rather than from
        // orderObject.
        orderRecord.setRoundTrip(orderReport.isRoundTrip ? "true" : "false");
        if (busType == BusBrand.BusTypeKingBus) {
            // busTypeName records the seat layout tag: three-row, or four-row for any other
            // layout.
            if (orderReport.busType == BusType.kBusTypeThreeRow) {
                orderRecord.setBusTypeName("kBusThreeRow");
            } else {
                orderRecord.setBusTypeName("kBusFourRow");
            }
        }
        orderRecord.setSeatTypesOutbound(ListStringUtils.joinList((ArrayList) orderReport.seatTypesOutbound));
        orderRecord.setSeatNumbersOutbound(ListStringUtils.joinList((ArrayList) orderReport.seatNumbersOutbound));
        // The booking code goes into uBusOrderId for UBus and into kingBusOrderId for
        // KingBus. brandTag holds "UBus" or "KBus".
        if (busType == BusBrand.BusTypeUBus) {
            orderRecord.setSeatPricesOutbound(ListStringUtils.joinList((ArrayList) orderReport.seatPricesOutbound));
            orderRecord.setUBusOrderId(orderReport.orderId);
            orderRecord.setBrandTag("UBus");
        } else {
            orderRecord.setKingBusOrderId(orderReport.orderId);
            orderRecord.setBrandTag("KBus");
        }
        // The order id is also stored in the common order id field for both brands.
        orderRecord.setTotalFare(orderReport.totalFare);
        orderRecord.setOrderId(orderReport.orderId);
        return orderRecord;
    }

    /**
     * Builds an ErrorDialog for errorCode with a brand-specific callback and shows it only while
     * active and not finishing. Any other brand returns without a dialog, and an error raised
     * while inactive is never shown.
     */
    private void showErrorDialog(BookingStatus errorCode, BusBrand busType) {
        switch (busType) {
            case BusTypeKingBus: {
                errorDialog = new ErrorDialog().createWithStatus(this.getApplicationContext(), errorCode);
                errorDialog.setCallback(new CloudStatusCallback() {
                    @Override
                    public void onStatus(BookingStatus status) {
                        // For these statuses the KingBus callback dismisses the dialog, and only
                        // when it is visible.
                        switch (status) {
                            case CloudManagerStatusServerError:
                            case CloudManagerStatusNetworkError:
                            case CloudManagerStatusUnknownError:
                            case CloudManagerStatusSeatSoldOut:
                            case CloudManagerStatusSeatSelecteIncomplete:
                            case CloudManagerStatusBase64Error: {
                                if (errorDialog != null && errorDialog.isVisible() && !isFinishing()) {
                                    errorDialog.dismiss();
                                }
                                status = BookingStatus.CloudManagerStatusDone;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
                break;
            }
            case BusTypeUBus: {
                errorDialog = new ErrorDialog().createWithStatus(this.getApplicationContext(), errorCode);
                errorDialog.setCallback(new CloudStatusCallback() {
                    @Override
                    public void onStatus(BookingStatus status) {
                        switch (status) {
                            case CloudManagerStatusMeetMaxBookingLimit: {
                                if (errorDialog != null && errorDialog.isVisible() && !isFinishing()) {
                                    errorDialog.dismiss();
                                }
                                break;
                            }
                            case CloudManagerStatusNetworkError:
                            case CloudManagerStatusBookInOneHourError:
                            case CloudManagerStatusSeatSoldOut:
                            case CloudManagerStatusUnknownError:
                            case CloudManagerStatusServerError: {
                                if (errorDialog != null && errorDialog.isVisible() && !isFinishing()) {
                                    errorDialog.dismiss();
                                }
                                break;
                            }
                            // These statuses send the user to OrderViewActivity for UBus;
                            // CLEAR_TOP brings an existing instance forward and finishes the
                            // activities above it.
                            case CloudManagerStatusServerRequsetError:
                            case CloudManagerStatusSessionExpiredError: {
                                Intent intent = new Intent();
                                intent.putExtra("BusType", BusBrand.BusTypeUBus);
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
                break;
            }
            default:
                return;
        }
        if (!isFinishing() && isActive) {
            // Shown through the platform fragment manager under the tag "errorDialog".
            errorDialog.show(getFragmentManager(), "errorDialog");
        }
    }

    private void goHome() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // NEW_TASK with CLEAR_TASK clears the current task, so this screen and any earlier ones
        // are removed and home becomes the root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        this.overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
    }
}
