/*
 * Collects a K-Bus or U-Bus booking order on one screen, keeps each choice in shared preferences,
 * and submits the order through the brand's booking manager before opening the bus list. onCreate
 * reads the brand from the launch intent, builds the views, picks that brand's manager and static
 * station tables, then refills orderData from preferences in loadSavedOrderState. Row taps open
 * pickers; their choices come back through the public apply and on...Selected methods, which write
 * preferences and update orderData and the row texts. A U-Bus order also needs a captcha image
 * fetched by setupUBusCallback and a four-character answer before Next validates and sends it.
 * Status callbacks then drive the loading dialog, the error dialogs, an optional interstitial ad
 * and the move to the bus list, each gated by isActive.
 */
package com.jj.twbus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.jj.twbus.Firebase.BusConfigManager;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import app.ticket.BusInfo;
import app.ticket.DateListAdapter;
import app.ticket.OrderListAdapter;
import app.ticket.RuleAdapter;
import app.ticket.TicketInfo;
import ads.AdEventListener;
import ads.AdManager;
import callback.CloudStatusCallback;
import callback.DatePickedCallback;
import callback.TimePickedCallback;
import ticket.booking.BookingController;
import ticket.booking.CloudManager2;
import ticket.booking.BookingStatus;
import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;
import app.bus.ticket.UserInfo;
import app.bus.ticket.UserTable;
import app.fenrafen.ui.DateListDialog;
import app.fenrafen.ui.ErrorDialog;
import app.fenrafen.ui.TimePickerDialog;
import app.fenrafen.ui.StationPickerDialog;
import app.fenrafen.ui.TicketTypeDialog;
import app.fenrafen.ui.UBusStationDialog;
import dialog.UBusTimeDialog;
import message.MessageHelper;
import app.booking.model.BookingDetails;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusRuleMode;
import app.booking.model.OrderViewColumn;
import app.booking.model.StationData;
import app.booking.model.StationDirectory;
import app.booking.model.TripInfo;
import app.booking.model.Triplet;
import prefs.AppPreferences;
import app.util.ArrayUtils;
import app.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class OrderViewActivity extends BaseActivity {
	/**
	 * True only between onStart or onResume and onPause or onStop. Dialogs and navigation are
	 * skipped when it is false.
	 */
	boolean isActive = false;
	/**
	 * Checked before each move to BusListViewActivity, both the direct one and the one made after
	 * an interstitial closes; the bus list opens only while this is false.
	 */
	boolean navigationBlocked = false;
	/**
	 * Static, so shared by every instance of this screen. canShowServerSlowAlert allows one
	 * server-slow alert and is set back to true by initState, onPause and onStop.
	 * captchaToastShown limits the captcha hint toast to one showing per onCreate.
	 */
	static boolean canShowServerSlowAlert, captchaToastShown;
	static boolean bookingFlag = false;
	/**
	 * Set when the user cancels a pending request from the loading dialog. A Done result that
	 * arrives afterwards then neither shows the interstitial nor opens the bus list. It is reset
	 * to false each time the loading dialog is shown.
	 */
	boolean requestCancelled = false;
	/**
	 * First stage of the two-press cancel on the loading dialog. While true, BACK only shows a
	 * hint and schedules clearCancelFlag; once that has made it false, the next BACK cancels the
	 * request. It is set back to true whenever the loading dialog is shown.
	 */
	boolean canCancelRequest = true;
	/**
	 * Runs clearCancelFlag on the main thread; onDestroy removes any post still pending.
	 */
	private Handler handler = new Handler();
	/**
	 * K-Bus station tables, loaded once in onCreate and kept for the life of the process because
	 * they are static. kBusToStationsByFrom is a list of lists: entry i holds the destinations for
	 * kBusFromStations entry i, so a saved index pair (from, to) is read as
	 * kBusToStationsByFrom[from][to].
	 */
	private static ArrayList kBusFromStations, kBusToStationsByFrom;
	/**
	 * U-Bus tables with the same shape: uBusStationsByArea entry i holds the stations of uBusAreas
	 * entry i, and saved area and station indexes are read in that order.
	 */
	private static ArrayList uBusAreas, uBusStationsByArea;

	private View mainView;
	private View innerMainView;
	private View msgView;
	private ListView orderList;
	private View naviView;
	private TextView titleText;
	private CustomButtom leftButton;
	private CustomButtom rightButton;
	private Intent launchIntent;
	public BusBrand busType;
	private EditText captchaEditText;
	private View captchaRow;
	private Button captchaButton;
	private ProgressBar progressBar;
	private RuleAdapter ruleAdapter;
	private OrderListAdapter orderAdapter;
	private ListView ruleList;
	private UserInfo userData;
	private Button nextButton;
	private UserTable userDao;
	
	private BookingController ubusManager;
	private CloudManager2 kbusManager;
	/**
	 * Copy of the captcha field taken on its last click. Next reads the field again before
	 * validation, so this copy is not the one that gets sent.
	 */
	private String captchaText;
	public BookingOrder orderData;
	private ProgressDialog loadingDialog;
	private String errorMessage;
	/**
	 * Shallow copy of the form data from the last successful U-Bus index request. When a child
	 * screen returns result code 44, onActivityResult restores orderData.formData from it, or
	 * sends the user home if it was never filled.
	 */
	private HashMap orderMap;
	private boolean isBackToLastStep;
	/**
	 * Timestamps for the two tap guards. The list guard measures wall-clock time and the Next
	 * guard measures elapsedRealtime, so the two are never compared with each other.
	 */
	private long lastItemClickTime = 0;
	private long lastNextClickTime = 0;
	private Toast toast;
	private DateListDialog datePicker;
	private TimePickerDialog timePicker;
	private StationPickerDialog kbusStationPicker;
	private UBusStationDialog ubusStationPicker;
	private BusInfo timePickerModel;
	private UBusTimeDialog ubusTimePicker;
	private TicketTypeDialog ticketPicker;
	/**
	 * Hour and minute labels from resources, used to turn saved hour and minute texts back into
	 * picker indexes.
	 */
	private String[] kBusHourArray;
	private String[] kBusMinArray;
	/**
	 * Read by checkFirstTimeStart and true until the matching rule screen has been closed once;
	 * they decide whether setupRuleScreen covers the form with the rules list.
	 */
	private boolean isKBusFirstTime;
	private boolean isUBusFirstTime;
	/**
	 * Days after today that the date list offers by default. initState replaces these starting
	 * values with the remote limits minus one, and showDatePickerDialog can widen them further
	 * from a saved latest booking date.
	 */
	private int kBusDaysAhead = 14;
	private int uBusDaysAhead = 16;
	/**
	 * Posted 200 ms after the first BACK press on the loading dialog. After it runs, the next BACK
	 * press cancels the request instead of only showing the hint again.
	 */
	private final Runnable clearCancelFlag = new Runnable() {
  		@Override
		public void run() {
  			canCancelRequest = false;
		}
    };
	private String version;

	/**
	 * Starts a new U-Bus session. A new orderData replaces the old one and is refilled from
	 * preferences, so a choice survives only if it was saved there. The index request fetches the
	 * captcha image and the form data, and the listener set right after it handles the result.
	 * Each error and cancel path calls this again to get a fresh captcha.
	 */
	private void setupUBusCallback() {
		orderData = new BookingOrder();
		loadSavedOrderState();
		ubusManager.requestIndex(orderData);
		showCaptchaRetryToast();
		ubusManager.listener = new ResultCallback() {
			@Override
			public void onResult(BookingOrder order) {
				// Kept for refreshLoadingMessage, which shows the message in the loading dialog.
				errorMessage = StatusMessage.getMessage(order.status, getApplicationContext());
				switch (order.status) {
				case CloudManagerStatusDone:
					// The image is read from the field orderData, the same object that was passed
					// to requestIndex, while the form data is copied from the result order.
					captchaButton.setBackground(new BitmapDrawable(getResources(), orderData.photo.captchaImage));
					// HashMap.clone makes a shallow copy, so later puts or removes on
					// order.formData do not change orderMap.
					orderMap = (HashMap) order.formData.clone();
					captchaButton.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					break;
				case CloudManagerStatusServerSlow:
                    // The alert shows at most once until the flag is set back to true. If the
                    // screen is not active at that moment the flag stays true, so a later
                    // server-slow result can still show it.
                    if (canShowServerSlowAlert && !isFinishing()) {
                        if (isActive) {
                            new AlertDialog.Builder(OrderViewActivity.this)
                                    .setTitle(R.string.alertTitle)
                                    .setMessage(StatusMessage.getMessage(BookingStatus.CloudManagerStatusServerSlow, getApplicationContext()))
                                    .setPositiveButton(R.string.tktOK, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                            canShowServerSlowAlert = false;
                        }
                    }
					break;
				case CloudManagerStatusCaptchaError:
				case CloudManagerStatusSessionExpiredError:
				case CloudManagerStatusNetworkError:
				case CloudManagerStatusUnknownError:
				case CloudManagerStatusServerError:
					// The captcha button becomes visible again so the user can tap it for a new
					// image, and the error dialog's callback then restarts the session.
					progressBar.setVisibility(View.INVISIBLE);
					captchaButton.setVisibility(View.VISIBLE);
					handleOrderError(order.status, busType);
					break;
				default:
					break;
				}
			}
		};
	}
	
	/**
	 * The click handler also copies the typed text into orderData.photo.captchaCode, but the Next
	 * button copies the field again right before validation, and that later copy is the one
	 * checked and sent.
	 */
	private void setupCaptchaListeners() {
		captchaEditText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				captchaEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(captchaEditText, InputMethodManager.SHOW_IMPLICIT);
				captchaText = captchaEditText.getText().toString();
				orderData.photo.captchaCode = captchaText;
			}
		});
		captchaEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Hides the keyboard as soon as the captcha field loses focus.
				if (!hasFocus) {
					hideKeyboard(v);
				}
			}});
	}
	
	/**
	 * K-Bus reopens the picker at the saved outbound or return time, found by matching the saved
	 * texts against kBusHourArray and kBusMinArray. U-Bus builds one list of time ranges from
	 * R.array.uBusTimeArray, preselects the saved UBUS_HOUR_TEXT and shows it as a fragment
	 * dialog; onUBusHourSelected writes the key read here.
	 */
	private void showTimePickerDialog(View _view, boolean _returnTrip) {
		if (busType == BusBrand.BusTypeKingBus) {
			String hourText;
			String minText;
			// The return keys are used only when round trip is on and the return row was tapped;
			// any other case reads the outbound time.
			if (isRoundTrip() && _returnTrip) {
				hourText = AppPreferences.getPreferences(getApplicationContext()).getString("RETURN_KBUS_HOUR_TEXT", "");
				minText = AppPreferences.getPreferences(getApplicationContext()).getString("RETURN_KBUS_MIN_TEXT", "");
			} else {
				hourText = AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_HOUR_TEXT", "");
				minText = AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_MIN_TEXT", "");
			}
			showKBusTimePicker(ArrayUtils.indexOfIgnoreCase(kBusHourArray, hourText, 12), ArrayUtils.indexOfIgnoreCase(kBusMinArray, minText, 3), _returnTrip);
		} else {
			TicketInfo timeModel = new TicketInfo();
			String[] timeLabels = getResources().getStringArray(R.array.uBusTimeArray);
			timeModel.setLabels(timeLabels);
			timeModel.setIndex(ArrayUtils.indexOfIgnoreCase(timeLabels, AppPreferences.getPreferences(getApplicationContext()).getString("UBUS_HOUR_TEXT", ""), 2));
			timeModel.setAmount(6);
			ubusTimePicker = UBusTimeDialog.newInstance(this, timeModel);
			ubusTimePicker.setTitle(getString(R.string.orderTimeTitle));
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// The dialog is shown only while the activity is not finishing and isActive is true;
			// otherwise the tap does nothing visible.
			if (!isFinishing()) {
				getSupportFragmentManager().executePendingTransactions();
				if (!ubusTimePicker.isAdded() && isActive) {
					ubusTimePicker.show(transaction, "UBusTimeDialog");
				}
			}
			ubusTimePicker.setCallback(new TimePickedCallback() {});
		}
	}
	
	/**
	 * Builds the list of selectable days, starting today, and fixes the latest day that may be
	 * accepted. By default the list covers today plus kBusDaysAhead or uBusDaysAhead days, and the
	 * limit is that many days from now. A saved latest booking date can only widen the range. With
	 * 14 days ahead and a saved date whose end of day is 20.6 days away, integer division gives
	 * 20, so 21 days are listed and that end of day becomes the limit. A saved date 10 days away
	 * is raised back to 14 and leaves the limit as it was.
	 */
	private void showDatePickerDialog(final View _view, final boolean _returnTrip) {
		Calendar recentCalendar;
		
		if (busType == BusBrand.BusTypeKingBus) {
			int displayDays = kBusDaysAhead;
			recentCalendar = Calendar.getInstance();
			long todayTimeInMillis = recentCalendar.getTimeInMillis();
			// Adding to DAY_OF_WEEK moves the date forward by whole days and rolls over month and
			// year ends.
			recentCalendar.add(Calendar.DAY_OF_WEEK, kBusDaysAhead);
			long lastTimeInMillis = recentCalendar.getTimeInMillis();
			
			if (AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_AVAILABLE_BOOKING_DATE", "").equals("")) {
				lastTimeInMillis = recentCalendar.getTimeInMillis();
			} else {
				String latestDate = AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_AVAILABLE_BOOKING_DATE", "");
				long latestTimeInMillis = DateTimeUtils.toEndOfDayMillis(latestDate);
				long differenceTimeInMillis = latestTimeInMillis - todayTimeInMillis;
				// Integer division by the milliseconds in a day drops the fraction. A saved date
				// that is already past gives zero or less, and the next check replaces that with
				// the default.
				differenceTimeInMillis /= (24 * 60 * 60 * 1000);
				displayDays = (int) differenceTimeInMillis;
				
				if (kBusDaysAhead >= displayDays) {
					displayDays = kBusDaysAhead;
				}
				if (displayDays > kBusDaysAhead) {
					lastTimeInMillis = latestTimeInMillis;
				}
			}
			ArrayList<Triplet> dataSet = new ArrayList<>();
			
			// The index runs from 0 to displayDays inclusive, so the list holds displayDays + 1
			// days. Each Triplet keeps Calendar's zero-based month.
			for (int index = 0; index < displayDays + 1; index++) {
				Calendar calender = Calendar.getInstance();
				calender.add(Calendar.DAY_OF_WEEK, index);
				int yearSlot = calender.get(Calendar.YEAR), monthSlot = calender.get(Calendar.MONTH), daySlot = calender.get(Calendar.DAY_OF_MONTH);
				Triplet tripletSlot = new Triplet();
				tripletSlot.year = yearSlot;
				tripletSlot.month = monthSlot;
				tripletSlot.day = daySlot;
				dataSet.add(tripletSlot);
			}
			String existingDate = null;
			
			// The date already in the order is passed to the adapter so the list can mark it; a
			// return date is used only on a round trip.
			if (isRoundTrip() && _returnTrip) {
				existingDate = orderData.returnTrip.date;
			} else {
				existingDate = orderData.tripInfo.date;
			}
			DateListAdapter dateListAdapter = new DateListAdapter(getApplicationContext(), dataSet, existingDate, busType);

			datePicker = DateListDialog.create(getApplicationContext(), dateListAdapter);
			getSupportFragmentManager().executePendingTransactions();
			if (!isFinishing()) {
				getSupportFragmentManager().executePendingTransactions();
				if (!datePicker.isAdded() && isActive) {
					datePicker.show(getSupportFragmentManager(), "datePicker");
				}
			}
			// Final copy of the limit for the callback, fixed when the dialog opens.
			final long finalCalendarTimeInMillis = lastTimeInMillis;
			datePicker.setCallback(new DatePickedCallback() {
				@Override
				public void onDatePicked(int year, int month, int date, String dayOfWeekName) {
					Calendar calendar = Calendar.getInstance();
					// The picked day is set to 00:00:02 and today to 00:00:00, so picking today
					// passes the lower bound. A day outside the range clears the date in orderData
					// and puts the hint back in the row.
					calendar.set(year, month, date, 0, 0, 2);
					Calendar todayCalendar = Calendar.getInstance();
					todayCalendar.set(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), todayCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
					long today = todayCalendar.getTimeInMillis();
					if (today <= calendar.getTimeInMillis() && calendar.getTimeInMillis() <= finalCalendarTimeInMillis) {
						TripInfo trip;
						if (isRoundTrip() && _returnTrip) {
							// The month is saved under the key RETUNR_KBUS_MONTH, and
							// loadSavedOrderState reads that same spelling, so the two must change
							// together.
							AppPreferences.getPreferences(getApplicationContext()).edit().putInt("RETURN_KBUS_YEAR", year)
									.putInt("RETUNR_KBUS_MONTH", month).putInt("RETURN_KBUS_DAY", date).commit();
							trip = orderData.returnTrip;
						} else {
							AppPreferences.getPreferences(getApplicationContext()).edit().putInt("KBUS_YEAR", year)
									.putInt("KBUS_MONTH", month).putInt("KBUS_DAY", date).commit();
							trip = orderData.tripInfo;
						}
						// K-Bus dates use formatDate. U-Bus dates use formatDateCompact plus a
						// weekday string in dateText, so the two brands' date fields are not
						// interchangeable.
						trip.date = DateTimeUtils.formatDate(year, month, date);
						TextView timeView = _view.findViewById(R.id.middleTextView);
						timeView.setText(DateTimeUtils.formatDateWithWeekday(year, month, date, dayOfWeekName));
					} else {
						if (isRoundTrip() && _returnTrip) {
							orderData.returnTrip.date = null;
						} else {
							orderData.tripInfo.date = null;
						}
						TextView dateView = _view.findViewById(R.id.middleTextView);
						dateView.setText("");
						dateView.setHintTextColor(Color.GRAY);
						dateView.setHint(R.string.orderSelectDate);
					}
				}
			});
		} else {
			// The same range rules as K-Bus, using uBusDaysAhead and UBUS_AVAILABLE_BOOKING_DATE.
			// U-Bus has only an outbound date, so the return flag is not used here.
			int displayDays = uBusDaysAhead;
			recentCalendar = Calendar.getInstance();
			long todayTimeInMillis = recentCalendar.getTimeInMillis();
			recentCalendar.add(Calendar.DAY_OF_WEEK, uBusDaysAhead);
			long lastTimeInMillis = recentCalendar.getTimeInMillis();

			if (AppPreferences.getPreferences(getApplicationContext()).getString("UBUS_AVAILABLE_BOOKING_DATE", "").equals("")) {
				lastTimeInMillis = recentCalendar.getTimeInMillis();
			} else {
				String latestDate = AppPreferences.getPreferences(getApplicationContext()).getString("UBUS_AVAILABLE_BOOKING_DATE", "");
				long latestTimeInMillis = DateTimeUtils.toEndOfDayMillis(latestDate);
				long differenceTimeInMillis = latestTimeInMillis - todayTimeInMillis;
				differenceTimeInMillis /= (24 * 60 * 60 * 1000);
				displayDays = (int) differenceTimeInMillis;

				if (uBusDaysAhead >= displayDays) {
					displayDays = uBusDaysAhead;
				}
				if (displayDays > uBusDaysAhead) {
					lastTimeInMillis = latestTimeInMillis;
				}
			}

			ArrayList<Triplet> dataSet = new ArrayList<>();
	
			for (int index = 0; index < displayDays + 1; index++) {
				Calendar calender = Calendar.getInstance();
				calender.add(Calendar.DAY_OF_WEEK, index);
				int yearSlot = calender.get(Calendar.YEAR), monthSlot = calender.get(Calendar.MONTH), daySlot = calender.get(Calendar.DAY_OF_MONTH);
				Triplet tripletSlot = new Triplet();
				tripletSlot.year = yearSlot;
				tripletSlot.month = monthSlot;
				tripletSlot.day = daySlot;
				dataSet.add(tripletSlot);
			}
			String existingDate = null;
			
			existingDate = orderData.tripInfo.date;
			
			DateListAdapter dateListAdapter = new DateListAdapter(getApplicationContext(), dataSet, existingDate, busType);

			datePicker = DateListDialog.create(getApplicationContext(), dateListAdapter);
			getSupportFragmentManager().executePendingTransactions();
			if (!isFinishing()) {
				getSupportFragmentManager().executePendingTransactions();
				if (!datePicker.isAdded() && isActive) {
					datePicker.show(getSupportFragmentManager(), "datePicker");
				}
			}
			final long finalCalendarTimeInMillis = lastTimeInMillis;
			datePicker.setCallback(new DatePickedCallback() {
				@Override
				public void onDatePicked(int year, int month, int date, String dayOfWeekName) {
					Calendar calendar = Calendar.getInstance();
					calendar.set(year, month, date, 0, 0, 2);
					Calendar todayCalendar = Calendar.getInstance();
					todayCalendar.set(todayCalendar.get(Calendar.YEAR), todayCalendar.get(Calendar.MONTH), todayCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
					long today = todayCalendar.getTimeInMillis();
					if (today <= calendar.getTimeInMillis() && calendar.getTimeInMillis() <= finalCalendarTimeInMillis) {
						// These keys are read back by loadSavedOrderState, which keeps a saved
						// date only while it is today or later.
						AppPreferences.getPreferences(getApplicationContext()).edit().putInt("UBUS_YEAR", year)
								.putInt("UBUS_MONTH", month).putInt("UBUS_DAY", date).commit();
						orderData.tripInfo.date = DateTimeUtils.formatDateCompact(year, month, date);
						TextView timeView = _view.findViewById(R.id.middleTextView);
						timeView.setText(DateTimeUtils.formatDateWithWeekday(year, month, date, dayOfWeekName));
						orderData.tripInfo.dateText = DateTimeUtils.formatDateWithWeekday(year, month, date, DateTimeUtils.getWeekdayName(year, month, date));
					} else {
						// dateText is cleared along with date so that no stale weekday text stays
						// behind.
						orderData.tripInfo.date = null;
						orderData.tripInfo.dateText = null;
						TextView dateView = _view.findViewById(R.id.middleTextView);
						dateView.setText("");
						dateView.setHint(R.string.orderSelectDate);
						dateView.setHintTextColor(Color.GRAY);
					}
				}
			});
		}
	}
	
	/**
	 * Hides any keyboard raised by the row's input field, then opens a new station dialog seeded
	 * with the saved indexes and the static station tables. applyKBusStation and applyUBusStation
	 * save the same preference keys that are read here.
	 */
	private void showStationPickerDialog() {
		EditText activeEditText = orderAdapter.inputField;
		if (activeEditText != null) {
			hideKeyboard(activeEditText);
		}

		if (busType == BusBrand.BusTypeUBus) {
			new UBusStationDialog();
			ubusStationPicker = UBusStationDialog.newInstance(this);
			ubusStationPicker.fromAreaIdx = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_RIDING_AREA_IDX", 0);
			ubusStationPicker.fromStationIdx = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_RIDING_STATION_IDX", 0);
			ubusStationPicker.toAreaIdx = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_DISMOUNT_AREA_IDX", 0);
			ubusStationPicker.toStationIdx = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_DISMOUNT_STATION_IDX", 0);
			ubusStationPicker.fromAreas = uBusAreas;
			ubusStationPicker.fromStations = uBusStationsByArea;
			if (isFinishing()) {
				return;
			}
			getSupportFragmentManager().executePendingTransactions();
			if (ubusStationPicker.isAdded() || !isActive) {
				return;
			}
			ubusStationPicker.show(getSupportFragmentManager(), "uBusStationPicker");
		} else {
			new StationPickerDialog();
			kbusStationPicker = StationPickerDialog.newInstance(this);
			kbusStationPicker.fromFocusIndex = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_FROM_STATION_IDX", 0);
			kbusStationPicker.toFocusIndex = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TO_STATION_IDX", 0);
			kbusStationPicker.fromStations = kBusFromStations;
			kbusStationPicker.toStations = kBusToStationsByFrom;
			if (isFinishing()) {
				return;
			}
			getSupportFragmentManager().executePendingTransactions();
			if (kbusStationPicker.isAdded() || !isActive) {
				return;
			}
			kbusStationPicker.show(getSupportFragmentManager(), "kBusStationPicker");
		}
	}
	
	/**
	 * One ticket dialog is created per activity and reused; only its starting adult and child
	 * counts are refreshed from the brand's saved counts. Because the instance is reused, its
	 * isAdded check keeps it from being shown a second time while it is already open.
	 * handleTicketResult applies the result.
	 */
	private void showTicketPickerDialog() {
		EditText activeEditText = orderAdapter.inputField;
		if (activeEditText != null) {
			hideKeyboard(activeEditText);
		}
		if (ticketPicker == null) {
			new TicketTypeDialog();
			ticketPicker = TicketTypeDialog.newInstance(getApplicationContext(), busType);
		}
		if (busType == BusBrand.BusTypeKingBus) {
			ticketPicker.initialAdultCount = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TKT_ADULT_AMOUNT", 0);
			ticketPicker.initialChildCount = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TKT_CHILD_AMOUNT", 0);
		} else {
			ticketPicker.initialAdultCount = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_TKT_ADULT_AMOUNT", 0);
			ticketPicker.initialChildCount = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_TKT_CHILD_AMOUNT", 0);
		}
		if(!isFinishing()){
			getSupportFragmentManager().executePendingTransactions();
			if (!ticketPicker.isAdded() && (isActive)) {
				ticketPicker.show(getSupportFragmentManager(), "ticketTypePicker");
			}
		}
	}
	
	/**
	 * Request code 2 is the one onActivityResult matches, together with result code 43, to reload
	 * the chosen user.
	 */
	private void openUserSelection() {
    	Intent intent = new Intent(getApplicationContext(), UserViewActivity.class);
		startActivityForResult(intent, 2);
		overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
    }
	
	private void setupNaviTitle() {
		naviView = findViewById(R.id.orderViewNavi);
		titleText = findViewById(R.id.naviTitleText);
		titleText.setTextSize(15);
	}
	
	/**
	 * Must run before initViews, because setupNextButton writes into orderData and setupOrderList
	 * needs busType. It also resets the static flags, so each onCreate gets a fresh server-slow
	 * alert and at most one captcha toast.
	 */
	private void initState() {
		userDao = new UserTable(getApplicationContext());
		launchIntent = getIntent();
		busType = (BusBrand) launchIntent.getSerializableExtra("BusType");
		orderData = new BookingOrder();
		isBackToLastStep = false;
		canShowServerSlowAlert = true;
		captchaToastShown = false;
		bookingFlag = false;
		toast = new Toast(getApplicationContext());
		loadDaysAhead();
		checkFirstTimeStart();
		loadTimeArrays();
	}

	private void loadDaysAhead() {
		// A remote limit of 15 gives 14 days ahead, and showDatePickerDialog then lists 14 + 1 =
		// 15 days counting today.
		kBusDaysAhead = BusConfigManager.kbusBookingDateLimitDays - 1;
		uBusDaysAhead = BusConfigManager.ubusBookingDateLimitDays - 1;
	}

	private void setupMsgView() {
		msgView = findViewById(R.id.msgView);
	}
	
	/**
	 * orderData.isRoundTrip is set here and again whenever the toggle changes it.
	 */
	private void setupNextButton() {
		nextButton = findViewById(R.id.nextBtn);
		nextButton.setText(getString(R.string.next));
		orderData.isRoundTrip = isRoundTrip();
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap less than 150 ms after the last accepted tap is dropped. The timestamp is
				// updated only for accepted taps, so steady slow tapping still gets through.
				if ((SystemClock.elapsedRealtime() - lastNextClickTime) < 150) {
				    return;
				}
				lastNextClickTime = SystemClock.elapsedRealtime();
				switch (busType) {
				case BusTypeKingBus:
					// Nothing is sent unless validateOrder passes; it shows the list of missing
					// fields itself. The manager's listener is replaced on every tap, before
					// sendUserData, so results go to the closure made for this tap.
					if (validateOrder()) {

						Map<String, String> from_to = new HashMap<String, String>();
						String sFrom_to = orderData.kRoute.fromStation + " - " + orderData.kRoute.toStation;
						from_to.put(getString(R.string.kBusFromTo), sFrom_to);

						kbusManager.listener = new ResultCallback() {
							@Override
							public void onResult(final BookingOrder order) {
								errorMessage = StatusMessage.getMessage(order.status, getApplicationContext());

								switch (order.status) {
								// Dismisses the loading dialog, then either shows the interstitial
								// and leaves navigation to onAdClosed, or opens the bus list at
								// once. The ad is used only when one is ready and
								// ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER is exactly 1; this
								// screen reads that counter but does not change it.
								case CloudManagerStatusDone:
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        if (!isFinishing()) {
                                            loadingDialog.dismiss();
                                        }
                                    }
									// Replaces the banner listener set in setupAds, so from now on
									// onAdClosed carries this order to the bus list.
									adManager.setAdListener(new AdEventListener() {
										@Override
										public void onAdLoaded() {
										}

										@Override
										public void onAdFailed() {
										}

										@Override
										public void onAdOpened() {
											Map<String, String> from = new HashMap<String, String>();
											from.put("From Mode", "OrderView Mode");
										}

										@Override
										public void onAdClosed() {
											// Navigation after the ad checks only
											// navigationBlocked, not isActive or requestCancelled
											// as the direct path below does.
											if (!navigationBlocked) {
												Intent intent = new Intent(getApplicationContext(), BusListViewActivity.class);
												intent.putExtra("orderObject", order);
												intent.putExtra("busType", BusBrand.BusTypeKingBus);
												startActivity(intent);
												overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
											}
										}
									});
									int orderViewAdTriggerCounter = AppPreferences.getPreferences(getApplicationContext()).getInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 0);
									if (adManager.isInterstitialReady() && orderViewAdTriggerCounter == 1) {
										if (isActive && !requestCancelled) {
											adManager.showInterstitial(OrderViewActivity.this);
										}
									} else {
										if (!navigationBlocked && isActive && !requestCancelled) {
											Intent intent = new Intent(getApplicationContext(), BusListViewActivity.class);
											intent.putExtra("orderObject", order);
											intent.putExtra("busType", BusBrand.BusTypeKingBus);
											startActivity(intent);
											overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
										}
									}
									break;
								// Failures and rejected choices close the loading dialog and show
								// the error dialog for the status; the order stays as entered so
								// the user can correct it.
								case CloudManagerStatusNetworkError:
								case CloudManagerStatusUnknownError:
								case CloudManagerStatusServerError:
								case CloudManagerStatusSelectedTimeCanNotEarlierThanNow:
								case CloudManagerStatusSelectedTimeShouldLater:
								case CloudManagerStatusSelectedInboundEarlierThanOutbound:
								case CloudManagerStatusMeetMaxBookingLimit:
								case CloudManagerStatusAuthorFailError:
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        if (!isFinishing()) {
                                            loadingDialog.dismiss();
                                        }
                                    }
                                    handleOrderError(order.status, busType);
									break;
								// Intermediate steps of the request; refreshLoadingMessage shows
								// the step's message in the loading dialog.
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
									refreshLoadingMessage();
									break;
								default:
									break;
								}
							}
						};
						// The dialog is shown, and the cancel flags reset, only when the screen is
						// active and not finishing, but sendUserData runs either way.
						loadingDialog.setMessage(getString(R.string.loading));
						if (!isFinishing()) {
							if (isActive) {
								loadingDialog.show();
								requestCancelled = false;
								canCancelRequest = true;
							}
						}
						kbusManager.sendUserData(orderData);
					}
					break;
				case BusTypeUBus:

					// The field is copied first because validateOrder rejects a captcha that is
					// not exactly four characters.
					orderData.photo.captchaCode = captchaEditText.getText().toString();

					if (validateOrder()) {
						hideKeyboard(captchaEditText);
						Map<String, String> from_to = new HashMap<String, String>();
						String sFrom_to = orderData.uRoute.ridingStation + " - " + orderData.uRoute.dismountStation;
						from_to.put(getString(R.string.uBusFromTo), sFrom_to);
						// On Done the bus list is started for result with request code 3, so its
						// result code 44 comes back to onActivityResult to restore the form data.
						ubusManager.listener = new ResultCallback() {
							@Override
							public void onResult(final BookingOrder order) {
								errorMessage = StatusMessage.getMessage(order.status, getApplicationContext());

								switch (order.status) {
								case CloudManagerStatusDone:
									if (loadingDialog != null && loadingDialog.isShowing()) {
										if (!isFinishing()) {
											loadingDialog.dismiss();
										}
									}
									adManager.setAdListener(new AdEventListener() {
										@Override
										public void onAdLoaded() {
										}

										@Override
										public void onAdFailed() {
										}

										@Override
										public void onAdOpened() {
											Map<String, String> from = new HashMap<String, String>();
											from.put("From Mode", "OrderView Mode");
										}

										@Override
										public void onAdClosed() {
											if (!navigationBlocked) {
												Intent intent = new Intent(getApplicationContext(), BusListViewActivity.class);
												intent.putExtra("orderObject", order);
												intent.putExtra("busType", BusBrand.BusTypeUBus);
												startActivityForResult(intent, 3);
												overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
											}
										}
									});
									int orderViewAdTriggerCounter = AppPreferences.getPreferences(getApplicationContext()).getInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 0);
									if (adManager.isInterstitialReady() && orderViewAdTriggerCounter == 1) {
										if (isActive && !requestCancelled) {
											adManager.showInterstitial(OrderViewActivity.this);
										}
									} else {
										if (!navigationBlocked && isActive && !requestCancelled) {
											Intent intent = new Intent(getApplicationContext(), BusListViewActivity.class);
											intent.putExtra("orderObject", order);
											intent.putExtra("busType", BusBrand.BusTypeUBus);
											startActivityForResult(intent, 3);
											overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
										}
									}
									break;
								// Each status in this group ends the request; handleOrderError
								// then restarts the captcha session when the user dismisses the
								// dialog.
								case CloudManagerStatusCaptchaError:
								case CloudManagerStatusSessionExpiredError:
								case CloudManagerStatusNetworkError:
								case CloudManagerStatusUnknownError:
								case CloudManagerStatusServerError:
								case CloudManagerStatusSelectedTimeCanNotEarlierThanNow:
								case CloudManagerStatusAuthorFailError:
								case CloudManagerStatusSelectedTimeCanNotBookError:
								case CloudManagerStatusIdCanNotUse:
								case CloudManagerStatusTicketNoneExist:
								case CloudManagerStatusDataError:
								case CloudManagerStatusNoBusError:
								case CloudManagerStatusBusesWithoutSeatError:
									if (loadingDialog != null && loadingDialog.isShowing()) {
										if (!isFinishing()) {
											loadingDialog.dismiss();
										}
						        	}
									handleOrderError(order.status, busType);
									break;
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
									refreshLoadingMessage();
									break;
								default:
									break;
								}
							}
						};
						// Unlike the K-Bus path, the request starts before the loading dialog is
						// shown.
						ubusManager.requestRidingArea(orderData);
						loadingDialog.setMessage(getString(R.string.loading));
						if (!isFinishing()) {
							if (isActive) {
								loadingDialog.show();
								requestCancelled = false;
								canCancelRequest = true;
							}
						}
					}
					break;
				default:
					break;
				}
			}
		});
	}
	
	private void onSubmitDone() {}
	
	/**
	 * Builds an ErrorDialog for the status and a callback that acts by brand when the dialog
	 * reports its status back. For K-Bus most statuses only dismiss the dialog, while the
	 * booking-limit status clears the user from orderData, from the user row and from DEFAULT_USER
	 * so another user must be picked. For U-Bus each listed status starts a new captcha session
	 * with an empty answer field.
	 */
	private void handleOrderError(BookingStatus status, BusBrand type) {
		switch (type) {
		case BusTypeKingBus:
			errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
			errorDialog.setCallback(new CloudStatusCallback() {
				@Override
				public void onStatus(BookingStatus changedStatus) {
					switch (changedStatus) {
					case CloudManagerStatusNetworkError:
					case CloudManagerStatusUnknownError:
					case CloudManagerStatusServerError:
					case CloudManagerStatusSelectedTimeCanNotEarlierThanNow:
					case CloudManagerStatusSelectedTimeShouldLater:
					case CloudManagerStatusSelectedInboundEarlierThanOutbound:
					case CloudManagerStatusAuthorFailError: {
						if (errorDialog != null && errorDialog.isVisible()) {
							errorDialog.dismiss();
						}
						break;
					}
					case CloudManagerStatusMeetMaxBookingLimit: {
						BookingDetails details = orderData.details;
						details.userId = null;
						details.userMobile = null;
						details.userName = null;
						// getRowView(0) is the user row, whether or not position 0 is the first
						// visible row.
						TextView nameView = getRowView(0).findViewById(R.id.middleTextView);
						nameView.setText("");
						// -1 means no default user; loadSavedOrderState then skips the user
						// lookup.
						AppPreferences.getPreferences(getApplicationContext()).edit().putLong("DEFAULT_USER", -1L).commit();
						nameView.setHintTextColor(Color.GRAY);
						nameView.setHint(R.string.orderSelectUser);
						break;
					}
					default:
						break;
					}
				}
			});
			// Pending fragment transactions are flushed before isAdded is checked, and the dialog
			// is shown only while the screen is active.
			if (!isFinishing()) {
				getSupportFragmentManager().executePendingTransactions();
				if (!errorDialog.isAdded() && isActive) {
					errorDialog.show(getFragmentManager(), "errorDialog");
				}
			}
			break;
		case BusTypeUBus:
			errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
			errorDialog.setCallback(new CloudStatusCallback() {
				@Override
				public void onStatus(BookingStatus changedStatus) {
					switch (changedStatus) {
					case CloudManagerStatusCaptchaError:
					case CloudManagerStatusSessionExpiredError:
					case CloudManagerStatusNetworkError:
					case CloudManagerStatusUnknownError:
					case CloudManagerStatusServerError:
					case CloudManagerStatusSelectedTimeCanNotEarlierThanNow:
					case CloudManagerStatusAuthorFailError:
					case CloudManagerStatusSelectedTimeCanNotBookError:
					case CloudManagerStatusIdCanNotUse:
					case CloudManagerStatusTicketNoneExist:
					case CloudManagerStatusDataError:
					case CloudManagerStatusNoBusError:
					case CloudManagerStatusBusesWithoutSeatError:
						startCaptchaLoading();
						setupUBusCallback();
						captchaEditText.setText("");
						break;
					default:
						break;
					}
				}
			});
			if (!isFinishing()) {
				getSupportFragmentManager().executePendingTransactions();
				if (!errorDialog.isAdded() && isActive) {
					errorDialog.show(getFragmentManager(), "errorDialog");
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the normal title bar when no rule screen is shown. The right button stays hidden and
	 * disabled unless K-Bus adds the round-trip toggle, and the left button closes the screen with
	 * the slide-out animation.
	 */
	private void setupNaviBar() {
		naviView = findViewById(R.id.orderViewNavi);
		
		rightButton = findViewById(R.id.naviRightBtn);
		rightButton.setVisibility(View.INVISIBLE);
		rightButton.setEnabled(false);
		titleText = findViewById(R.id.naviTitleText);

		switch (busType) {
		case BusTypeKingBus:
			updateTripTitle();
			if (!isKBusFirstTime) {
				setupRoundTripButton();	
			}
			break;
		case BusTypeUBus:
			titleText.setText(R.string.orderUBus);
			break;
		default:
			break;
		}
		leftButton = findViewById(R.id.naviLeftBtn);
		Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
		leftButton.setImageBitmap(backBitmap);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
			}
		});
	}
	
	/**
	 * setCancelable(true) lets BACK reach the key listener, which returns true for every key and
	 * so consumes it; the dialog is closed only by the cancel branch or by the result handlers.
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
					if (canCancelRequest) {
						// The hint shows only while the field toast, built in initState with no
						// view set, still has none.
						if (toast.getView() == null) {
							Toast.makeText(getApplicationContext(), getString(R.string.msgCancelRequest), Toast.LENGTH_SHORT).show();
							handler.postDelayed(clearCancelFlag, 200L);
						}
					} else {
						// Second press: the pending request is dropped. K-Bus cancels its queued
						// requests; U-Bus cancels everything and starts a new captcha session with
						// an empty answer field.
						Toast.makeText(getApplicationContext(), getString(R.string.msgCancelRequest), Toast.LENGTH_SHORT).cancel();
						requestCancelled = true;
						
						if (busType == BusBrand.BusTypeKingBus) {
							kbusManager.cancelPendingRequests();
						} else {
							ubusManager.cancelAll();
							startCaptchaLoading();
							setupUBusCallback();
							captchaEditText.setText("");
						}
						loadingDialog.dismiss();
					}
				}
				return true;
			}
		});
	}
	
	/**
	 * Each tap flips IS_KBUS_ROUND_TRIP and pushes the new value into orderData, the adapter and
	 * the title. The item click listener is attached again after the adapter has been refreshed.
	 */
	private void setupRoundTripButton() {
		Bitmap rightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_round_trip);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setEnabled(true);
		rightButton.setImageBitmap(rightBitmap);
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleRoundTripPref();
				orderData.isRoundTrip = isRoundTrip();
				orderAdapter.setRoundTrip(isRoundTrip());
                orderAdapter.notifyDataSetChanged();
				setupOrderListListener();
                updateTripTitle();
				onSubmitDone();
			}
		});
	}
	
	/**
	 * Refills orderData from preferences; called in onCreate, in each new U-Bus session and after
	 * a station choice. Counts are copied only when positive, and dates and times only when saved,
	 * so fields with nothing saved keep what orderData already holds.
	 */
	@SuppressWarnings("unchecked")
	private void loadSavedOrderState() {
		long _userId = AppPreferences.getPreferences(getApplicationContext()).getLong("DEFAULT_USER", -1L);
		// If the saved user id no longer finds a row, the user fields are left as they were.
		if (_userId != -1) {
			userData = userDao.findById(_userId);
			if (userData != null) {
				orderData.details.userName = userData.getUserName();
				orderData.details.userId = userData.getUserId();
				orderData.details.userMobile = userData.getUserMobile();
				orderData.details.ticketNumber = userData.getTicketNumber();
			}
		}
		switch (busType) {
		case BusTypeKingBus:
			// The saved indexes are used only once IS_KBUS_STATION_PREFERENCE_BUILD is set. Any
			// exception while reading them, for example an index out of range, resets both indexes
			// to 0, marks the preference built and uses the first route: fromStations[0] to
			// toStations[0][0].
			if (AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_KBUS_STATION_PREFERENCE_BUILD", false)) {
				int fromIdx = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_FROM_STATION_IDX", -1);
				int toIdx = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TO_STATION_IDX", -1);
				try {
					String fromKBusStation = (String) kBusFromStations.get(fromIdx);
					String toKBusStation = (String) ((ArrayList) kBusToStationsByFrom.get(fromIdx)).get(toIdx);
					orderData.kRoute.fromStation = fromKBusStation;
					orderData.kRoute.toStation = toKBusStation;
					orderData.kRoute.fromStationCode = StationData.getStationCode(fromKBusStation);
					orderData.kRoute.toStationCode = StationData.getStationCode(toKBusStation);
				} catch (Exception e) {
					AppPreferences.getPreferences(getApplicationContext()).edit().putInt("KBUS_FROM_STATION_IDX", 0)
							.putInt("KBUS_TO_STATION_IDX", 0)
							.putBoolean("IS_KBUS_STATION_PREFERENCE_BUILD", true).commit();
					String fromKBusStation = (String) kBusFromStations.get(0);
					String toKBusStation = (String) ((ArrayList) kBusToStationsByFrom.get(0)).get(0);
					orderData.kRoute.fromStation = fromKBusStation;
					orderData.kRoute.toStation = toKBusStation;
					orderData.kRoute.fromStationCode = StationData.getStationCode(fromKBusStation);
					orderData.kRoute.toStationCode = StationData.getStationCode(toKBusStation);
				}
			}
			// Example: 2 adults and 1 child give kBusTotal 3. With 0 and 0 saved, nothing is set
			// here.
			int sKBusAdultAmount = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TKT_ADULT_AMOUNT", 0);
			int sKBusChildAmount = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_TKT_CHILD_AMOUNT", 0);
			int kBusTicketSum = sKBusAdultAmount + sKBusChildAmount;
			if (kBusTicketSum > 0) {
				orderData.ticketCount.kBusTotal = kBusTicketSum;
			}
			if (sKBusAdultAmount > 0) {
				orderData.ticketCount.adultCount = sKBusAdultAmount;
			}
			if (sKBusChildAmount > 0) {
				orderData.ticketCount.childCount = sKBusChildAmount;
			}
			// -1 is the default, meaning no date was saved.
			int kBusYear = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_YEAR", -1);
			int kBusMonth = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_MONTH", -1);
			int kBusDay = AppPreferences.getPreferences(getApplicationContext()).getInt("KBUS_DAY", -1);
			int returnKBusYear = AppPreferences.getPreferences(getApplicationContext()).getInt("RETURN_KBUS_YEAR", -1);
			int returnKBusMonth = AppPreferences.getPreferences(getApplicationContext()).getInt("RETUNR_KBUS_MONTH", -1);
			int returnKBusDay = AppPreferences.getPreferences(getApplicationContext()).getInt("RETURN_KBUS_DAY", -1);
			Calendar currentCalendar = Calendar.getInstance();
			int currYear = currentCalendar.get(Calendar.YEAR);
			int currMonth = currentCalendar.get(Calendar.MONTH);
			int currDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
			// Both calendars keep the current time of day, so a saved date equal to today passes
			// the comparison and only earlier days are dropped. Calendar.set also runs when the
			// values are -1, but the -1 checks below keep that result from being used.
			currentCalendar.set(currYear, currMonth, currDay);
			long currTimeInMillis = currentCalendar.getTimeInMillis();
			Calendar kBusCalendar = Calendar.getInstance();
			kBusCalendar.set(kBusYear, kBusMonth, kBusDay);
			long kBusTimeInMillis = kBusCalendar.getTimeInMillis();
			Calendar returnKBusCalendar = Calendar.getInstance();
			returnKBusCalendar.set(returnKBusYear, returnKBusMonth, returnKBusDay);
			long returnKBusTimeInMillis = returnKBusCalendar.getTimeInMillis();
			if (kBusYear != -1 && kBusMonth != -1 && kBusDay != -1 && currTimeInMillis <= kBusTimeInMillis) {
				orderData.tripInfo.date = DateTimeUtils.formatDate(kBusYear, kBusMonth, kBusDay);
			}

			if (returnKBusYear != -1 && returnKBusMonth != -1 && returnKBusDay != -1 && currTimeInMillis <= returnKBusTimeInMillis) {
				orderData.returnTrip.date = DateTimeUtils.formatDate(returnKBusYear, returnKBusMonth, returnKBusDay);
			}
			String kBusHour = AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_HOUR_TEXT", "");
			String kBusMin = AppPreferences.getPreferences(getApplicationContext()).getString("KBUS_MIN_TEXT", "");
			if (!kBusHour.equalsIgnoreCase("") && !kBusMin.equalsIgnoreCase("")) {
				orderData.tripInfo.hour = kBusHour;
				orderData.tripInfo.minute = kBusMin;
			}
			String returnKBusHour = AppPreferences.getPreferences(getApplicationContext()).getString("RETURN_KBUS_HOUR_TEXT", "");
			String returnKBusMin = AppPreferences.getPreferences(getApplicationContext()).getString("RETURN_KBUS_MIN_TEXT", "");
			if (!returnKBusHour.equalsIgnoreCase("") && !returnKBusMin.equalsIgnoreCase("")) {
				orderData.returnTrip.hour = returnKBusHour;
				orderData.returnTrip.minute = returnKBusMin;
			}
			break;
		case BusTypeUBus:
			// Dismount lists come from StationDirectory lookups for the riding station, so the
			// dismount area and station indexes count within that station's districts and routes,
			// not within uBusAreas.
			if (AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_UBUS_STATION_PREFERENCE_BUILD", false)) {
				int ridingAreaIdx = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_RIDING_AREA_IDX", 0);
				int ridingStationIdx = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_RIDING_STATION_IDX", 0);
				int dismountAreaIdx = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_DISMOUNT_AREA_IDX", 0);
				int dismountStationIdx = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_DISMOUNT_STATION_IDX", 0);
				try {
					String ridingArea = (String) uBusAreas.get(ridingAreaIdx);
					String ridingStation = (String) ((ArrayList) uBusStationsByArea.get(ridingAreaIdx)).get(ridingStationIdx);
					String ridingAreaCode = StationDirectory.getDistrictCode(ridingArea), ridingStationCode = StationDirectory.getStationCode(ridingStation);
					String dismountArea = (String) StationDirectory.getStationDistricts(ridingStation).get(dismountAreaIdx);
					String dismountStation = (String) ((ArrayList) StationDirectory.getStationRoutes(ridingStation).get(dismountAreaIdx)).get(dismountStationIdx);
					String dismountAreaCode = StationDirectory.getDistrictCode(dismountArea), dismountStationCode = StationDirectory.getStationCode(dismountStation);
					orderData.uRoute.ridingStation = ridingStation;
					orderData.uRoute.dismountStation = dismountStation;
					orderData.uRoute.ridingStationCode = ridingStationCode;
					orderData.uRoute.ridingAreaCode = ridingAreaCode;
					orderData.uRoute.dismountStationCode = dismountStationCode;
					orderData.uRoute.dismountAreaCode = dismountAreaCode;
				} catch (Exception e) {
					// The fallback also builds the first riding station's first dismount route, so
					// these indexes and the order agree after the reset.
					AppPreferences.getPreferences(getApplicationContext()).edit().putInt("UBUS_RIDING_AREA_IDX", 0)
							.putInt("UBUS_RIDING_STATION_IDX", 0).putInt("UBUS_DISMOUNT_AREA_IDX", 0)
							.putInt("UBUS_DISMOUNT_STATION_IDX", 0)
							.putBoolean("IS_UBUS_STATION_PREFERENCE_BUILD", true).commit();
					String ridingArea = (String) uBusAreas.get(0);
					String ridingStation = (String) ((ArrayList) uBusStationsByArea.get(0)).get(0);
					String ridingAreaCode = StationDirectory.getDistrictCode(ridingArea), ridingStationCode = StationDirectory.getStationCode(ridingStation);
					String dismountArea = (String) StationDirectory.getStationDistricts(ridingStation).get(0);
					String dismountStation = (String) ((ArrayList) StationDirectory.getStationRoutes(ridingStation).get(0)).get(0);
					String dismountAreaCode = StationDirectory.getDistrictCode(dismountArea), dismountStationCode = StationDirectory.getStationCode(dismountStation);
					orderData.uRoute.ridingStation = ridingStation;
					orderData.uRoute.dismountStation = dismountStation;
					orderData.uRoute.ridingStationCode = ridingStationCode;
					orderData.uRoute.ridingAreaCode = ridingAreaCode;
					orderData.uRoute.dismountStationCode = dismountStationCode;
					orderData.uRoute.dismountAreaCode = dismountAreaCode;
				}
			}
			int sUBusAdultAmount = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_TKT_ADULT_AMOUNT", 0);
			int sUBusChildAmount = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_TKT_CHILD_AMOUNT", 0);
			int uBusTicketSum = sUBusAdultAmount + sUBusChildAmount;
			Map<String, String> ticket_amount_;
			if (uBusTicketSum > 0) {
				orderData.ticketCount.uBusTotal = uBusTicketSum;
			}
			if (sUBusAdultAmount > 0) {
				orderData.ticketCount.adultCount = sUBusAdultAmount;
				ticket_amount_ = new HashMap<String, String>();
				ticket_amount_.put("orderViewType", getString(R.string.uBusTicketAdult));
			}
			if (sUBusChildAmount > 0) {
				orderData.ticketCount.childCount = sUBusChildAmount;
				ticket_amount_ = new HashMap<String, String>();
				ticket_amount_.put("orderViewType", getString(R.string.uBusTicketChild));
			}
			int uBusYear = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_YEAR", -1);
			int uBusMonth = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_MONTH", -1);
			int uBusDay = AppPreferences.getPreferences(getApplicationContext()).getInt("UBUS_DAY", -1);
			currentCalendar = Calendar.getInstance();
			currYear = currentCalendar.get(Calendar.YEAR);
			currMonth = currentCalendar.get(Calendar.MONTH);
			currDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
			currentCalendar.set(currYear, currMonth, currDay);
			currTimeInMillis = currentCalendar.getTimeInMillis();
			Calendar uBusCalendar = Calendar.getInstance();
			uBusCalendar.set(uBusYear, uBusMonth, uBusDay);
			long uBusTimeInMillis = uBusCalendar.getTimeInMillis();
			// The compact date and the weekday text are stored together; the date picker writes
			// the same pair.
			if (uBusYear != -1 && uBusMonth != -1 && uBusDay != -1 && currTimeInMillis <= uBusTimeInMillis) {
				orderData.tripInfo.date = DateTimeUtils.formatDateCompact(uBusYear, uBusMonth, uBusDay);
				orderData.tripInfo.dateText = DateTimeUtils.formatDateWithWeekday(uBusYear, uBusMonth, uBusDay, DateTimeUtils.getWeekdayName(uBusYear, uBusMonth, uBusDay));
			}
			// The time range comes from UBUS_HOUR_IDX, the one-based index string written by
			// onUBusHourSelected, not from the label text.
			String uBusHour = AppPreferences.getPreferences(getApplicationContext()).getString("UBUS_HOUR_IDX", "");
			if (!uBusHour.equalsIgnoreCase("")) {
				orderData.tripInfo.timeRange = uBusHour;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * On a brand's first start the rules list covers the form: the order list and Next are hidden,
	 * back is disabled and the right button becomes a done button. The normal bar appears only
	 * after done writes the first-start preference to false. Otherwise setupNaviBar builds the bar
	 * at once.
	 */
	private void setupRuleScreen() {
		if (busType == BusBrand.BusTypeKingBus) {
			if (isKBusFirstTime) {
				ruleList = findViewById(R.id.ruleListView);
				ruleAdapter = new RuleAdapter(getApplicationContext(), BusRuleMode.RuleModeKBus);
				ruleList.setAdapter(ruleAdapter);
				hideListAndButtons();
				ruleList.bringToFront();
				ruleList.setVisibility(View.VISIBLE);
				setupNaviTitle();
				titleText.setText(R.string.orderKBusRule);
				leftButton = findViewById(R.id.naviLeftBtn);
				leftButton.setEnabled(false);
				rightButton = findViewById(R.id.naviRightBtn);
				Bitmap endEditBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navi_done);
				rightButton.setImageBitmap(endEditBitmap);
				rightButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isRoundTrip()) {
							titleText.setText("");
						}
						endKBusRuleMode();
					}
				});
				return;
			}
		} else if (isUBusFirstTime) {
			ruleList = findViewById(R.id.ruleListView);
			ruleAdapter = new RuleAdapter(getApplicationContext(), BusRuleMode.RuleModeUBus);
			ruleList.setAdapter(ruleAdapter);
			hideListAndButtons();
			// The captcha row is hidden too, since it sits outside the order list.
			captchaRow.setVisibility(View.INVISIBLE);
			ruleList.bringToFront();
			ruleList.setVisibility(View.VISIBLE);
			setupNaviTitle();
			titleText.setText(R.string.orderUBusRule);
			leftButton = findViewById(R.id.naviLeftBtn);
			leftButton.setEnabled(false);
			rightButton = findViewById(R.id.naviRightBtn);
			Bitmap endEditBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navi_done);
			rightButton.setImageBitmap(endEditBitmap);
			rightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showUBusRuleMode();
				}
			});
			return;
		}
		setupNaviBar();
	}
	
	private void hideListAndButtons() {
		orderList.setVisibility(View.INVISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Closes the U-Bus rules screen: marks the first start as done, shows the form and the captcha
	 * row again, and turns the left button back into a close button.
	 */
	private void showUBusRuleMode() {
		AppPreferences.getPreferences(getApplicationContext()).edit().putBoolean("IS_UBUS_FIRST_TIME_START", false).commit();
		orderList.setVisibility(View.VISIBLE);
		captchaRow.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		ruleList.setVisibility(View.GONE);
		titleText.setText(R.string.orderUBus);
		titleText.setTextSize(20);
		rightButton.setEnabled(false);
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setEnabled(true);
		Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
		leftButton.setImageBitmap(backBitmap);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
			}
		});		
	}
	
	/**
	 * Closes the K-Bus rules screen in the same way, then adds the round-trip toggle that
	 * setupNaviBar would otherwise have set up.
	 */
	private void endKBusRuleMode() {
		AppPreferences.getPreferences(getApplicationContext()).edit().putBoolean("IS_KBUS_FIRST_TIME_START", false).commit();
		orderList.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		ruleList.setVisibility(View.GONE);
		updateTripTitle();
		titleText.setTextSize(20);
		rightButton.setEnabled(false);
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setEnabled(true);
		Bitmap backBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navi_back);
		leftButton.setImageBitmap(backBitmap);
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
			}
		});
		setupRoundTripButton();
	}
	
	private void updateTripTitle() {
		// Reads the preference each time, so it follows the toggle without any cached value.
		if (isRoundTrip()) {
			titleText.setText(R.string.orderkingBusRoundTrip);
		} else {
			titleText.setText(R.string.orderkingBusSingleTrip);
		}
	}
	
	/**
	 * Order matters: setupRuleScreen hides the order list, the Next button and the captcha row
	 * made by the earlier steps, and setupAds sets the banner listener that a Done result later
	 * replaces.
	 */
	private void initViews() {
		mainView = findViewById(R.id.orderViewMainView);
		innerMainView = mainView.findViewById(R.id.orderViewInnerMainView);
		setupMsgView();
		setupOrderList();
		setupCaptchaRow();
		setupNextButton();
		setupLoadingDialog();
		setupRuleScreen();
		setupAds();
	}

	private void setupOrderList() {
		orderList = findViewById(R.id.orderViewListView);
		orderAdapter = new OrderListAdapter(this, busType, isRoundTrip());
		orderList.setAdapter(orderAdapter);
		setupOrderListListener();
	}
	
	private void setupOrderListListener() {
		orderList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				long currTime = System.currentTimeMillis();
				// Taps less than 500 ms apart are ignored, and the timestamp is updated on every
				// tap, ignored ones included. Taps at 0, 400 and 800 ms open only the first
				// picker, because each later tap is within 500 ms of the one before.
				if (currTime - lastItemClickTime > 500) {
					// The position is used as an ordinal of OrderViewColumn, so the rows the
					// adapter shows must follow that enum's order.
					OrderViewColumn column = OrderViewColumn.values()[position];
					
					switch (column) {
					case OrderViewListRowUser:
						openUserSelection();
						break;
					case OrderViewListRowStation:
						showStationPickerDialog();
						break;
					case OrderViewListRowTicketType:
						showTicketPickerDialog();
						break;
					case OrderViewListRowDate:
						showDatePickerDialog(view, false);
						break;
					case OrderViewListRowTime:
						showTimePickerDialog(view, false);
						break;
					case OrderViewListRowReturnDate:
						showDatePickerDialog(view, true);
						break;
					case OrderViewListRowReturnTime:
						showTimePickerDialog(view, true);
						break;
					default:
						break;
					}
				}
				lastItemClickTime = currTime;
			}
		});
	}

	private void loadTimeArrays() {
		timePickerModel = new BusInfo();
		kBusHourArray = getResources().getStringArray(R.array.kBusTimeHoursArray);
		kBusMinArray = getResources().getStringArray(R.array.kBusTimeMinArray);
	}

	private void checkFirstTimeStart() {
		// Both default to true, so a brand whose rules were never closed starts on the rules
		// screen.
		this.isKBusFirstTime = AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_KBUS_FIRST_TIME_START", true);
		this.isUBusFirstTime = AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_UBUS_FIRST_TIME_START", true);
	}
	
    /**
     * Shows the captcha hint at most once per onCreate, and only while the stored counter is below
     * 2. Counter 0 shows it and saves 1, counter 1 shows it and saves 2, and after that it never
     * appears again.
     */
    private void showCaptchaRetryToast() {
		if (!captchaToastShown) {
			if (AppPreferences.getPreferences(getApplicationContext()).getInt("CAPTCHA_TOAST_COUNTER", 0) < 2) {
				Toast captchaToast = Toast.makeText(getApplicationContext(), getString(R.string.captchaRetryMsg), Toast.LENGTH_LONG);
				captchaToast.setGravity(Gravity.CENTER, 0, 0);
				captchaToast.show();
				captchaToastShown = true;
				int captchaToastCounter = AppPreferences.getPreferences(getApplicationContext()).getInt("CAPTCHA_TOAST_COUNTER", 0);
				captchaToastCounter++;
				AppPreferences.getPreferences(getApplicationContext()).edit().putInt("CAPTCHA_TOAST_COUNTER", captchaToastCounter).commit();
			}
		}
	}
	
	private void refreshLoadingMessage() {
		// Posts to the UI thread, so it can be called from any thread; the dialog shows whatever
		// errorMessage holds when the runnable runs.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingDialog.setMessage(errorMessage);
			}
		});
	}
	
	private boolean isRoundTrip() {
		// One preference for K-Bus; the U-Bus screen reads it too but has no return rows to act
		// on.
		return AppPreferences.getPreferences(getApplicationContext()).getBoolean("IS_KBUS_ROUND_TRIP", false);
	}
	
	/**
	 * The BusInfo fields carry the picker setup: the hour and minute labels, their counts and the
	 * selected hour and minute indexes.
	 */
	private void showKBusTimePicker(int _hourIndex, int _minuteIndex, boolean _returnTrip) {
		timePickerModel = new BusInfo();
        String[] hoursLabels = getResources().getStringArray(R.array.kBusTimeHoursArray);
        String[] minutesLabels = getResources().getStringArray(R.array.kBusTimeMinArray);
        timePickerModel.setHourLabels(hoursLabels);
        // The counts are the fixed numbers 24 and 6, not the lengths of the label arrays read
        // above.
        timePickerModel.setHourCount(24);
        timePickerModel.setHourIndex(_hourIndex);
        timePickerModel.setMinuteLabels(minutesLabels);
        timePickerModel.setMinuteCount(6);
        timePickerModel.setMinuteIndex(_minuteIndex);
		timePicker = TimePickerDialog.newInstance(this, timePickerModel, isRoundTrip(), _returnTrip);
		timePicker.setTitle(getString(R.string.orderTimeTitle));
			
		if (!isFinishing()) {
			getSupportFragmentManager().executePendingTransactions();
			if (!timePicker.isAdded() && isActive) {
				timePicker.show(getSupportFragmentManager(), "KBusTimeDialog");
			}
		}
	}

	private void toggleRoundTripPref() {
		// Flips the saved flag; callers read it back through isRoundTrip instead of keeping a
		// copy.
		if (isRoundTrip()) {
			AppPreferences.getPreferences(getApplicationContext()).edit().putBoolean("IS_KBUS_ROUND_TRIP", false).commit();
		} else {
			AppPreferences.getPreferences(getApplicationContext()).edit().putBoolean("IS_KBUS_ROUND_TRIP", true).commit();
		}
	}

	private void setTimeText(TextView timeView, String hourText, String minText) {
    	// An empty hour or minute clears the row; otherwise, for example, "08" and "30" give "08 :
    	// 30".
    	if (hourText.equalsIgnoreCase("") || minText.equalsIgnoreCase("")) {
    		timeView.setText("");
    	} else {
    		timeView.setText(hourText + " : " + minText);
    	}
    }

	/**
	 * Gathers a label for each missing field, joins them into one message, shows it through
	 * MessageHelper and returns false if any field is missing. The second label set is used when
	 * the default locale's display language contains the Chinese language name, "zh" or "Tw".
	 */
	private boolean validateOrder() {
        ArrayList<String> missingFields = new ArrayList<>();
        boolean isOrderValid = true;
        boolean displayLanForTWLan = false;
        String message = java.util.Locale.getDefault().getDisplayLanguage();

        if(message.contains("中文") || message.contains("zh") || message.contains("Tw")) {
            displayLanForTWLan = true;
        }

        // The user counts as missing only when id, mobile and name are all null.
        if(orderData.details.userId == null && orderData.details.userMobile == null && orderData.details.userName == null) {
            missingFields.add(!displayLanForTWLan? "user":"使用者");
            isOrderValid = false;
        }

        if(orderData.tripInfo.date == null) {
            missingFields.add(!displayLanForTWLan? "date":"日期");
            isOrderValid = false;
        }

        switch(busType) {
            case BusTypeKingBus:
                // Stations count as missing only when both codes are null; the same rule holds for
                // hour and minute below.
                if(orderData.kRoute.fromStationCode == null && orderData.kRoute.toStationCode == null) {
                    if(!displayLanForTWLan) {
                        missingFields.add("stations");
                    } else {
                        missingFields.add("乘車站");
                    }

                    isOrderValid = false;
                }

                if(orderData.ticketCount.kBusTotal == 0) {
                    if(!displayLanForTWLan) {
                        missingFields.add("tickets");
                    } else {
                        missingFields.add("票種張數");
                    }

                    isOrderValid = false;
                }

                if(orderData.tripInfo.hour == null && orderData.tripInfo.minute == null) {
                    if(!displayLanForTWLan) {
                        missingFields.add("time");
                    } else {
                        missingFields.add("時間");
                    }

                    isOrderValid = false;
                }

                if(this.isRoundTrip()) {
                    if(orderData.returnTrip.date == null) {
                        missingFields.add(!displayLanForTWLan? "return date":"回程日期");
                        isOrderValid = false;
                    }

                    if(orderData.returnTrip.hour == null && orderData.returnTrip.minute == null) {
                        missingFields.add(!displayLanForTWLan? "return time":"回程時間");
                        isOrderValid = false;
                    }
                }
                break;
            case BusTypeUBus:
                if(orderData.uRoute.ridingStationCode == null && orderData.uRoute.ridingAreaCode == null && orderData.uRoute.dismountStationCode == null && orderData.uRoute.dismountAreaCode == null) {
                    if(!displayLanForTWLan) {
                        missingFields.add("stations");
                    } else {
                        missingFields.add("乘車站");
                    }

                    isOrderValid = false;
                }

                if(orderData.ticketCount.uBusTotal == 0) {
                    if(!displayLanForTWLan) {
                        missingFields.add("tickets");
                    } else {
                        missingFields.add("票種張數");
                    }

                    isOrderValid = false;
                }

                if(orderData.tripInfo.timeRange == null) {
                    if(!displayLanForTWLan) {
                        missingFields.add("time");
                    } else {
                        missingFields.add("時間");
                    }

                    isOrderValid = false;
                }

                // null, empty and any length other than four are all rejected.
                if(orderData.photo.captchaCode == null || orderData.photo.captchaCode.length() == 0 || orderData.photo.captchaCode.length() != 4) {
                    missingFields.add(!displayLanForTWLan? "captcha":"驗證碼");
                    isOrderValid = false;
                }
                break;
            default:
                break;
        }

        message = null;

        // Each label is joined to the text so far with a comma, and the last label gets the
        // closing phrase. For user and date in English: "user," and then "user,date should be
        // completed".
        for(int index = 0; index < missingFields.size(); ++index) {
            String field = missingFields.get(index);
            if(message != null) {
                field = message + field;
            }

            if(index == missingFields.size() - 1) {
                if(!displayLanForTWLan) {
                    field = field + " should be completed";
                } else {
                    field = field + " 錯誤";
                }
            } else {
                field = field + ",";
            }

            message = field;
        }

        if(!isOrderValid) {
            MessageHelper.showMessage(this, this.msgView, 192, message);
        }

        return isOrderValid;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_view);
		version = "2.5.9";
        initState();
		initViews();
		
		// The manager and the station tables are set up after initViews but before
		// loadSavedOrderState, which indexes into those tables.
		switch (busType) {
		case BusTypeKingBus:
			if (kbusManager == null) {
				kbusManager = CloudManager2.getInstance(getApplicationContext());
			}
			if (kBusFromStations == null) {
				kBusFromStations = StationData.getStations();
			}
			if (kBusToStationsByFrom == null) {
				kBusToStationsByFrom = StationData.getRoutes();
			}
			Map<String, String> pageView_ = new HashMap<String, String>();
			pageView_.put("orderViewType", getString(R.string.kBus));
			getString(R.string.orderViewPageView);
        	break;
		case BusTypeUBus:
			if (ubusManager == null) {
				ubusManager = BookingController.getInstance(getApplicationContext());
			}
			if (uBusAreas == null) {
				uBusAreas = StationDirectory.getDistricts();
			}
			if (uBusStationsByArea == null) {
				uBusStationsByArea = StationDirectory.getStationGroups();
			}
        	break;
		default:
			break;
		}
		
		loadSavedOrderState();
		// Assigning the adapter again makes the list build its rows afresh after the order has
		// been refilled.
		orderList.setAdapter(orderAdapter);
		if (busType == BusBrand.BusTypeUBus) {
			// U-Bus starts its first captcha session here; the same three calls restart it after
			// errors and cancels.
			startCaptchaLoading();
			setupUBusCallback();
			captchaEditText.setText("");
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	private void setupCaptchaRow() {
		captchaRow = findViewById(R.id.captchaRow);
		// For K-Bus the row is hidden and captchaButton, captchaEditText and progressBar stay
		// null, so code that uses them must run only on U-Bus paths.
		if (busType == BusBrand.BusTypeKingBus) {
			captchaRow.setVisibility(View.GONE);
		} else {
			captchaButton = captchaRow.findViewById(R.id.captchaButton);
			captchaButton.setVisibility(View.INVISIBLE);
			captchaEditText = captchaRow.findViewById(R.id.captchaEditText);
			setupCaptchaListeners();
			progressBar = captchaRow.findViewById(R.id.progressBar);
			captchaButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the captcha image hides it and starts a new session, which loads a
					// new image.
					captchaButton.setVisibility(View.INVISIBLE);
					startCaptchaLoading();
					setupUBusCallback();
				}
			});
		}
	}
	
	/**
	 * Shows the spinner in place of the captcha image until the index request reports back.
	 */
	private void startCaptchaLoading() {
		captchaButton.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setBackgroundColor(Color.WHITE);
		progressBar.bringToFront();
	}

	private void setupAds() {
		adManager = AdManager.getInstance(getApplicationContext());
		adView = findViewById(R.id.orderBanner);
		attachAdView(this);
		adManager.setupBanner(adView);
		adManager.loadBanner();
		// Banner listener; the Next button's Done handler later replaces it with one that moves to
		// the bus list.
		adManager.setAdListener(new AdEventListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdFailed() {
				Map<String, String> from = new HashMap<String, String>();
				String _lastFrom = "";
				_lastFrom = busType == BusBrand.BusTypeKingBus ? "Order page KBus" : "Order page UBus";
				from.put("Banner from", _lastFrom);
			}

			@Override
			public void onAdOpened() {
				Map<String, String> from = new HashMap<String, String>();
				from.put("From Mode", "OrderView Mode");
			}

			@Override
			public void onAdClosed() {
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Uses the same slide-out animation as the back button in the title bar.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		// orderData is set in onCreate, so a null here makes the app restart at HomeActivity and
		// clear the task.
		if (orderData == null) {
			Intent intent = new Intent();
        	intent.setClass(this.getApplicationContext(), HomeActivity.class);
        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
		}
		attachAdView(this);
	}
	
	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {

			// The user screen was opened with request code 2; result code 43 means DEFAULT_USER
			// may have changed, so it is read again.
			if (resultCode == 43 && requestCode == 2) {
        		if (resultCode != RESULT_CANCELED) {
        			data.getExtras();
        			View userView = getRowView(0);
        			long _userId = AppPreferences.getPreferences(getApplicationContext()).getLong("DEFAULT_USER", -1L);
        			if (_userId > -1) {
            			userData = userDao.findById(_userId);
            			// A new BookingDetails replaces the old one, so other details fields are
            			// reset along with the user.
            			orderData.details = new BookingDetails();
                        orderData.details.userName = userData.getUserName();
                        orderData.details.userId = userData.getUserId();
                        orderData.details.userMobile = userData.getUserMobile();
                        orderData.details.ticketNumber = userData.getTicketNumber();
                        if (orderAdapter != null) {
                        	orderAdapter.notifyDataSetChanged();
                        }
                    } else {
                    	orderData.details = new BookingDetails();
                        orderData.details.userName = null;
                        orderData.details.userId = null;
                        orderData.details.userMobile = null;
                        orderData.details.ticketNumber = "";
                        TextView nameView = userView.findViewById(R.id.middleTextView);
                        nameView.setText("");
                        nameView.setHintTextColor(Color.GRAY);
                        nameView.setHint(R.string.orderSelectUser);
                        if (orderAdapter != null) {
                        	orderAdapter.notifyDataSetChanged();
                        }
                    }
        		}
			}
			// Result code 44 is handled whatever the request code; it restores formData from
			// orderMap so the same session can be sent again.
			if (resultCode == 44) {
				isBackToLastStep = data.getExtras().getBoolean("isBackToLastStep");
				if (orderMap == null) {
					openHomeWithMessage();
					return;
				}
				orderData.formData = (HashMap) orderMap.clone();
			}
		}
	}
	
	/**
	 * Clears the task, starts HomeActivity and shows a long toast with the tktNoneExistBefore
	 * message.
	 */
	public void openHomeWithMessage() {
		Intent intent = new Intent();
		intent.setClass(this.getApplicationContext(), HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		Toast.makeText(getApplicationContext(), getString(R.string.tktNoneExistBefore), Toast.LENGTH_LONG).show();
		startActivity(intent);
	}

	/**
	 * isActive gates every dialog and navigation in this class. It is true only between onStart
	 * or onResume and onPause or onStop.
	 */
	@Override
	protected void onStart() {
		isActive = true;
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		isActive = false;
		super.onStop();
		// Lets the server-slow alert appear once more after the screen comes back.
		canShowServerSlowAlert = true;
	}
	
	@Override
	protected void onPause() {
		isActive = false;
		super.onPause();
		canShowServerSlowAlert = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Drops a pending clearCancelFlag so it cannot run after the activity has gone.
			handler.removeCallbacks(clearCancelFlag);
		}
	}
	
	/**
	 * Returns the on-screen view for a list position, or a newly built view from the adapter when
	 * that position is off screen. With first visible 2 and 4 children, positions 2 to 5 are on
	 * screen; position 3 returns child 1 and position 0 a new view.
	 */
	public View getRowView(int position) {
		final int firstListItemPosition = orderList.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + orderList.getChildCount() - 1;
		if (position < firstListItemPosition || position > lastListItemPosition) {
			return orderList.getAdapter().getView(position, null, orderList);
		} else {
			final int childIndex = position - firstListItemPosition;
			return orderList.getChildAt(childIndex);
		}
	}
	
	/**
	 * Saves the label and a one-based index string; position 0 stores "1". The order's timeRange
	 * is set only for a position of 0 or more, while the preference is written in every case.
	 */
	public void onUBusHourSelected(String hour, int position) {
        TextView hourView;
        int hourIndex = position + 1;
        AppPreferences.getPreferences(this.getApplicationContext()).edit().putString("UBUS_HOUR_TEXT", hour)
                .putString("UBUS_HOUR_IDX", String.valueOf(hourIndex)).commit();
        if(position > -1) {
            this.orderData.tripInfo.timeRange = String.valueOf(hourIndex);
        }

        // Fixed row positions are used here and in the other result handlers: 2 for tickets, 4 for
        // time and 6 for return time.
        hourView = this.getRowView(4).findViewById(R.id.middleTextView);
        this.setTextOrEmpty(hourView, hour);
    }

    public void onKBusTimeSelected(String hour, String minute, boolean roundTrip, boolean returnTrip) {
        TextView timeView;
        int row;
        // The return keys are written only when the round trip and the return row are both
        // flagged; otherwise the outbound time is replaced.
        if(roundTrip && returnTrip) {
            AppPreferences.getPreferences(this.getApplicationContext()).edit().putString("RETURN_KBUS_HOUR_TEXT", hour)
                    .putString("RETURN_KBUS_MIN_TEXT", minute).commit();
            this.orderData.returnTrip.hour = hour;
            this.orderData.returnTrip.minute = minute;
            row = 6;
        } else {
            AppPreferences.getPreferences(this.getApplicationContext()).edit().putString("KBUS_HOUR_TEXT", hour)
                    .putString("KBUS_MIN_TEXT", minute).commit();
            this.orderData.tripInfo.hour = hour;
            this.orderData.tripInfo.minute = minute;
            row = 4;
        }

        timeView = this.getRowView(row).findViewById(R.id.middleTextView);
        this.setTimeText(timeView, hour, minute);
    }

    /**
     * Both branches leave the view's text equal to textData; a null textData throws at
     * equalsIgnoreCase.
     */
    private void setTextOrEmpty(TextView view, String textData) {
        if(!textData.equalsIgnoreCase("")) {
            view.setText(textData);
        } else {
            view.setText("");
        }
    }

    /**
     * The station dialogs hand their choice here as to the newer form: it is saved like the other
     * choices, then read back into the order and the rows.
     */
    public void applyKBusStation(int fromIndex, int toIndex) {
        AppPreferences.getPreferences(getApplicationContext()).edit().putInt("KBUS_FROM_STATION_IDX", fromIndex)
                .putInt("KBUS_TO_STATION_IDX", toIndex).putBoolean("IS_KBUS_STATION_PREFERENCE_BUILD", true).commit();
        // Reloads the whole order from preferences, not only the stations, and then the rows are
        // refreshed.
        loadSavedOrderState();
        orderAdapter.notifyDataSetChanged();
    }

    /**
     * Same as applyKBusStation for the four U-Bus indexes.
     */
    public void applyUBusStation(int ridingArea, int ridingStation, int dismountArea, int dismountStation, String ridingName) {
        AppPreferences.getPreferences(getApplicationContext()).edit().putInt("UBUS_RIDING_AREA_IDX", ridingArea)
                .putInt("UBUS_RIDING_STATION_IDX", ridingStation).putInt("UBUS_DISMOUNT_AREA_IDX", dismountArea)
                .putInt("UBUS_DISMOUNT_STATION_IDX", dismountStation).putBoolean("IS_UBUS_STATION_PREFERENCE_BUILD", true).commit();
        loadSavedOrderState();
        orderAdapter.notifyDataSetChanged();
    }

    public void handleTicketResult(Intent data) {
        int counterDefaultVal = 0;
        Bundle extradata = data.getExtras();
        int adultCount = extradata.getInt("AdultCounter", counterDefaultVal);
        int childCount = extradata.getInt("ChildCounter", counterDefaultVal);
        String ticketText = extradata.getString("TicketStr");
        BusBrand brand = (BusBrand)extradata.getSerializable("BusType");
        // Taken together, the branches set both counts to the values received; negative values
        // match none of them and leave the counts unchanged.
        if(adultCount > 0 && childCount > 0) {
            this.orderData.ticketCount.adultCount = adultCount;
            this.orderData.ticketCount.childCount = childCount;
        } else if(adultCount > 0 && childCount == 0) {
            this.orderData.ticketCount.adultCount = adultCount;
            this.orderData.ticketCount.childCount = 0;
        } else if(adultCount == 0 && childCount > 0) {
            this.orderData.ticketCount.childCount = childCount;
            this.orderData.ticketCount.adultCount = 0;
        } else if(adultCount == 0 && childCount == 0) {
            this.orderData.ticketCount.childCount = 0;
            this.orderData.ticketCount.adultCount = counterDefaultVal;
        }

        TextView nameView = this.getRowView(2).findViewById(R.id.middleTextView);
        nameView.setTextColor(Color.BLACK);
        nameView.setText(ticketText);
        // Example: 2 adults and 1 child give 3, written to kBusTotal or uBusTotal according to the
        // brand in the result. A total of 0 clears the total for this screen's busType and shows a
        // fixed prompt in gray.
        int totalTickets = adultCount + childCount;
        if(totalTickets > 0) {
            if(brand == BusBrand.BusTypeKingBus) {
                this.orderData.ticketCount.kBusTotal = totalTickets;
            } else {
                this.orderData.ticketCount.uBusTotal = totalTickets;
            }
        } else if(totalTickets == 0) {
            if(this.busType == BusBrand.BusTypeKingBus) {
                this.orderData.ticketCount.kBusTotal = 0;
            } else {
                this.orderData.ticketCount.uBusTotal = 0;
            }

            nameView.setText("請選擇票種張數");
            nameView.setTextColor(Color.GRAY);
        }

    }
}
