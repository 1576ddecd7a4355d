/*
 * Runs the booking form for one of two bus brands, chosen by the BusBrand in the launching
 * intent's "BusType" extra. onCreate sets up shared state first: the brand, a fresh BookingOrder,
 * the day limits, the first-run flags and the label arrays. It then builds the views, then the
 * brand's booking manager and the static station lists, and last calls restoreSavedSelections to
 * refill orderData from shared preferences. Each list row opens a picker dialog or the user
 * screen, and their results write both orderData and the preferences the next launch restores.
 * Next validates the form and hands orderData to the manager, whose status callback drives the
 * loading dialog, the error dialogs and the move to BusListViewActivityUBusV2.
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
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jj.twbus.Firebase.BusConfigManager;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ads.AdEventListener;
import ads.AdManager;

import app.ticket.DateListAdapter;
import app.ticket.OrderListAdapter;
import app.ticket.RuleAdapter;
import app.ticket.BusInfo;

import callback.CloudStatusCallback;
import callback.DatePickedCallback;

import ticket.booking.BookingManager;
import ticket.booking.CloudManager2;
import ticket.booking.BookingStatus;
import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;

import app.bus.ticket.UserInfo;
import app.bus.ticket.UserTable;

import app.fenrafen.ui.DateListDialog;
import app.fenrafen.ui.ErrorDialog;
import app.fenrafen.ui.StationPickerDialog;
import app.fenrafen.ui.TicketTypeDialog2;
import app.fenrafen.ui.TimePickerDialog2;
import app.fenrafen.ui.UBusStationDialog;

import message.MessageHelper;

import app.booking.model.BookingDetails;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusRuleMode;
import app.booking.model.KBusRouteSelection;
import app.booking.model.OrderViewColumn;
import app.booking.model.StationData;
import app.booking.model.StationDirectory;
import app.booking.model.TripInfo;
import app.booking.model.Triplet;
import app.booking.model.UBusRouteSelection;

import prefs.AppPreferences;

import app.util.ArrayUtils;
import app.util.DateTimeUtils;
import app.util.DensityUtil;

/**
 * Fields such as navigationView, adManager, adView and errorDialog, and the method attachAdView,
 * are used here without being declared, so they are inherited from BaseActivity. Dialogs and
 * navigation are shown only while isStarted is true; onStart and onResume set it, and onPause and
 * onStop clear it.
 */
public class OrderViewActivityUBusV2 extends BaseActivity {

    private View mainView, innerMainView, msgView;

    private TextView titleText;
    private Button nextButton;
    private ProgressDialog  loadingDialog;
    /**
     * Read from the "BusType" extra in readBusType and never reassigned in this class; every brand
     * switch depends on it. The launching intent must supply it, because a switch on a null enum
     * throws NullPointerException.
     */
    public BusBrand busType;
    private ListView orderListView, ruleListView;

    /**
     * True from onStart or onResume until onPause or onStop. Every dialog show and every move to
     * the bus list checks it, so results that arrive while the screen is in the background neither
     * open fragments nor start activities.
     */
    boolean isStarted = false;

    /**
     * The single order being edited. The pickers, saveTime, the apply methods and
     * restoreSavedSelections all write into its nested parts. The same object goes to the booking
     * manager and, on success, to the bus list screen.
     */
    public BookingOrder orderData;

    /**
     * Built in initListView with busType and the round-trip flag. The round-trip toggle updates it
     * through setRoundTrip, and onActivityResult asks it to redraw after the user changes.
     */
    private OrderListAdapter orderAdapter;
    private RuleAdapter ruleAdapter;
    private UserTable userStore;
    private UserInfo currentUser;

    private Toast toast;

    private String appVersion;

    private View captchaRow;

    private boolean backToLastStep;

    /**
     * Used only for the KBus brand; onCreate fills it from CloudManager2.getInstance. uBusManager
     * is the UBus counterpart. Only the one matching busType is non-null, so code must branch on
     * busType before touching either.
     */
    private CloudManager2 kBusManager;
    private CustomButtom leftNaviButton, rightNaviButton;

    private Intent launchIntent;

    /**
     * The picker dialog fields are replaced on each open; only ticketPicker is kept and reused
     * once it has been created.
     */
    private StationPickerDialog kBusStationPicker;
    private TicketTypeDialog2 ticketPicker;

    private TimePickerDialog2 timePicker;
    private DateListDialog datePicker;

    /**
     * Loaded from preferences with a default of true. While the current brand's flag is true,
     * setupRuleMode shows the rule list instead of the form. restoreKBusList and restoreUBusList
     * persist false once the user dismisses the rules.
     */
    private boolean isKBusFirstStart, isUBusFirstStart;

    /**
     * Created while the activity is being constructed on the main thread, so it is bound to the
     * main looper and enableCancelRunnable runs there too.
     */
    private Handler handler = new Handler();
    /**
     * Debounce stamps. lastClickTime guards list-row taps using System.currentTimeMillis.
     * lastNavigationTime guards the Next button using SystemClock.elapsedRealtime, which does not
     * jump when the wall clock is changed.
     */
    private long lastClickTime = 0L;
    private long lastNavigationTime = 0L;

    /**
     * Configuration handed to TimePickerDialog2; every time picker call replaces it with a new
     * one.
     */
    private BusInfo timeConfig;
    /**
     * Label arrays from resources, loaded once in loadTimeArrays. pickTime uses them to turn a
     * saved hour or minute text back into a picker index.
     */
    private String[] kBusHourValues, kBusMinValues, uBusTimeStrings;


    /**
     * Static, so the station lists outlive this instance and are shared by every instance in the
     * process; onCreate fills each one only while it is null. kBusToStations and uBusStations are
     * lists of lists, indexed first by the from station or the riding area.
     */
    private static ArrayList kBusFromStations,
            kBusToStations, uBusAreas, uBusStations;

    private BookingManager uBusManager;

    private UBusStationDialog uBusStationPicker;

    /**
     * Written by the booking callbacks from StatusMessage.getMessage, and read by
     * showLoadingMessage on the UI thread.
     */
    private String statusMessage;

    /**
     * When true, a successful booking result does not open the bus list, either directly or after
     * the interstitial closes.
     */
    boolean suppressNavigation = false;

    /**
     * Set when the user cancels from the loading dialog. The success branches check it, so a
     * result that still arrives after cancelling neither navigates nor shows an ad. It is reset to
     * false whenever a new request shows the loading dialog.
     */
    boolean isCancelled = false;

    /**
     * Guard for the two-step cancel. While it is true, a back press only warns and arms
     * enableCancelRunnable; once that runnable has cleared it, the next back press really cancels.
     */
    boolean canCancelRequest = true;

    /**
     * Runs 200 ms after the first back press in the loading dialog. onDestroy removes it from the
     * handler, so it cannot fire after the activity is gone.
     */
    private final Runnable enableCancelRunnable = new Runnable() {
        @Override public void run() { canCancelRequest = false; }
    };

    /**
     * Static, so one set of values is shared by all instances. initState resets them on each
     * creation, and onPause and onStop set reloadOnResume again.
     */
    static boolean
            reloadOnResume,
            cancelPending,
            dialogDismissed;

    private void bindMessageView() {
        msgView = findViewById(R.id.msgView);
    }

    /**
     * Defaults only; loadRemoteDayLimits overwrites both in initState before any date picker
     * opens. They count days after today, so the date list holds one more entry than the value.
     */
    private int maxKBusDays = 14, maxUBusDays = 16;

    /**
     * Reached only from setupRuleMode when the rule list is not being shown. The right button
     * starts hidden and disabled. For KBus the round-trip toggle then takes it over, while UBus
     * keeps it hidden.
     */
    private void setupNavigation() {
        navigationView = findViewById(R.id.orderViewNavi);
        rightNaviButton = findViewById(R.id.naviRightBtn);
        rightNaviButton.setVisibility(View.INVISIBLE);
        rightNaviButton.setEnabled(false);
        titleText = findViewById(R.id.naviTitleText);

        // Titles differ by brand: KBus shows single or round trip, read from the preference, and
        // UBus shows a fixed title.
        switch (busType) {
            case BusTypeKingBus:
                updateTripTitle();
                if (isKBusFirstStart == false)
                    setupRoundTripButton();
                break;
            case BusTypeUBus:
                titleText.setText(R.string.orderUBus); break;
            default:
                break;

        }

        leftNaviButton = findViewById(R.id.naviLeftBtn);
        // The back button ends the activity with the same slide-out animation that onBackPressed
        // uses.
        Bitmap leftButtonImage = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
        leftNaviButton.setImageBitmap(leftButtonImage);
        leftNaviButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }
        });


    }

    /**
     * The dialog is marked cancelable, but the key listener below returns true for every key. The
     * dialog's own back handling therefore never runs, and cancelling happens only through the
     * two-step path in the listener.
     */
    private void setupLoadingDialog() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setCancelable(true);
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Only ACTION_DOWN of the back key is acted on, so one press counts once rather
                // than once for down and once for up.
                if ( keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // The first back press only warns; once the delay has passed, the next one cancels the request
                        if ( canCancelRequest ) {
                            // The toast field is built in initState without a view, so this test
                            // passes unless some code sets a view on it.
                            if ( toast.getView() == null ) {
                                Toast.makeText(getApplicationContext(), getString(R.string.msgCancelRequest), Toast.LENGTH_SHORT).show();
                                // Trace: a press at 0 ms shows the warning and schedules the
                                // runnable. After 200 ms canCancelRequest is false, so a press at
                                // 500 ms reaches the else branch. A second press before 200 ms
                                // only warns again and schedules another runnable.
                                handler.postDelayed(enableCancelRunnable, 200L);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.msgCancelRequest), Toast.LENGTH_SHORT).cancel();
                            // isCancelled is set before the managers are told to cancel, so a Done
                            // result that slips through afterwards is ignored by the success
                            // branch.
                            isCancelled = true;
                            // Cancels through whichever manager matches busType, which is the only
                            // one onCreate created.
                            if ( busType == BusBrand.BusTypeKingBus )
                                kBusManager.cancelPendingRequests();
                            else
                                uBusManager.cancelAll();

                            loadingDialog.dismiss();
                        }
                    }
                }
                // Returning true consumes every key, including keys other than back.
                return true;
            }
        });
    }

    /**
     * Makes the right button the round-trip toggle. Each tap first flips IS_KBUS_ROUND_TRIP,
     * because every following step reads the new value back through isRoundTripSet: orderData, the
     * adapter's row set, the click binding and the title.
     */
    private void setupRoundTripButton() {
        Bitmap rightNaviImage =
                BitmapFactory.decodeResource(getResources(), R.drawable.btn_round_trip);

        rightNaviButton.setVisibility(View.VISIBLE);
        rightNaviButton.setEnabled(true);
        rightNaviButton.setImageBitmap(rightNaviImage);
        rightNaviButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRoundTripFlag();
                orderData.isRoundTrip = isRoundTripSet();
                orderAdapter.setRoundTrip(isRoundTripSet());
                orderAdapter.notifyDataSetChanged();
                bindListClicks();
                updateTripTitle();
                onClearOrderState();
            }
        });
    }

    /**
     * While the current brand's first-start flag is true, covers the form with a RuleAdapter list
     * and returns early, so setupNavigation is skipped. The done button later calls
     * restoreKBusList or restoreUBusList, which set up the back button themselves. Otherwise the
     * method falls through to setupNavigation.
     */
    private void setupRuleMode() {
        if ( busType == BusBrand.BusTypeKingBus) {
            if ( isKBusFirstStart ) {
                ruleListView = findViewById(R.id.ruleListView);
                ruleAdapter = new RuleAdapter(getApplicationContext(), BusRuleMode.RuleModeKBus);
                ruleListView.setAdapter(ruleAdapter);
                // hideOrderList uses orderListView and nextButton, so initListView and
                // setupNextButton must have run first, as initViewsStub arranges.
                hideOrderList();
                // bringToFront together with VISIBLE places the rule list over the hidden form.
                ruleListView.bringToFront();
                ruleListView.setVisibility(View.VISIBLE);
                /** Setup navigation bar */
                initNavigationBarRule();
                titleText.setText(R.string.orderKBusRule);
                leftNaviButton = findViewById(R.id.naviLeftBtn);
                // The back button is disabled while the rules are shown, so the screen can be left
                // only through the done button or the system back key.
                leftNaviButton.setEnabled(false);
                rightNaviButton = findViewById(R.id.naviRightBtn);
                Bitmap tickImage = BitmapFactory.decodeResource(getResources(), R.drawable.navi_done);
                rightNaviButton.setImageBitmap(tickImage);
                rightNaviButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isRoundTripSet() == true) {
                            titleText.setText("");
                        }
                        restoreKBusList();
                    }
                });
                return;
            }
        } else if ( isUBusFirstStart ) {
            ruleListView = findViewById(R.id.ruleListView);
            ruleAdapter = new RuleAdapter(getApplicationContext(), BusRuleMode.RuleModeUBus);
            ruleListView.setAdapter(ruleAdapter);
            hideOrderList();
            ruleListView.bringToFront();
            ruleListView.setVisibility(View.VISIBLE);
            /** Setup navigation bar */
            initNavigationBarRule();
            titleText.setText(R.string.orderUBusRule);
            leftNaviButton = findViewById(R.id.naviLeftBtn);
            leftNaviButton.setEnabled(false);
            rightNaviButton = findViewById(R.id.naviRightBtn);
            Bitmap tickImage = BitmapFactory.decodeResource(getResources(), R.drawable.navi_done);
            rightNaviButton.setImageBitmap(tickImage);
            rightNaviButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    restoreUBusList();
                }
            });
            return;
        }

        setupNavigation();
    }

    /**
     * Order matters here. The list and the Next button must exist before setupRuleMode may hide
     * them. setupNextButton reads orderData, which initState created. The loading dialog must
     * exist before any Next tap.
     */
    private void initViewsStub() {
        mainView = findViewById(R.id.orderViewMainView);
        innerMainView = mainView.findViewById(R.id.orderViewInnerMainView);

        bindMessageView();
        initListView();
        hideCaptchaRow();
        setupNextButton();
        setupLoadingDialog();
        setupRuleMode();
        initAds();
    }

    /**
     * Builds a fresh BusInfo with 24 hour labels and 6 minute labels, and marks hourIdx and minIdx
     * as selected. The counts are set separately from the resource arrays' lengths.
     */
    private void showKBusTimePicker(int hourIdx, int minIdx, boolean isReturnTrip) {
        timeConfig = new BusInfo();

        String kBusStTimeHoursData[] =
                getResources().getStringArray(R.array.kBusTimeHoursArray);
        String kBusTimeMinData[] =
                getResources().getStringArray(R.array.kBusTimeMinArray);

        // The round-trip flag and isReturnTrip are passed to the dialog; saveTime takes a matching
        // pair of flags along with the chosen hour and minute.
        timeConfig.setHourLabels(kBusStTimeHoursData);
        timeConfig.setHourCount(24);
        timeConfig.setHourIndex(hourIdx);

        timeConfig.setMinuteLabels(kBusTimeMinData);
        timeConfig.setMinuteCount(6);
        timeConfig.setMinuteIndex(minIdx);

        timePicker =
                TimePickerDialog2.newInstance(this, timeConfig, isRoundTripSet(), isReturnTrip);

        timePicker.setTitleText(getString(R.string.orderTimeTitle));

        // executePendingTransactions runs first so that isAdded reflects a show still queued; a
        // second quick tap then does not add the dialog twice.
        if (!isFinishing()) {
            getSupportFragmentManager().executePendingTransactions();
            if (!timePicker.isAdded()  && isStarted) {
                timePicker.show(getSupportFragmentManager(), "KBusTimeDialog");
            }
        }
    }

    /**
     * Works like showKBusTimePicker but offers only 2 minute entries from the UBus array. The hour
     * labels and the fragment tag are shared with KBus.
     */
    private void showUBusTimePicker(int hourIdx, int minIdx, boolean isReturnTrip) {
        timeConfig = new BusInfo();

        String kBusStTimeHoursData[] =
                getResources().getStringArray(R.array.kBusTimeHoursArray);
        String uBusTimeData[] =
                getResources().getStringArray(R.array.uBusTimeArrayV2);

        timeConfig.setHourLabels(kBusStTimeHoursData);
        timeConfig.setHourCount(24);
        timeConfig.setHourIndex(hourIdx);
        timeConfig.setMinuteLabels(uBusTimeData);
        timeConfig.setMinuteCount(2);
        timeConfig.setMinuteIndex(minIdx);

        timePicker =
                TimePickerDialog2.newInstance(this, timeConfig, isRoundTripSet(), isReturnTrip);

        timePicker.setTitleText(getString(R.string.orderTimeTitle));

        if (!isFinishing()) {
            getSupportFragmentManager().executePendingTransactions();
            if (!timePicker.isAdded()  && isStarted) {
                timePicker.show(getSupportFragmentManager(), "KBusTimeDialog");
            }
        }
    }

    /**
     * Both parts must be non-empty. For example, "08" and "30" give "08 : 30", while an empty
     * minute clears the label.
     */
    private void setTimeText(TextView label, String hour, String min) {
        if ( hour.equalsIgnoreCase("") == false && min.equalsIgnoreCase("") == false )
            label.setText(hour + " : " + min);
        else
            label.setText("");
    }


    /**
     * Posts to the UI thread, so the booking callbacks may call this from any thread. The message
     * shown is whatever statusMessage holds when the posted runnable runs.
     */
    private void showLoadingMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.setMessage(statusMessage);
            }
        });
    }

    /**
     * Builds a list of dates from today onward and opens it. The callback accepts a picked date
     * only inside the window; it then stores the date in preferences and in the matching TripInfo
     * and updates the label of the tapped row v. The KBus branch serves both outbound and return
     * trips, the UBus branch only the outbound trip.
     */
    private void pickDate(View v, boolean isReturnTrip) {
        if (busType == BusBrand.BusTypeKingBus) {
            // Default window: displayDays after today. The upper bound is today's current time of
            // day plus that many days.
            int displayDays = maxKBusDays;
            long kBusMaxDate;
            Calendar today = Calendar.getInstance();
            long currentTimestamp = today.getTimeInMillis();
            today.add(Calendar.DAY_OF_WEEK, maxKBusDays);
            kBusMaxDate = today.getTimeInMillis();
            // A saved available-booking date can widen the window. days is the number of whole
            // days from now to that date's end of day, rounded down: at noon, with the saved date
            // 20 days ahead, the gap is 20.5 days, so days is 20. A date nearer than the default
            // leaves both the count and the bound unchanged; a later one moves the bound to its
            // end of day.
            if ( AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_AVAILABLE_BOOKING_DATE", "").equals("") == false ) {
                String availableBookingDate = AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_AVAILABLE_BOOKING_DATE", "");
                long bookingTimestamp = DateTimeUtils.toEndOfDayMillis(availableBookingDate);
                // 86400000 is the number of milliseconds in a day; the cast to int then compares
                // whole days with displayDays.
                long days = (bookingTimestamp - currentTimestamp) / ( 86400000L );
                if ( displayDays < (int) days)
                    displayDays = (int) days;

                if ( displayDays > maxKBusDays ) {
                    kBusMaxDate = bookingTimestamp;
                }
            }

            ArrayList<Triplet> list = new ArrayList<>();
            // The list holds displayDays + 1 entries, today through today + displayDays. Adding to
            // DAY_OF_WEEK advances whole days, crossing month and year ends the same way
            // DAY_OF_MONTH does.
            for(int counter = 0; counter < displayDays + 1; counter++) {
                Calendar cal = Calendar.getInstance();

                // Each entry comes from a fresh calendar, so the list starts with today at counter
                // 0.
                cal.add(Calendar.DAY_OF_WEEK, counter);

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);


                Triplet item = new Triplet();
                item.year = year; item.month = month; item.day = day;

                list.add(item);
            }
            // The adapter gets the currently stored date so it can mark it. Return rows on a round
            // trip use returnTrip; all other rows use tripInfo.
            String currentSelected;
            if ( isRoundTripSet() == true && isReturnTrip == true )
                currentSelected = orderData.returnTrip.date;
            else
                currentSelected = orderData.tripInfo.date;

            DateListAdapter adapter = new DateListAdapter(getApplicationContext(), list, currentSelected, busType);
            datePicker = DateListDialog.create(getApplicationContext(), adapter);

            getSupportFragmentManager().executePendingTransactions();
            if (!isFinishing()) {
                getSupportFragmentManager().executePendingTransactions();
                if (!datePicker.isAdded() && isStarted) {
                    datePicker.show(getSupportFragmentManager(), "datePicker");
                }
            }

            // kBusMaxDate is assigned twice, so it is not effectively final and the anonymous
            // callback cannot capture it; the callback captures this final copy instead.
            final long selectableUntil = kBusMaxDate;
            datePicker.setCallback(new DatePickedCallback() {
                @Override
                public void onDatePicked(int year, int month, int dayOfMonth, String language) {

                    // The picked day is set to 00:00:02 and today to 00:00:00, and set() leaves
                    // the current milliseconds in both, so picking today passes the lower bound.
                    // The last listed day at 00:00:02 stays under the default bound, which keeps
                    // today's time of day, except during the first two seconds after midnight.
                    Calendar selected = Calendar.getInstance();
                    selected.set(year, month, dayOfMonth, 0, 0, 2);
                    Calendar currentDay = Calendar.getInstance();
                    currentDay.set(currentDay.get(Calendar.YEAR), currentDay.get(Calendar.MONTH), currentDay.get(Calendar.DATE), 0, 0, 0);

                    // Both ends of the window are inclusive.
                    if ( currentDay.getTimeInMillis() <= selected.getTimeInMillis()
                            && selected.getTimeInMillis() <= selectableUntil ) {
                        TripInfo tripInfo;
                        if (isRoundTripSet() == true && isReturnTrip == true)
                        {
                            // The month key is spelled "RETUNR_KBUS_MONTH". restoreSavedSelections
                            // reads the same spelling, so the two must change together.
                            AppPreferences.getPreferences(getApplicationContext()).edit()
                                    .putInt("RETURN_KBUS_YEAR", year)
                                    .putInt("RETUNR_KBUS_MONTH", month)
                                    .putInt("RETURN_KBUS_DAY", dayOfMonth)
                                    .commit();
                            tripInfo = orderData.returnTrip;
                        } else {
                            AppPreferences.getPreferences(getApplicationContext()).edit()
                                    .putInt("KBUS_YEAR", year)
                                    .putInt("KBUS_MONTH", month)
                                    .putInt("KBUS_DAY", dayOfMonth)
                                    .commit();
                            tripInfo = orderData.tripInfo;
                        }
                        // KBus stores the output of formatDate, while UBus stores
                        // formatDateCompact. restoreSavedSelections rebuilds each brand's date
                        // with the same function.
                        tripInfo.date = DateTimeUtils.formatDate(year, month, dayOfMonth);


                        // The label is looked up inside v, the row that was tapped, so that view
                        // must still be the one showing this date.
                        TextView dateLabel = v.findViewById(R.id.middleTextView);
                        dateLabel.setText(DateTimeUtils.formatDateWithWeekday(year, month, dayOfMonth, language));
                    } else {
                        // An out-of-range pick clears the stored date rather than keeping the old
                        // one, so isFormCompleteCheck reports it as missing and the label falls
                        // back to the gray hint.
                        TripInfo tripInfo;
                        if (isRoundTripSet() == true && isReturnTrip == true)
                            tripInfo = orderData.returnTrip;
                        else
                            tripInfo = orderData.tripInfo;
                        // Only the in-memory date is cleared; the preference keeps the last
                        // accepted date, which restoreSavedSelections may bring back on the next
                        // launch if it is not in the past.
                        tripInfo.date = null;
                        TextView dateLabel = v.findViewById(R.id.middleTextView);
                        dateLabel.setText("");
                        dateLabel.setHintTextColor(Color.GRAY);
                        dateLabel.setHint(R.string.orderSelectDate);
                    }

                }
            });
        } else {
            // Uses the same window logic as the KBus branch, with maxUBusDays and
            // UBUS_AVAILABLE_BOOKING_DATE.
            int displayDays = maxUBusDays;
            long uBusMaxDate;
            Calendar today = Calendar.getInstance();
            long currentTimestamp = today.getTimeInMillis();
            today.add(Calendar.DAY_OF_WEEK, maxUBusDays);
            uBusMaxDate = today.getTimeInMillis();
            if ( AppPreferences.getPreferences(getApplicationContext()).getString("UBUS_AVAILABLE_BOOKING_DATE", "").equals("") == false ) {
                String availableBookingDate = AppPreferences.getPreferences(getApplicationContext()).getString("UBUS_AVAILABLE_BOOKING_DATE", "");
                long bookingTimestamp = DateTimeUtils.toEndOfDayMillis(availableBookingDate);
                long days = (bookingTimestamp - currentTimestamp) / ( 86400000L );
                if ( displayDays < (int) days)
                    displayDays = (int) days;

                if ( displayDays > maxUBusDays ) {
                    uBusMaxDate = bookingTimestamp;
                }
            }

            ArrayList<Triplet> list = new ArrayList<>();
            for(int counter = 0; counter < displayDays + 1; counter++) {
                Calendar cal = Calendar.getInstance();

                cal.add(Calendar.DAY_OF_WEEK, counter);

                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);


                Triplet item = new Triplet();
                item.year = year; item.month = month; item.day = day;

                list.add(item);
            }
            // UBus has no return trip, so the adapter always marks the outbound date.
            String currentSelected = orderData.tripInfo.date;

            DateListAdapter adapter = new DateListAdapter(getApplicationContext(), list, currentSelected, busType);
            datePicker = DateListDialog.create(getApplicationContext(), adapter);

            getSupportFragmentManager().executePendingTransactions();
            if (!isFinishing()) {
                getSupportFragmentManager().executePendingTransactions();
                if (!datePicker.isAdded() && isStarted) {
                    datePicker.show(getSupportFragmentManager(), "datePicker");
                }
            }

            final long selectableUntil = uBusMaxDate;
            datePicker.setCallback(new DatePickedCallback() {
                @Override
                public void onDatePicked(int year, int month, int dayOfMonth, String language) {

                    Calendar selected = Calendar.getInstance();
                    selected.set(year, month, dayOfMonth, 0, 0, 2);
                    Calendar currentDay = Calendar.getInstance();
                    currentDay.set(currentDay.get(Calendar.YEAR), currentDay.get(Calendar.MONTH), currentDay.get(Calendar.DATE), 0, 0, 0);

                    if ( currentDay.getTimeInMillis() <= selected.getTimeInMillis()
                            && selected.getTimeInMillis() <= selectableUntil ) {
                        // The round-trip flag plays no part here; a UBus pick always writes the
                        // UBUS_ date keys and tripInfo.
                        AppPreferences.getPreferences(getApplicationContext()).edit()
                                .putInt("UBUS_YEAR", year)
                                .putInt("UBUS_MONTH", month)
                                .putInt("UBUS_DAY", dayOfMonth)
                                .commit();

                        orderData.tripInfo.date = DateTimeUtils.formatDateCompact(year, month, dayOfMonth);
                        TextView dateLabel = v.findViewById(R.id.middleTextView);
                        dateLabel.setText(DateTimeUtils.formatDateWithWeekday(year, month, dayOfMonth, language));
                        // dateText uses the weekday from getWeekdayName rather than the dialog's
                        // language argument, the same way restoreSavedSelections rebuilds it.
                        orderData.tripInfo.dateText = DateTimeUtils.formatDateWithWeekday(year, month, dayOfMonth, DateTimeUtils.getWeekdayName(year, month, dayOfMonth));
                    } else {
                        // A rejected pick clears both date and dateText.
                        TripInfo tripInfo;
                        tripInfo = orderData.tripInfo;
                        tripInfo.date = null;
                        tripInfo.dateText = null;
                        TextView dateLabel = v.findViewById(R.id.middleTextView);
                        dateLabel.setText("");
                        dateLabel.setHint(R.string.orderSelectDate);
                        dateLabel.setHintTextColor(Color.GRAY);
                    }

                }
            });
        }
    }

    /**
     * Hides the keyboard left open by the adapter's text field, then opens the brand's station
     * dialog. The dialog is preset with the last saved indices (0 when none) and the static
     * station lists. Nothing opens while the activity is finishing, while the dialog is already
     * added, or while the screen is not started.
     */
    private void pickStation() {
        if (orderAdapter.inputField != null)
            hideKeyboard(orderAdapter.inputField);

        if (busType == BusBrand.BusTypeUBus) {
            uBusStationPicker = new UBusStationDialog();
            uBusStationPicker = UBusStationDialog.newInstance(this);
            uBusStationPicker.fromAreaIdx =
                    AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_RIDING_AREA_IDX", 0);
            uBusStationPicker.fromStationIdx =
                    AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_RIDING_STATION_IDX", 0);
            uBusStationPicker.toAreaIdx =
                    AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_DISMOUNT_AREA_IDX", 0);
            uBusStationPicker.toStationIdx =
                    AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_DISMOUNT_STATION_IDX", 0);
            uBusStationPicker.fromAreas = uBusAreas;
            uBusStationPicker.fromStations = uBusStations;

            if (isFinishing()) {
                return;
            }

            getSupportFragmentManager().executePendingTransactions();
            if (uBusStationPicker.isAdded() == true || isStarted == false) {
                return;
            }

            uBusStationPicker.show(getSupportFragmentManager(), "uBusStationPicker");
        } else {
            kBusStationPicker = new StationPickerDialog();

            kBusStationPicker = StationPickerDialog.newInstance(this);
            kBusStationPicker.fromFocusIndex =
                    AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_FROM_STATION_IDX", 0);
            kBusStationPicker.toFocusIndex =
                    AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TO_STATION_IDX", 0);
            kBusStationPicker.fromStations = kBusFromStations;
            kBusStationPicker.toStations = kBusToStations;

            if (isFinishing()) {
                return;
            }

            getSupportFragmentManager().executePendingTransactions();
            if (kBusStationPicker.isAdded() == true || isStarted == false) {
                return;
            }

            kBusStationPicker.show(getSupportFragmentManager(), "kBusStationPicker");
        }
    }

    /**
     * The dialog is created once and reused. Its starting adult and child amounts are reread from
     * the brand's preference keys before every show, defaulting to 0. The result returns through
     * applyTicketResult.
     */
    private void pickTicketType() {
        if (orderAdapter.inputField != null)
            hideKeyboard(orderAdapter.inputField);

        if ( ticketPicker == null) {
            ticketPicker = new TicketTypeDialog2();
            ticketPicker = TicketTypeDialog2.newInstance(getApplicationContext(), busType);
        }

        if ( busType == BusBrand.BusTypeKingBus ) {
            ticketPicker.initialAdultAmount = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TKT_ADULT_AMOUNT", 0);
            ticketPicker.initialChildAmount = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TKT_CHILD_AMOUNT", 0);
        }
        else {
            ticketPicker.initialAdultAmount = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_TKT_ADULT_AMOUNT", 0);
            ticketPicker.initialChildAmount = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_TKT_CHILD_AMOUNT", 0);
        }

        if (!isFinishing()) {
            getSupportFragmentManager().executePendingTransactions();
            if (!ticketPicker.isAdded() && isStarted) {
                ticketPicker.show(getSupportFragmentManager(), "ticketTypePicker");
            }
        }
    }

    /**
     * Turns the saved hour and minute text for the requested trip back into picker indices.
     * ArrayUtils.indexOfIgnoreCase gets the label array, the saved text and an extra index (12 for
     * hours, 3 or 0 for minutes); on first use the saved text is empty. UBus looks hours up in the
     * KBus hour array, which is also the array its picker shows.
     */
    private void pickTime(View v, boolean isReturnTrip) {
        if ( busType == BusBrand.BusTypeKingBus ) {
            String currentTimeHour;
            String currentTimeMin;
            if ( isRoundTripSet() == true && isReturnTrip == true) {
                currentTimeHour = AppPreferences.getPreferences(getApplicationContext()).getString("RETURN_KBUS_HOUR_TEXT", "");
                currentTimeMin = AppPreferences.getPreferences(getApplicationContext()).getString("RETURN_KBUS_MIN_TEXT", "");
            } else {
                currentTimeHour = AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_HOUR_TEXT", "");
                currentTimeMin = AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_MIN_TEXT", "");

            }
            int defaultHourIdx =
                    ArrayUtils.indexOfIgnoreCase(kBusHourValues, currentTimeHour, 12);
            int defaultMinIdx =
                    ArrayUtils.indexOfIgnoreCase(kBusMinValues, currentTimeMin, 3);
            showKBusTimePicker(defaultHourIdx, defaultMinIdx, isReturnTrip);
        } else {
            String currentTimeHour, currentTimeMin;
            currentTimeHour = AppPreferences.getPreferences(getApplicationContext()).getString("UBUS_HOUR_TEXT", "");
            currentTimeMin = AppPreferences.getPreferences(getApplicationContext()).getString("UBUS_MIN_TEXT", "");

            int defaultHourIdx =
                    ArrayUtils.indexOfIgnoreCase(kBusHourValues, currentTimeHour, 12);
            int defaultMinIdx =
                    ArrayUtils.indexOfIgnoreCase(uBusTimeStrings, currentTimeMin, 0);
            showUBusTimePicker(defaultHourIdx, defaultMinIdx, isReturnTrip);
        }
    }

    /**
     * The user screen reports back in onActivityResult; only a KEEP_USER result for REQUEST_USER
     * changes the user row.
     */
    private void pickUser() {
        Intent selectUserIntent =
                new Intent(getApplicationContext(), UserViewActivity.class);
        startActivityForResult(selectUserIntent, REQUEST_USER);
        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
    }

    /**
     * Reads the round-trip preference on each call, so callers must toggle the preference before
     * calling this.
     */
    private void updateTripTitle() {
        if (isRoundTripSet() == true)
            titleText.setText(R.string.orderkingBusRoundTrip);
        else
            titleText.setText(R.string.orderkingBusSingleTrip);
    }

    /**
     * INVISIBLE keeps the list's layout space while the rule list sits in front.
     */
    private void hideOrderList() {
        orderListView.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Rule mode uses a 15 sp title; restoreKBusList and restoreUBusList set it back to 20.
     */
    private void initNavigationBarRule() {
        navigationView = findViewById(R.id.orderViewNavi);
        titleText = findViewById(R.id.naviTitleText);

        titleText.setTextSize(15);
    }

    /**
     * Sets up and loads the banner with a listener that does nothing. A successful booking later
     * replaces this listener with one whose onAdClosed opens the bus list.
     */
    private void initAds () {

        adManager = AdManager.getInstance(getApplicationContext());

        adView = findViewById(R.id.orderBanner);

        attachAdView(this);

        adManager.setupBanner(adView);
        adManager.loadBanner();
        adManager.setAdListener(new AdEventListener() {
            @Override
            public void onAdLoaded() { }

            @Override
            public void onAdFailed() { }

            @Override
            public void onAdOpened() { }

            @Override
            public void onAdClosed() { }
        });

    }

    /**
     * Must run before anything switches on busType; initState calls it before creating orderData.
     */
    private void readBusType() {
        launchIntent = getIntent();
        // getSerializableExtra returns null when the extra is absent.
        busType = (BusBrand) launchIntent.getSerializableExtra("BusType");
    }

    private void hideCaptchaRow() {
        captchaRow = findViewById(R.id.captchaRow);

        captchaRow.setVisibility(View.GONE);
    }

    /**
     * Runs before initViewsStub. It resets the static flags, creates the toast used by the loading
     * dialog's key check, and takes the day limits from BusConfigManager at this moment. It also
     * loads the first-start flags and the label arrays. A new BookingOrder is made on every
     * creation; restoreSavedSelections copies saved choices in later.
     */
    private void initState() {
        userStore = new UserTable(getApplicationContext());

        readBusType();

        orderData = new BookingOrder();

        // Init page
        backToLastStep = false;
        reloadOnResume = true;
        cancelPending = false;
        dialogDismissed = false;
        // This toast is never shown in this class; it exists for the getView test in the loading
        // dialog's key listener.
        toast = new Toast(getApplicationContext());

        loadRemoteDayLimits();
        loadFirstTimeFlags();
        loadTimeArrays();
    }

    /**
     * pickDate lists value + 1 days, so subtracting one makes the list length equal the config
     * value: a limit of 15 gives 14 here and a 15-day list.
     */
    private void loadRemoteDayLimits () {
        maxKBusDays = BusConfigManager.kbusBookingDateLimitDays - 1;
        maxUBusDays = BusConfigManager.ubusBookingDateLimitDays - 1;
    }

    /**
     * Leaves rule mode for KBus. It persists that the rules were seen, shows the form again,
     * restores the title size and the back button, and turns the right button into the round-trip
     * toggle. The isKBusFirstStart field itself is not changed here.
     */
    private void restoreKBusList() {
        AppPreferences.getPreferences(getApplicationContext()).edit()
                .putBoolean("IS_KBUS_FIRST_TIME_START", false)
                .commit();

        orderListView.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        // GONE, unlike the INVISIBLE used by hideOrderList, removes the rule list from layout
        // entirely.
        ruleListView.setVisibility(View.GONE);

        updateTripTitle();

        titleText.setTextSize(20);

        // The right button is hidden here before setupRoundTripButton shows it again as the
        // toggle, with its own image and listener.
        rightNaviButton.setEnabled(false);
        rightNaviButton.setVisibility(View.INVISIBLE);

        leftNaviButton.setEnabled(true);

        Bitmap backImage = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
        leftNaviButton.setImageBitmap(backImage);
        leftNaviButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }
        });
        setupRoundTripButton();
    }


    /**
     * The UBus counterpart of restoreKBusList. The right button stays hidden because UBus has no
     * round-trip toggle.
     */
    private void restoreUBusList() {
        AppPreferences.getPreferences(getApplicationContext()).edit()
                .putBoolean("IS_UBUS_FIRST_TIME_START", false)
                .commit();

        orderListView.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        ruleListView.setVisibility(View.GONE);

        titleText.setText(R.string.orderUBus);
        titleText.setTextSize(20);

        rightNaviButton.setEnabled(false);
        rightNaviButton.setVisibility(View.INVISIBLE);

        leftNaviButton.setEnabled(true);

        Bitmap backImage = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
        leftNaviButton.setImageBitmap(backImage);
        leftNaviButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
            }
        });
    }

    /**
     * Defaults to true, so a fresh install shows each brand's rules once.
     */
    private void loadFirstTimeFlags() {
        isKBusFirstStart =
                AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_KBUS_FIRST_TIME_START", true);
        isUBusFirstStart =
                AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_UBUS_FIRST_TIME_START", true);
    }

    /**
     * The BusInfo made here is replaced by each time picker call; only the three arrays are kept
     * for index lookups.
     */
    private void loadTimeArrays() {
        timeConfig = new BusInfo();
        kBusHourValues =
                getResources().getStringArray(R.array.kBusTimeHoursArray);
        kBusMinValues =
                getResources().getStringArray(R.array.kBusTimeMinArray);
        uBusTimeStrings =
                getResources().getStringArray(R.array.uBusTimeArrayV2);
    }

    /**
     * Also called again after each round-trip toggle. position indexes OrderViewColumn.values(),
     * so the adapter's rows must follow the enum's declaration order.
     */
    private void bindListClicks() {
        // Bind click events
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Long currentClickTime = System.currentTimeMillis();
                /** Case 1: 0 - 500ms (too many clicks)
                 *  Case 2: > 500ms
                 */
                if (currentClickTime - lastClickTime > 500) {
                    OrderViewColumn row = OrderViewColumn.values()[position];
                    switch (row) {
                        case OrderViewListRowUser:
                            pickUser();
                            break;
                        case OrderViewListRowStation:
                            pickStation();
                            break;
                        case OrderViewListRowTicketType:
                            pickTicketType();
                            break;
                        case OrderViewListRowDate:
                            pickDate(view, false);
                            break;
                        case OrderViewListRowTime:
                            pickTime(view, false);
                            break;
                        case OrderViewListRowReturnDate:
                            pickDate(view, true);
                            break;
                        case OrderViewListRowReturnTime:
                            pickTime(view, true);
                            break;
                        default:
                            break;
                    }
                }
                // lastClickTime is updated even for ignored taps, so taps 300 ms apart keep being
                // ignored. At 0 ms a tap is handled; at 300 ms the gap is 300 and it is ignored;
                // at 600 ms the gap is again 300. Only a pause of more than 500 ms lets the next
                // tap through.
                lastClickTime = currentClickTime;
            }
        });
    }

    /**
     * busType must be set before this runs, because the adapter is built with it and with the
     * current round-trip preference.
     */
    private void initListView() {
        orderListView = findViewById(R.id.orderViewListView);
        orderAdapter = new OrderListAdapter(OrderViewActivityUBusV2.this, busType, isRoundTripSet());
        orderListView.setAdapter(orderAdapter);

        bindListClicks();
    }

    /**
     *  The following code is used to get order view row item.
     *  Since Android will dynamically release list view's item,
     * it's better to get list item view on list view dynamically
     *
     * @param position: the list view row position
     * @return list item view
     */
    public View getListRowView(int position) {
        // Trace: with the first visible position at 2 and 5 children, last is 6, and position 4
        // returns child 2. A position outside that range gets a new view from the adapter that is
        // not attached to the list, so text set on it is not shown.
        int first = orderListView.getFirstVisiblePosition();
        int last = orderListView.getChildCount() + first - 1;
        if ( position >= first && position <= last) {
            return orderListView.getChildAt(position - first);
        } else {
            return orderListView.getAdapter().getView(position, null, orderListView);
        }
    }

    /**
     * Persists the hour and minute under the trip's keys, copies them into the matching TripInfo
     * and updates the time row. The return path is taken only when both flags are true; any other
     * pair writes the outbound trip.
     */
    public void saveTime(String hour, String min, boolean isRoundTrip, boolean isReturnTrip) {
        TripInfo tripInfo;

        if (busType == BusBrand.BusTypeKingBus) {
            if (isRoundTrip == true && isReturnTrip == true) {
                AppPreferences.getPreferences(getApplicationContext()).edit()
                        .putString("RETURN_KBUS_HOUR_TEXT", hour)
                        .putString("RETURN_KBUS_MIN_TEXT", min)
                        .commit();
                // Return trip of KBus
                tripInfo = orderData.returnTrip;
                tripInfo.hour = hour;
                tripInfo.minute = min;

                // Row 6 is the return time and row 4 the outbound time. These positions must stay
                // in step with OrderViewColumn and the adapter.
                TextView timeLabel = getListRowView(6).findViewById(R.id.middleTextView);
                setTimeText(timeLabel, hour, min);
            } else {
                AppPreferences.getPreferences(getApplicationContext()).edit()
                        .putString("KBUS_HOUR_TEXT", hour)
                        .putString("KBUS_MIN_TEXT", min)
                        .commit();
                // KBus
                tripInfo = orderData.tripInfo;
                tripInfo.hour = hour;
                tripInfo.minute = min;
                TextView timeLabel = getListRowView(4).findViewById(R.id.middleTextView);
                setTimeText(timeLabel, hour, min);
            }
        } else if (busType == BusBrand.BusTypeUBus) {
            AppPreferences.getPreferences(getApplicationContext()).edit()
                    .putString("UBUS_HOUR_TEXT", hour)
                    .putString("UBUS_MIN_TEXT", min)
                    .commit();

            tripInfo = orderData.tripInfo;
            tripInfo.hour = hour;
            tripInfo.minute = min;
            TextView timeLabel = getListRowView(4).findViewById(R.id.middleTextView);
            setTimeText(timeLabel, hour, min);
        } else {
            // For any other brand only the label changes; nothing is saved.
            TextView timeLabel = getListRowView(4).findViewById(R.id.middleTextView);
            setTimeText(timeLabel, hour, min);
        }

    }

    /**
     * kBusToStations is indexed first by the from station: from 2 and to 1 read
     * kBusToStations[2][1]. The station codes come from StationData by name.
     */
    public void applyKBusStation(int fromStationIndex, int toStationIndex) {
        String fromStation, toStation;

        fromStation = (String) kBusFromStations.get(fromStationIndex);
        toStation = (String) ((ArrayList) kBusToStations.get(fromStationIndex)).get(toStationIndex);

        // commit writes synchronously, so the next pickStation and restoreSavedSelections read
        // these indices back. The build flag tells restoreSavedSelections that they are present.
        AppPreferences.getPreferences(getApplicationContext()).edit()
                .putInt("KBUS_FROM_STATION_IDX", fromStationIndex)
                .putInt("KBUS_TO_STATION_IDX", toStationIndex)
                .putBoolean("IS_KBUS_STATION_PREFERENCE_BUILD", true)
                .commit();


        orderData.kRoute.fromStationCode = StationData.getStationCode(fromStation);
        orderData.kRoute.toStationCode = StationData.getStationCode(toStation);
        orderData.kRoute.fromStation = fromStation;
        orderData.kRoute.toStation = toStation;

        // Row 1 is the station row; its label shows from -> to.
        TextView stationLabel = getListRowView(1).findViewById(R.id.middleTextView);
        stationLabel.setText(fromStation + " -> " + toStation);
    }

    /**
     * The riding area and station names come from the static UBus lists by index. The riding
     * station code, the dismount area list and the dismount station lists are all looked up with
     * areaCity. Each dismount lookup is range-checked and falls back to an empty string, so a
     * stale index gives empty names rather than an exception.
     */
    public void applyUBusStation(int riding_area, int riding_station, int dismount_area, int dismount_station, String areaCity) {
        String ridingArea, ridingStation;
        ridingArea = (String) uBusAreas.get(riding_area);
        ridingStation = (String) ((ArrayList) uBusStations.get(riding_area)).get(riding_station);
        String ridingAreaCode = StationDirectory.getDistrictCode(ridingArea);
        String ridingStationCode = StationDirectory.getStationCode(areaCity);

        // Null results from StationDirectory are treated the same as an index out of range.
        List dismountAreas = StationDirectory.getStationDistricts(areaCity);
        String emptyCode = "";
        String dismountArea;
        if ( dismountAreas != null && dismount_area >= 0 && dismount_area < dismountAreas.size() )
            dismountArea = (String) dismountAreas.get(dismount_area);
        else
            dismountArea = "";

        ArrayList areaStations = new ArrayList<>();
        List dismountStations = StationDirectory.getStationRoutes(areaCity);
        if ( dismountStations != null && dismount_area >= 0 && dismount_area < dismountStations.size() )
            areaStations = (ArrayList) dismountStations.get(dismount_area);

        String dismount;
        if ( areaStations != null && dismount_station >= 0 && dismount_station < areaStations.size() )
            dismount = (String) areaStations.get(dismount_station);
        else
            dismount = "";

        String dismountAreaCode = dismountArea != null ? StationDirectory.getDistrictCode(dismountArea) : "";
        String dismountStationCode = dismount != null ? StationDirectory.getStationCode(dismount) : emptyCode;

        orderData.uRoute.ridingStationCode = ridingStationCode;
        orderData.uRoute.ridingAreaCode = ridingAreaCode;
        orderData.uRoute.dismountStationCode = dismountStationCode;
        orderData.uRoute.dismountAreaCode = dismountAreaCode;

        // The four indices and IS_UBUS_STATION_PREFERENCE_BUILD let restoreSavedSelections rebuild
        // the route; pickStation also reads the indices to preset the dialog.
        AppPreferences.getPreferences(getApplicationContext()).edit()
                .putInt("UBUS_RIDING_AREA_IDX", riding_area)
                .putInt("UBUS_RIDING_STATION_IDX", riding_station)
                .putInt("UBUS_DISMOUNT_AREA_IDX", dismount_area)
                .putInt("UBUS_DISMOUNT_STATION_IDX", dismount_station)
                .putBoolean("IS_UBUS_STATION_PREFERENCE_BUILD", true)
                .commit();
        // uRoute.ridingStation stores areaCity, while the row label shows the list name
        // ridingStation.
        orderData.uRoute.ridingStation = areaCity;
        orderData.uRoute.dismountStation = dismount;

        TextView stationLabel = getListRowView(1).findViewById(R.id.middleTextView);
        stationLabel.setText(ridingStation + " -> " + dismount);
    }

    /**
     * Reads the counts, the display text and the brand from the ticket dialog's result extras.
     * Non-negative counts are copied as given. If either count is negative, no branch matches and
     * the old counts stay.
     */
    public void applyTicketResult(Intent data) {
        Bundle bundle = data.getExtras();

        int adult = bundle.getInt("AdultCounter");
        int child = bundle.getInt("ChildCounter");

        String ticketText = bundle.getString("TicketStr");
        BusBrand brand = (BusBrand) bundle.getSerializable("BusType");

        if ( adult > 0 && child > 0 ) {
            orderData.ticketCount.adultCount = adult;
            orderData.ticketCount.childCount = child;
        } else {
            if (adult > 0 && child == 0 ) {
                orderData.ticketCount.adultCount = adult;
                orderData.ticketCount.childCount = 0;
            } else if ( adult == 0 && child > 0 ) {
                orderData.ticketCount.childCount = child;
                orderData.ticketCount.adultCount = 0;
            } else if ( adult == 0 && child == 0 ) {
                orderData.ticketCount.childCount = 0;
                orderData.ticketCount.adultCount = 0;
            }
        }

        // Row 2 is the ticket row; its text comes straight from the dialog's "TicketStr".
        TextView ticketLabel = getListRowView(2).findViewById(R.id.middleTextView);
        ticketLabel.setTextColor(Color.BLACK); ticketLabel.setText(ticketText);

        // A positive sum goes to the total for the brand carried in the result. A zero sum resets
        // the total for this activity's busType and shows gray placeholder text. A negative sum
        // changes no total.
        int sum = adult + child;

        if ( sum > 0 ) {
            if ( brand == BusBrand.BusTypeKingBus)
                orderData.ticketCount.kBusTotal = sum;
            else
                orderData.ticketCount.uBusTotal = sum;
        } else if ( sum == 0 ) {
            if ( busType == BusBrand.BusTypeKingBus)
                orderData.ticketCount.kBusTotal = 0;
            else
                orderData.ticketCount.uBusTotal = 0;
            ticketLabel.setText("\u8acb\u9078\u64c7\u7968\u7a2e\u5f35\u6578");
            ticketLabel.setTextColor(Color.GRAY);
        }
    }

    public void hideKeyboard(View from) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(INPUT_METHOD_SERVICE);
        // Closes the soft keyboard attached to the window that holds from.
        inputMethodManager.hideSoftInputFromWindow(from.getWindowToken(), 0);
    }


    /**
     * Read from preferences on every call rather than cached. The key is shared by both brands, so
     * UBus screens also pass it to their adapter and time picker.
     */
    private boolean isRoundTripSet() {
        return AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_KBUS_ROUND_TRIP", false);
    }

    /**
     * Flips the stored flag. commit writes synchronously, so isRoundTripSet sees the new value
     * right after.
     */
    private void saveRoundTripFlag() {
        if ( isRoundTripSet() ) {
            AppPreferences.getPreferences(getApplicationContext()).edit()
                    .putBoolean("IS_KBUS_ROUND_TRIP", false)
                    .commit();
        } else {
            AppPreferences.getPreferences(getApplicationContext()).edit()
                    .putBoolean("IS_KBUS_ROUND_TRIP", true)
                    .commit();
        }
    }

    /**
     * Collects the names of missing fields, in the language chosen below, and shows them in one
     * message. A group counts as missing only when every part of it is null; for example, the user
     * is missing only when id, mobile and name are all null. Return date and time are checked only
     * for KBus with round trip on.
     */
    private boolean isFormCompleteCheck() {
        ArrayList<String> missingFields = new ArrayList<>();
        String displayLanguage = Locale.getDefault().getDisplayLanguage();
        // Matches the display language name against three substrings, two of them plain ASCII; any
        // match selects the Chinese labels and suffix.
        boolean isChinese = displayLanguage.contains("\u4e2d\u6587") || displayLanguage.contains("zh")
                || displayLanguage.contains("Tw");
        BookingDetails user = orderData.details;
        boolean isComplete;
        if (user.userId == null && user.userMobile == null && user.userName == null) {
            missingFields.add(isChinese ? "\u4f7f\u7528\u8005" : "user");
            isComplete = false;
        } else {
            isComplete = true;
        }
        // The outbound date is required for both brands.
        if (orderData.tripInfo.date == null) {
            missingFields.add(isChinese ? "\u65e5\u671f" : "date");
            isComplete = false;
        }
        switch (busType) {
            case BusTypeKingBus: {
                KBusRouteSelection route = orderData.kRoute;
                // Stations count as missing only if both codes are null, which is the state before
                // any station is picked or restored.
                if (route.fromStationCode == null && route.toStationCode == null) {
                    missingFields.add(isChinese ? "\u4e58\u8eca\u7ad9" : "stations");
                    isComplete = false;
                }
                if (orderData.ticketCount.kBusTotal == 0) {
                    missingFields.add(isChinese ? "\u7968\u7a2e\u5f35\u6578" : "tickets");
                    isComplete = false;
                }
                TripInfo outbound = orderData.tripInfo;
                if (outbound.hour == null && outbound.minute == null) {
                    missingFields.add(isChinese ? "\u6642\u9593" : "time");
                    isComplete = false;
                }
                if (isRoundTripSet()) {
                    if (orderData.returnTrip.date == null) {
                        missingFields.add(isChinese ? "\u56de\u7a0b\u65e5\u671f" : "return date");
                        isComplete = false;
                    }
                    TripInfo returnTrip = orderData.returnTrip;
                    if (returnTrip.hour == null && returnTrip.minute == null) {
                        missingFields.add(isChinese ? "\u56de\u7a0b\u6642\u9593" : "return time");
                        isComplete = false;
                    }
                }
                break;
            }
            case BusTypeUBus: {
                UBusRouteSelection route = orderData.uRoute;
                // UBus stations count as missing only when all four codes are null.
                if (route.ridingStationCode == null && route.ridingAreaCode == null
                        && route.dismountStationCode == null && route.dismountAreaCode == null) {
                    missingFields.add(isChinese ? "\u4e58\u8eca\u7ad9" : "stations");
                    isComplete = false;
                }
                if (orderData.ticketCount.uBusTotal == 0) {
                    missingFields.add(isChinese ? "\u7968\u7a2e\u5f35\u6578" : "tickets");
                    isComplete = false;
                }
                TripInfo outbound = orderData.tripInfo;
                if (outbound.hour == null && outbound.minute == null) {
                    missingFields.add(isChinese ? "\u6642\u9593" : "time");
                    isComplete = false;
                }
                break;
            }
            default:
                break;
        }

        // Join the missing fields into one message
        String message = null;
        // Trace for a missing date and time in English. Index 0 gives "date,". Index 1 prepends
        // that to "time" and adds the final suffix, giving "date,time should be completed".
        // message stays null when nothing is missing, and is then not shown.
        for (int index = 0; index < missingFields.size(); index++) {
            String item = missingFields.get(index);
            if (message != null) {
                item = message + item;
            }
            String suffix;
            if (index == missingFields.size() - 1) {
                suffix = isChinese ? " \u932f\u8aa4" : " should be completed";
            } else {
                suffix = ",";
            }
            message = item + suffix;
        }
        // The message is shown only for an incomplete form, with 36 dp converted to pixels passed
        // to MessageHelper.
        if (!isComplete) {
            MessageHelper.showMessage(this, msgView, DensityUtil.dpToPx(this, 36.0F), message);
        }
        return isComplete;
    }

    /**
     * Wires the Next button: validate the form, install the brand's result callback, show the
     * loading dialog, then start the request.
     */
    private void setupNextButton() {
        nextButton = findViewById(R.id.nextBtn);
        nextButton.setText(getString(R.string.next));

        // orderData.isRoundTrip starts from the saved preference, and the round-trip button updates
        // it later.
        orderData.isRoundTrip = isRoundTripSet();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore repeated taps within 150 ms
                long currentTimestamp = SystemClock.elapsedRealtime();
                if ((currentTimestamp - lastNavigationTime) < 150L) {
                    return;
                }

                // The stamp is taken again rather than reused, so the 150 ms window starts from
                // this accepted tap.
                lastNavigationTime = SystemClock.elapsedRealtime();

                switch (busType) {
                    case BusTypeKingBus:
                        // Checks whether all fields are filled.
                        // If not, checks which field has no data.
                        if ( isFormCompleteCheck() == true ) {
                            // The manager holds one listener field. Each submit overwrites
                            // it, so only the most recent form's callback receives results.
                            kBusManager.listener = new ResultCallback() {
                                @Override
                                public void onResult(BookingOrder bookingOrder) {
                                    // Every status refreshes statusMessage, but only the progress
                                    // statuses push it to the dialog.
                                    statusMessage = StatusMessage.getMessage(bookingOrder.status, getApplicationContext());
                                    switch (bookingOrder.status) {
                                        // Done: dismiss the dialog, then either show an
                                        // interstitial whose close opens the bus list, or open the
                                        // bus list directly.
                                        case CloudManagerStatusDone: {
                                            if (loadingDialog != null && loadingDialog.isShowing() == true && isFinishing() == false)
                                                loadingDialog.dismiss();

                                            // The listener must be replaced before
                                            // showInterstitial, because the bus list opens from
                                            // onAdClosed.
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
                                                    if (suppressNavigation == false) {
                                                        Intent intent = new Intent(getApplicationContext(), BusListViewActivityUBusV2.class);
                                                        intent.putExtra("orderObject", bookingOrder);
                                                        intent.putExtra("busType", BusBrand.BusTypeKingBus);
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                                                    }
                                                }
                                            });

                                            // The interstitial is shown only when one is ready and
                                            // the saved counter equals exactly 1. Any other value,
                                            // including the default 0, opens the bus list
                                            // directly.
                                            int interstitialTriggerCounter = AppPreferences.getPreferences(getApplicationContext()).getInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 0);
                                            if (adManager.isInterstitialReady() && interstitialTriggerCounter == 1) {
                                                if (isStarted == true && isCancelled == false)
                                                    adManager.showInterstitial(OrderViewActivityUBusV2.this);
                                            } else {
                                                // Navigation requires the screen to be started, not
                                                // cancelled and not suppressed; otherwise the result
                                                // is dropped.
                                                if (suppressNavigation == false && isStarted == true && isCancelled == false) {
                                                    Intent intent = new Intent(getApplicationContext(), BusListViewActivityUBusV2.class);
                                                    intent.putExtra("orderObject", bookingOrder);
                                                    intent.putExtra("busType", BusBrand.BusTypeKingBus);
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                                                }
                                            }
                                            break;
                                        }
                                        // Progress statuses keep the dialog open and only change
                                        // its message.
                                        case CloudManagerStatusSelectTime:
                                        case CloudManagerStatusSendTime:
                                        case CloudManagerStatusSelectDate:
                                        case CloudManagerStatusSendDate:
                                        case CloudManagerStatusSendStation:
                                        case CloudManagerStatusSelectBus:
                                        case CloudManagerStatusSendBeginStation:
                                        case CloudManagerStatusSendEndStation:
                                        case CloudManagerStatusSendData:
                                        case CloudManagerStatusSendUserData:
                                            showLoadingMessage();
                                            break;
                                        // Errors close the dialog and show an error dialog; KBus
                                        // passes the order's errorDetail to it.
                                        case CloudManagerStatusSelectedTimeCanNotEarlierThanNow:
                                        case CloudManagerStatusSelectedTimeShouldLater:
                                        case CloudManagerStatusSelectedInboundEarlierThanOutbound:
                                        case CloudManagerStatusNetworkError:
                                        case CloudManagerStatusMeetMaxBookingLimit:
                                        case CloudManagerStatusServerError:
                                        case CloudManagerStatusAuthorFailError:
                                        case CloudManagerStatusUnknownError:
                                            if (loadingDialog != null && loadingDialog.isShowing() == true && isFinishing() == false)
                                                loadingDialog.dismiss();
                                            showErrorDialogFor(bookingOrder.status, busType, bookingOrder.errorDetail);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            // The dialog opens only if the screen is started. isCancelled and
                            // canCancelRequest are reset with it, so each request starts with the
                            // two-step cancel armed. If the dialog is not shown, they keep their
                            // earlier values.
                            loadingDialog.setMessage(getString(R.string.loading));
                            if (isFinishing() == false && isStarted == true) {
                                loadingDialog.show();
                                isCancelled = false;
                                canCancelRequest = true;
                            }


                            // The KBus request starts after the dialog is shown; the UBus branch
                            // below starts its request before showing the dialog.
                            kBusManager.sendUserData(orderData);

                        }
                        break;
                    case BusTypeUBus:
                        // Checks whether all fields are filled.
                        // If not, checks which field has no data.
                        if ( isFormCompleteCheck() == true ) {
                            // Follows the same pattern as KBus, with the UBus set of statuses. On
                            // success the bus list is opened for a result, with request code 3.
                            uBusManager.listener = new ResultCallback() {
                                @Override
                                public void onResult(BookingOrder bookingOrder) {
                                    statusMessage = StatusMessage.getMessage(bookingOrder.status, getApplicationContext());
                                    switch (bookingOrder.status) {
                                        case CloudManagerStatusDone: {
                                            if (loadingDialog != null && loadingDialog.isShowing() == true && isFinishing() == false)
                                                loadingDialog.dismiss();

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
                                                    if (suppressNavigation == false) {
                                                        Intent intent = new Intent(getApplicationContext(), BusListViewActivityUBusV2.class);
                                                        intent.putExtra("orderObject", bookingOrder);
                                                        intent.putExtra("busType", BusBrand.BusTypeUBus);
                                                        // Request code 3 has no branch of its own in
                                                        // onActivityResult; only a BACK_TO_LAST_STEP result
                                                        // code coming back from it is used.
                                                        startActivityForResult(intent, 3);
                                                        overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                                                    }
                                                }
                                            });

                                            int interstitialTriggerCounter = AppPreferences.getPreferences(getApplicationContext()).getInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 0);
                                            if (adManager.isInterstitialReady() && interstitialTriggerCounter == 1) {
                                                if (isStarted == true && isCancelled == false)
                                                    adManager.showInterstitial(OrderViewActivityUBusV2.this);
                                            } else {
                                                if (suppressNavigation == false && isStarted == true && isCancelled == false) {
                                                    Intent intent = new Intent(getApplicationContext(), BusListViewActivityUBusV2.class);
                                                    intent.putExtra("orderObject", bookingOrder);
                                                    intent.putExtra("busType", BusBrand.BusTypeUBus);
                                                    startActivityForResult(intent, 3);
                                                    overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
                                                }
                                            }
                                            break;
                                        }
                                        case CloudManagerStatusSelectTime:
                                        case CloudManagerStatusSelectDate:
                                        case CloudManagerStatusSelectBus:
                                        case CloudManagerStatusSendBeginStation:
                                        case CloudManagerStatusSendEndStation:
                                        case CloudManagerStatusSendUserData:
                                        case CloudManagerStatusSendBeginArea:
                                        case CloudManagerStatusSendEndArea:
                                        case CloudManagerStatusGetRemainingSeats:
                                        case CloudManagerStatusSelectSeat:
                                        case CloudManagerStatusConfirmTicket:
                                            showLoadingMessage();
                                            break;
                                        case CloudManagerStatusSelectedTimeCanNotEarlierThanNow:
                                        case CloudManagerStatusNetworkError:
                                        case CloudManagerStatusServerError:
                                        case CloudManagerStatusAuthorFailError:
                                        case CloudManagerStatusUnknownError:
                                        case CloudManagerStatusSelectedTimeCanNotBookError:
                                        case CloudManagerStatusCaptchaError:
                                        case CloudManagerStatusIdCanNotUse:
                                        case CloudManagerStatusTicketNoneExist:
                                        case CloudManagerStatusDataError:
                                        case CloudManagerStatusSessionExpiredError:
                                        case CloudManagerStatusNoBusError:
                                        case CloudManagerStatusBusesWithoutSeatError:
                                            if (loadingDialog != null && loadingDialog.isShowing() == true && isFinishing() == false)
                                                loadingDialog.dismiss();
                                            // UBus errors pass an empty detail.
                                            showErrorDialogFor(bookingOrder.status, busType, "");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };

                            // openBookingPage receives the application context and the order;
                            // results arrive on the uBusManager.listener set just above.
                            uBusManager.openBookingPage(getApplicationContext(), orderData);
                            if (isFinishing() == false && isStarted == true) {
                                loadingDialog.show();
                                isCancelled = false;
                                canCancelRequest = true;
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
     * REQUEST_USER is the request code for the user screen; KEEP_USER and BACK_TO_LAST_STEP are
     * result codes compared in onActivityResult.
     */
    private static final int REQUEST_USER = 2;
    private static final int KEEP_USER = 43;
    private static final int BACK_TO_LAST_STEP = 44;

    private void onClearOrderState() {
    }

    /**
     * Builds a brand-specific error dialog into the inherited errorDialog field and shows it if
     * the screen can host it. busRouterName is passed only to the KBus dialog. Any other brand
     * returns without showing anything.
     */
    private void showErrorDialogFor(BookingStatus code, BusBrand busBrand, String busRouterName) {
        switch (busBrand) {
            case BusTypeKingBus: {
                // errorDialog is shared by both brands, and each call replaces it.
                errorDialog = new ErrorDialog().createWithDetail(getApplicationContext(), code, busRouterName);

                errorDialog.setCallback(new CloudStatusCallback() {
                    @Override
                    public void onStatus(BookingStatus status) {
                        switch (status) {
                            case CloudManagerStatusSelectedTimeCanNotEarlierThanNow:
                            case CloudManagerStatusSelectedTimeShouldLater:
                            case CloudManagerStatusSelectedInboundEarlierThanOutbound:
                            case CloudManagerStatusNetworkError:
                            case CloudManagerStatusServerError:
                            case CloudManagerStatusAuthorFailError:
                            case CloudManagerStatusUnknownError:
                                // Most KBus errors only close the dialog.
                                if (errorDialog != null && errorDialog.isVisible())
                                    errorDialog.dismiss();
                                break;
                            // On the booking limit, clears the chosen user from orderData, from
                            // the user row and from DEFAULT_USER. restoreSavedSelections and
                            // onActivityResult then treat the user as unset, and the form check
                            // reports it as missing.
                            case CloudManagerStatusMeetMaxBookingLimit:
                                orderData.details.userId = null;
                                orderData.details.userMobile = null;
                                orderData.details.userName = null;

                                // getListRowView(0) is the user row, whether or not the list is
                                // scrolled to the top.
                                TextView textView = getListRowView(0).findViewById(R.id.middleTextView);

                                textView.setText("");

                                // -1L in DEFAULT_USER is the no-user value that both readers
                                // check.
                                AppPreferences.getPreferences(getApplicationContext()).edit()
                                        .putLong("DEFAULT_USER", -1L)
                                        .commit();

                                textView.setHintTextColor(Color.GRAY);
                                textView.setHint(R.string.orderSelectUser);
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            }
            case BusTypeUBus: {
                // UBus dialogs get no detail text, and their callback takes no action for any
                // status.
                errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), code);

                errorDialog.setCallback(new CloudStatusCallback() {
                    @Override
                    public void onStatus(BookingStatus status) {
                        switch (status) {
                            case CloudManagerStatusSelectedTimeCanNotEarlierThanNow: {
                                break;
                            }
                        }
                    }
                });
                break;
            }
            default: {
                return;
            }
        }

        // The dialog is shown only when the activity is not finishing, the dialog is not already
        // added, and the screen is started.
        if (!isFinishing()) {
            getSupportFragmentManager().executePendingTransactions();
            if (!errorDialog.isAdded()  && isStarted) {
                errorDialog.show(getFragmentManager(), "errorDialog");
            }
        }
    }

    /**
     * Results that carry no data Intent are ignored, whatever their codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null) {
            return;
        }

        // Only a KEEP_USER result from the user screen updates the user, and the saved
        // DEFAULT_USER decides the outcome. -1 clears the user row to its hint; any other id is
        // loaded from userStore into a fresh BookingDetails.
        if (resultCode == KEEP_USER && requestCode == REQUEST_USER) {
            if (resultCode != RESULT_CANCELED) {
                data.getExtras();
                View userRowLayout = getListRowView(0);

                long lastInputUser =
                        AppPreferences.getPreferences(getApplicationContext()).getLong("DEFAULT_USER", -1);
                // -1 means no default user. Any other saved id is loaded from userStore and
                // replaces orderData.details.
                if ( lastInputUser > -1 ) {
                    // The stored user's fields replace orderData.details entirely, including
                    // ticketNumber.
                    currentUser = userStore.findById(lastInputUser);
                    orderData.details = new BookingDetails();

                    orderData.details.userName = currentUser.getUserName();
                    orderData.details.userId = currentUser.getUserId();
                    orderData.details.userMobile = currentUser.getUserMobile();
                    orderData.details.ticketNumber = currentUser.getTicketNumber();

                    if ( orderAdapter != null )
                        orderAdapter.notifyDataSetChanged();

                } else {
                    // With no default user, the details are replaced by empty ones and
                    // ticketNumber becomes an empty string rather than null.
                    orderData.details = new BookingDetails();

                    orderData.details.userName = null;
                    orderData.details.userId = null;
                    orderData.details.userMobile = null;
                    orderData.details.ticketNumber = "";

                    TextView textView = userRowLayout.findViewById(R.id.middleTextView);
                    textView.setText("");
                    textView.setHintTextColor(Color.GRAY);
                    textView.setHint(R.string.orderSelectUser);

                    if ( orderAdapter != null )
                        orderAdapter.notifyDataSetChanged();
                }
            }
        }

        // Checked for any request code, including the bus list's request 3; backToLastStep takes
        // the "isBackToLastStep" extra.
        if (resultCode == BACK_TO_LAST_STEP) {
            Bundle bundle = data.getExtras();
            backToLastStep = bundle.getBoolean("isBackToLastStep");
        }
    }

    /**
     * Leaves with the same slide-out animation as the navigation back button.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
    }

    /**
     * Order: initState reads busType and makes orderData, and initViewsStub builds the views that
     * need both. The brand's manager and station lists are set up next. restoreSavedSelections,
     * which indexes those lists, runs last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_view);
        appVersion = "2.5.9";
        initState();
        initViewsStub();

        // Check what is the bus type, according to bus type to use different buses info manager
        // kingBus -> CloudManager2, ubus -> BookingManager
        {

            // The manager fields are instance fields and are still null here, so getInstance runs
            // on every creation. The static station lists are filled only on the first creation in
            // the process.
            switch (busType) {
                case BusTypeKingBus: // kBus
                    if ( kBusManager == null )
                        kBusManager = CloudManager2.getInstance(getApplicationContext());

                    if ( kBusFromStations == null )
                        kBusFromStations = StationData.getStations();
                    if ( kBusToStations == null )
                        kBusToStations = StationData.getRoutes();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("orderViewType", getString(R.string.kBus));
                    break;
                case BusTypeUBus: // uBus
                    if ( uBusManager == null )
                        uBusManager = BookingManager.getInstance(getApplicationContext());
                    params = new HashMap<String, String>();
                    params.put("orderViewType", getString(R.string.uBus));
                    // Prepare location data to UI.
                    if ( uBusAreas == null ) {
                        uBusAreas = StationDirectory.getDistricts();
                    }
                    if ( uBusStations == null ) {
                        uBusStations = StationDirectory.getStationGroups();
                    }

                    break;
                default:
                    break;
            }
        }

        // Must follow the setup above, because both brand branches index the static station lists.
        restoreSavedSelections();

        // Setting the adapter again makes the list rebuild its rows after restoreSavedSelections
        // has filled orderData.
        orderListView.setAdapter(orderAdapter);

    }

    /**
     * Removes a pending enableCancelRunnable so it cannot change state after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacks(enableCancelRunnable);
        }
    }

    /**
     * Copies saved choices back into the fresh orderData: the default user, the brand's route, the
     * ticket counts, dates no earlier than today, and times. Each part is restored only when its
     * saved values are present, so unset parts keep BookingOrder's initial values.
     */
    private void restoreSavedSelections() {
        long lastInputUser =
                AppPreferences.getPreferences(getApplicationContext()).getLong("DEFAULT_USER", -1);
        // -1 is the no-user value, written for example on booking-limit errors.
        if ( lastInputUser != -1 ) {
            currentUser = userStore.findById(lastInputUser);
            // A saved id that userStore cannot find leaves the user unset.
            if (currentUser != null) {
                orderData.details.userName = currentUser.getUserName();
                orderData.details.userId = currentUser.getUserId();
                orderData.details.userMobile = currentUser.getUserMobile();
                orderData.details.ticketNumber = currentUser.getTicketNumber();
            }
        }

        switch (busType) {
            case BusTypeKingBus: {
                // Station indices are read only once the build flag has been saved. A stale index,
                // such as -1 or one past a shorter list, throws from get; the catch then resets
                // both indices to 0 in preferences and uses the first route.
                if (AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_KBUS_STATION_PREFERENCE_BUILD", false) == true) {
                    int kBusFromStationIndex =
                            AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_FROM_STATION_IDX", -1);
                    int kBusToStationIdx =
                            AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TO_STATION_IDX", -1);
                    String fromStation;
                    String toStation;

                    try {
                        fromStation = (String)kBusFromStations.get(kBusFromStationIndex);
                        toStation = (String)((ArrayList)kBusToStations.get(kBusFromStationIndex)).get(kBusToStationIdx);
                        orderData.kRoute.fromStation = fromStation;
                        orderData.kRoute.toStation = toStation;
                        orderData.kRoute.fromStationCode = StationData.getStationCode(fromStation);
                        orderData.kRoute.toStationCode = StationData.getStationCode(toStation);
                    } catch (Exception e) {
                        AppPreferences.getPreferences(getApplicationContext()).edit()
                                .putInt("KBUS_FROM_STATION_IDX", 0)
                                .putInt("KBUS_TO_STATION_IDX", 0)
                                .putBoolean("IS_KBUS_STATION_PREFERENCE_BUILD", true)
                                .commit();
                        // The fallback reads index 0 of each list, so both lists must be
                        // non-empty.
                        fromStation = (String)kBusFromStations.get(0);
                        toStation = (String)((ArrayList)kBusToStations.get(0)).get(0);
                        orderData.kRoute.fromStation = fromStation;
                        orderData.kRoute.toStation = toStation;
                        orderData.kRoute.fromStationCode = StationData.getStationCode(fromStation);
                        orderData.kRoute.toStationCode = StationData.getStationCode(toStation);
                    }
                }
                int adultTicketAmount =
                        AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TKT_ADULT_AMOUNT", 0);
                int childTicketAmount =
                        AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TKT_CHILD_AMOUNT", 0);
                int sum = adultTicketAmount + childTicketAmount;
                // Counts are copied only when positive, so zeros leave orderData's initial values.
                if ( sum > 0 )
                    orderData.ticketCount.kBusTotal = sum;
                if ( adultTicketAmount > 0 )
                    orderData.ticketCount.adultCount = adultTicketAmount;
                if ( childTicketAmount > 0 )
                    orderData.ticketCount.childCount = childTicketAmount;

                int restoredKBusYear =
                        AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_YEAR", -1);
                int restoredKBusMonth =
                        AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_MONTH", -1);
                int restoredKBusDay =
                        AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_DAY", -1);
                int restoredReturnKBusYear =
                        AppPreferences.getPreferences(getApplicationContext()).getInt("RETURN_KBUS_YEAR", -1);
                int restoredReturnKBusMonth =
                        AppPreferences.getPreferences(getApplicationContext()).getInt("RETUNR_KBUS_MONTH", -1);
                int restoredReturnKBusDay =
                        AppPreferences.getPreferences(getApplicationContext()).getInt("RETURN_KBUS_DAY", -1);

                // Both calendars keep the current time of day, since set(year, month, day) leaves
                // hours and smaller fields alone. Today's stamp is taken first, so a saved date of
                // today comes out no earlier and passes; a saved yesterday is a day smaller and is
                // skipped.
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.set(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DATE));
                long todayTimestamp = currentCalendar.getTimeInMillis();
                currentCalendar = Calendar.getInstance();
                // The calendar is filled even when the saved parts are -1; the -1 checks below
                // keep such a result from being used.
                currentCalendar.set(restoredKBusYear, restoredKBusMonth, restoredKBusDay);
                long kbusSelectedTimestamp = currentCalendar.getTimeInMillis();
                currentCalendar = Calendar.getInstance();
                currentCalendar.set(restoredReturnKBusYear, restoredReturnKBusMonth, restoredReturnKBusDay);
                long kbusReturnSelectedTimestamp = currentCalendar.getTimeInMillis();
                if ( restoredKBusYear != -1 && restoredKBusMonth != -1
                        && restoredKBusDay != -1 && todayTimestamp <= kbusSelectedTimestamp)
                {
                    String outboundDate = DateTimeUtils.formatDate(restoredKBusYear,
                            restoredKBusMonth, restoredKBusDay);
                    orderData.tripInfo.date = outboundDate;
                }
                // The return date is restored on its own, whether or not the outbound date was
                // restored.
                if ( restoredReturnKBusYear != -1 && restoredReturnKBusMonth != -1
                        && restoredReturnKBusDay != -1 && todayTimestamp <= kbusReturnSelectedTimestamp)
                {
                    String returnDate = DateTimeUtils.formatDate(restoredReturnKBusYear,
                            restoredReturnKBusMonth, restoredReturnKBusDay);
                    orderData.returnTrip.date = returnDate;
                }

                String kBusHourLocal =
                        AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_HOUR_TEXT", "");
                String kBusMinLocal =
                        AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_MIN_TEXT", "");
                // Hour and minute are restored together, and only when both texts are non-empty.
                if ( kBusHourLocal.equalsIgnoreCase("") == false && kBusMinLocal.equalsIgnoreCase("") == false) {
                    orderData.tripInfo.hour = kBusHourLocal;
                    orderData.tripInfo.minute = kBusMinLocal;
                }
                String kBusReturnHourLocal =
                        AppPreferences.getPreferences(getApplicationContext()).getString("RETURN_KBUS_HOUR_TEXT", "");
                String kBusReturnMinLocal =
                        AppPreferences.getPreferences(getApplicationContext()).getString("RETURN_KBUS_MIN_TEXT", "");
                if ( kBusReturnHourLocal.equalsIgnoreCase("") == false && kBusReturnMinLocal.equalsIgnoreCase("") == false) {
                    orderData.returnTrip.hour = kBusReturnHourLocal;
                    orderData.returnTrip.minute = kBusReturnMinLocal;
                }

                break;
            }
            case BusTypeUBus: {
                // Rebuilds the UBus route from four saved indices. Here the dismount lists are
                // looked up by ridingStation, while applyUBusStation looks them up by areaCity.
                // Any exception resets all four indices to 0 and uses the first entries.
                if (AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_UBUS_STATION_PREFERENCE_BUILD", false) == true) {
                    int ubusRidingArea =
                            AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_RIDING_AREA_IDX", 0);
                    int ubusRidingStation =
                            AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_RIDING_STATION_IDX", 0);
                    int ubusDismountArea =
                            AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_DISMOUNT_AREA_IDX", 0);
                    int ubusDismountStationIdx =
                            AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_DISMOUNT_STATION_IDX", 0);
                    String ridingArea, ridingStation, ridingAreaCode, ridingStationCode,
                            dismountArea, dismountStation, dismountAreaCode, dismountStationCode;

                    try {
                        ridingArea = (String) uBusAreas.get(ubusRidingArea);
                        ridingStation = (String) ((ArrayList) uBusStations.get(ubusRidingArea))
                                .get(ubusRidingStation);
                        ridingAreaCode = StationDirectory.getDistrictCode(ridingArea);
                        ridingStationCode = StationDirectory.getStationCode(ridingStation);

                        dismountArea = (String) StationDirectory.getStationDistricts(ridingStation).get(ubusDismountArea);
                        dismountStation = (String) ((ArrayList) StationDirectory.getStationRoutes(ridingStation)
                                .get(ubusDismountArea)).get(ubusDismountStationIdx);
                        dismountAreaCode = StationDirectory.getDistrictCode(dismountArea);
                        dismountStationCode = StationDirectory.getStationCode(dismountStation);

                        orderData.uRoute.ridingStation = ridingStation;
                        orderData.uRoute.dismountStation = dismountStation;
                        orderData.uRoute.ridingStationCode = ridingStationCode;
                        orderData.uRoute.ridingAreaCode = ridingAreaCode;
                        orderData.uRoute.dismountStationCode = dismountStationCode;
                        orderData.uRoute.dismountAreaCode = dismountAreaCode;
                    } catch (Exception e) {
                        AppPreferences.getPreferences(getApplicationContext()).edit()
                                .putInt("UBUS_RIDING_AREA_IDX", 0)
                                .putInt("UBUS_RIDING_STATION_IDX", 0)
                                .putInt("UBUS_DISMOUNT_AREA_IDX", 0)
                                .putInt("UBUS_DISMOUNT_STATION_IDX", 0)
                                .putBoolean("IS_UBUS_STATION_PREFERENCE_BUILD", true)
                                .commit();
                        ridingArea = (String) uBusAreas.get(0);
                        ridingStation = (String) ((ArrayList) uBusStations.get(0)).get(0);
                        ridingAreaCode = StationDirectory.getDistrictCode(ridingArea);
                        ridingStationCode = StationDirectory.getStationCode(ridingStation);

                        dismountArea = (String) StationDirectory.getStationDistricts(ridingStation).get(0);
                        dismountStation = (String) ((ArrayList) StationDirectory.getStationRoutes(ridingStation)
                                .get(0)).get(0);
                        dismountAreaCode = StationDirectory.getDistrictCode(dismountArea);
                        dismountStationCode = StationDirectory.getStationCode(dismountStation);

                        orderData.uRoute.ridingStation = ridingStation;
                        orderData.uRoute.dismountStation = dismountStation;
                        orderData.uRoute.ridingStationCode = ridingStationCode;
                        orderData.uRoute.ridingAreaCode = ridingAreaCode;
                        orderData.uRoute.dismountStationCode = dismountStationCode;
                        orderData.uRoute.dismountAreaCode = dismountAreaCode;
                    }
                }

                int adultTicketAmount =
                        AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_TKT_ADULT_AMOUNT", 0);
                int childTicketAmount =
                        AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_TKT_CHILD_AMOUNT", 0);
                int sum = adultTicketAmount + childTicketAmount;
                if ( sum > 0)
                    orderData.ticketCount.uBusTotal = sum;
                if ( adultTicketAmount > 0 )
                    orderData.ticketCount.adultCount = adultTicketAmount;
                if ( childTicketAmount > 0 )
                    orderData.ticketCount.childCount = childTicketAmount;

                // Defaults of -1 mark a date that was never saved.
                int restoredUBusYear = AppPreferences.getPreferences(getApplicationContext())
                        .getInt("UBUS_YEAR", -1);
                int restoredUBusMonth = AppPreferences.getPreferences(getApplicationContext())
                        .getInt("UBUS_MONTH", -1);
                int restoredUBusDay = AppPreferences.getPreferences(getApplicationContext())
                        .getInt("UBUS_DAY", -1);

                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.set(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DATE));
                long todayTimestamp = currentCalendar.getTimeInMillis();
                currentCalendar = Calendar.getInstance();
                currentCalendar.set(restoredUBusYear, restoredUBusMonth, restoredUBusDay);
                long ubusSelectedTimestamp = currentCalendar.getTimeInMillis();
                if ( restoredUBusYear != -1 && restoredUBusMonth != -1
                        && restoredUBusDay != -1 && todayTimestamp <= ubusSelectedTimestamp)
                {
                    // Stores the compact date plus dateText, matching what the UBus date picker
                    // writes.
                    orderData.tripInfo.date = DateTimeUtils.formatDateCompact(restoredUBusYear,
                            restoredUBusMonth, restoredUBusDay);
                    orderData.tripInfo.dateText = DateTimeUtils.formatDateWithWeekday(restoredUBusYear,
                            restoredUBusMonth, restoredUBusDay,
                            DateTimeUtils.getWeekdayName(restoredUBusYear, restoredUBusMonth, restoredUBusDay));
                }

                String uBusHourLocal =
                        AppPreferences.getPreferences(getApplicationContext()).getString("UBUS_HOUR_TEXT", "");
                String uBusMinLocal =
                        AppPreferences.getPreferences(getApplicationContext()).getString("UBUS_MIN_TEXT", "");
                if ( uBusHourLocal.equalsIgnoreCase("") == false && uBusMinLocal.equalsIgnoreCase("") == false) {
                    orderData.tripInfo.hour = uBusHourLocal;
                    orderData.tripInfo.minute = uBusMinLocal;
                }
                break;
            }
            default:
                break;
        }

    }



    /**
     * isStarted is cleared before super.onPause, so dialogs and navigation stop before the pause
     * proceeds.
     */
    @Override
    protected void onPause() {
        isStarted = false;
        super.onPause();
        reloadOnResume = true;
    }


    /**
     * Sets isStarted again on resume and, if orderData is null, returns to HomeActivity instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStarted = true;

        // initState sets orderData in onCreate, so this branch runs only if the public field has
        // been cleared since.
        if (orderData == null) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), HomeActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the task HomeActivity is started in before
            // starting it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
        }

        // attachAdView runs on every resume, not only in initAds.
        attachAdView(this);
    }

    /**
     * isStarted is set before super.onStart.
     */
    @Override
    protected void onStart() {
        isStarted = true;
        super.onStart();
    }

    /**
     * Like onPause, clears isStarted first and then sets reloadOnResume.
     */
    @Override
    protected void onStop() {
        isStarted = false;
        super.onStop();
        reloadOnResume = true;
    }


}
