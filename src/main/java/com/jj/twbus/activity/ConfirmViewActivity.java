/*
 * Shows a bus booking for confirmation, submits it when the user taps OK, then records it and
 * moves to the ticket view. onCreate reads the carrier and the order from the intent before
 * building the views, because every setup step and click handler reads those two fields. The
 * carrier selects one of two booking services. Each service gets a ResultCallback that updates a
 * progress dialog, shows an ErrorDialog on failure, or on completion saves a BookingInfo through
 * OrderRecorder and may show an interstitial ad before opening TicketViewActivity. The resumed and
 * pendingFinish flags let callbacks that arrive while the screen is not in front hand navigation
 * over to onResume.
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
import ticket.booking.BookingController;
import ticket.booking.CloudManager2;
import ticket.booking.BookingStatus;
import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;
import callback.CloudStatusCallback;
import app.fenrafen.ui.ErrorDialog;
import message.MessageHelper;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusType;
import prefs.AppPreferences;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import app.util.DateTimeUtils;
import app.util.ListStringUtils;

/**
 * ConfirmActivity implements the functionality for user to confirm the select
 * seat and ends the ticket booking operation. This increase the confident of 
 * user perceived BY all selected seats.
 */
@Deprecated
public class ConfirmViewActivity extends BaseActivity {
	
	private Intent intent;
	
	// UBus
	private BookingController bookingController;
	
	// KBus
	private CloudManager2 cloudManager;
	
	// For Recording Mode
	private OrderRecorder orderRecorder;
	/**
	 * One BookingInfo is created in initFromIntent and refilled by fillOrderRecord on each
	 * completed booking, so saveRecord receives this same instance every time.
	 */
	private BookingInfo orderRecord;
	
	/**
	 * Comes from the "orderObject" extra. The views, the OK handler and the callbacks all read it,
	 * and the ticket view is given this field rather than the callback's result.
	 */
	private BookingOrder orderObject;
	
	// Ad
	private AdManager adController;
	private AdView bannerView;
	
	// View
	private LayoutInflater layoutInflater;
	private View confirmOkButton;
	private View confirmCancelButton;
	
	/**
	 * Host view passed to MessageHelper when the OK button finds no departure seats.
	 */
	private View msgView;
	
	private View returnTicketView;
	/**
	 * Created in setupProgressDialog and shown after a booking request starts. The callbacks
	 * dismiss it for done and error statuses, each time behind null, isShowing and isFinishing
	 * checks.
	 */
	private ProgressDialog progressDialog;
	
	// Message
	private String message;
	
	private String version;
	/**
	 * Read from the serializable "busType" extra in initFromIntent. It picks the booking service,
	 * the callback, the record fields and the labels. A switch on a null value throws
	 * NullPointerException, so the extra must be present.
	 */
	private BusBrand busType;
	
	/**
	 * Fetches the shared AdManager, then either hides the banner for a round-trip order or loads
	 * it into the banner view. A completed one-way booking later calls setAdListener again with a
	 * listener that opens the ticket view.
	 */
	private void setupBanner() {
		
		 // Initialize the Ad Manager
		adController = AdManager.getInstance(getApplicationContext());
		
		bannerView = findViewById(R.id.confirmBanner);
		
		// isRoundTrip is read from orderObject, so initFromIntent must have run before this
		// method.
		if (orderObject.isRoundTrip == true){
			
			bannerView.setVisibility(View.GONE);
			
		} else {
			
			adController.setupBanner(bannerView);
			adController.setAdListener(new AdEventListener() {

				@Override
				public void onAdLoaded() {

					
				}

				@Override
				public void onAdFailed() {

					Map<String, String> params = new HashMap<String, String>();
					params.put("Banner from", "Confirm page");
					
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
	
	/**
	 * Copies a booking result into the orderRecord field and returns that same object, not a new
	 * one. Fields set only in some branches keep values from an earlier fill. Return-trip details
	 * are filled only for KBus round trips, and busTypeName only for KBus, from the layout type.
	 * brandTag carries the carrier tag "UBus" or "KBus". orderId goes to uBusOrderId for UBus but
	 * to kingBusOrderId for KBus.
	 */
	private BookingInfo fillOrderRecord(BookingOrder orderObject) {
		
		// Personal
		orderRecord.setBookerName(orderObject.details.userName);
		// Personal fields come from orderObject.details with no null check, so a BookingOrder
		// without details throws NullPointerException here.
		orderRecord.setBookerId(orderObject.details.userId);
		
		// For UBus the confirm page shows ticketNumber in the mobile row; here it goes into its
		// own field.
		orderRecord.setTicketNumber(orderObject.details.ticketNumber);
		
		orderRecord.setBookerMobile(orderObject.details.userMobile);
		
		// Basic
		orderRecord.setStationName(orderObject.station);
		orderRecord.setDepartDate(orderObject.departDate);
		orderRecord.setDepartTime(orderObject.departTime);
		orderRecord.setExpirationDate(orderObject.expirationDate);
		orderRecord.setExpirationTime(orderObject.expirationTime);
		
		orderRecord.setDepartureDateText(orderObject.departureDateText);
		orderRecord.setOutboundRoute(orderObject.outboundRoute);
		orderRecord.setPaymentDeadline(orderObject.paymentDeadline);
		
		orderRecord.setPickupFlag(orderObject.pickupFlag);
		
		// Example: a KBus round trip copies the return date, route, time and text plus the joined
		// return seat lists. A UBus round trip still gets roundTrip "true" below but no return
		// fields.
		if (busType == BusBrand.BusTypeKingBus && orderObject.isRoundTrip == true) {
			
			orderRecord.setReturnDate(orderObject.returnDate);
			
			orderRecord.setReturnRoute(orderObject.returnRoute);
			
			orderRecord.setReturnTime(orderObject.returnTime);
			orderRecord.setReturnDateText(orderObject.returnDateText);
			
			// The raw ArrayList cast needs seatNumbersReturn to be an ArrayList at runtime; any
			// other List type throws ClassCastException.
			orderRecord.setSeatNumbersReturn(ListStringUtils.joinList((ArrayList) orderObject.seatNumbersReturn));
			
			orderRecord.setSeatTypesReturn(ListStringUtils.joinList((ArrayList) orderObject.seatTypesReturn));
			
		}
		
		if (orderObject.isRoundTrip == true) {
			
			// roundTrip is stored as the string "true" or "false", taken from isRoundTrip.
			orderRecord.setRoundTrip("true");
			
		} else {
			
			orderRecord.setRoundTrip("false");
			
		}
		
		if (busType == BusBrand.BusTypeKingBus) {
			
			// Any layout other than kBusTypeThreeRow, an unset one included, is recorded as
			// kBusFourRow.
			if (orderObject.busType == BusType.kBusTypeThreeRow) {
				
				orderRecord.setBusTypeName("kBusThreeRow");
				
			} else {
				
				orderRecord.setBusTypeName("kBusFourRow");
				
			}
		
		}
		
		// Trip
		orderRecord.setSeatTypesOutbound(ListStringUtils.joinList((ArrayList) orderObject.seatTypesOutbound));
		// Outbound seat types and numbers are joined from lists into single strings for storage
		// and are written for both carriers.
		orderRecord.setSeatNumbersOutbound(ListStringUtils.joinList((ArrayList) orderObject.seatNumbersOutbound));
		
		// Only UBus stores per-seat outbound prices. Every non-UBus brand falls into the else
		// branch and is tagged KBus.
		if (busType == BusBrand.BusTypeUBus) {
			
			orderRecord.setSeatPricesOutbound(ListStringUtils.joinList((ArrayList) orderObject.seatPricesOutbound));
			orderRecord.setUBusOrderId(orderObject.orderId);
			
			orderRecord.setBrandTag("UBus");
			
		} else {
			
			orderRecord.setKingBusOrderId(orderObject.orderId);
			
			orderRecord.setBrandTag("KBus");
			
		}
		
		orderRecord.setTotalFare(orderObject.totalFare);
		
		// The callbacks look up the saved record again using this same result.orderId.
		orderRecord.setOrderId(orderObject.orderId);
		
		return orderRecord;
		
	}
	
	/**
	 * Setup the Cancel button which immediately return to the Home Activity
	 */
	private void setupCancelButton() {
		
		confirmCancelButton = findViewById(R.id.confirmCancelButton);
		confirmCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// returnToHome clears the task, so Cancel throws away this screen together with
				// everything below it.
				returnToHome();
				
			} // onClick
			
		});
		
	}
	
	/**
	 * Setup the two Buttons: "Cancel" and "OK"
	 */
	private void setupButtons() {
		
		// Setup the OK Button
		setupOkButton();
		
		// Setup the Cancel Button
		setupCancelButton();
		
	}
	
	/**
	 * Reads the carrier and the order from the launching intent, gets the singleton service for
	 * that carrier, and creates the recorder and an empty record. Only the matching service field
	 * is set: cloudManager stays null for UBus and bookingController stays null for KBus, and the
	 * OK handler uses busType to choose the one that is set. initViews dereferences orderObject
	 * without a check, so the "orderObject" extra must be present.
	 */
	private void initFromIntent() {
		
		intent = getIntent();
		
		busType = (BusBrand) intent.getSerializableExtra("busType");
		orderObject = intent.getParcelableExtra("orderObject");
		
		Map<String, String> params = new HashMap<String, String>();
		
		switch (busType) {
		
			case BusTypeKingBus:
				cloudManager = CloudManager2.getInstance(getApplicationContext());
				
				params.put("confirmViewType", getString(R.string.kBus));

				break;
				
			case BusTypeUBus:
				bookingController = BookingController.getInstance(getApplicationContext());
				
				params.put("confirmViewType", getString(R.string.uBus));
				
				break;
				
			default:
				
				break;
				
		} // switch
		
		// Initialize the Order Recorder
		orderRecorder = new OrderRecorder(getApplicationContext());
		orderRecord = new BookingInfo();
		
	}

	/**
	 * Setup the message view
	 */
	private void setupMessageView() {
		
		msgView = findViewById(R.id.msgView);
		
	}
	
	/**
	 * Setup the "OK" Button
	 */
	private void setupOkButton() {
		
		// Setup the OK button
		confirmOkButton = findViewById(R.id.confirmOKButton);
		// The click handler checks the seats, assigns a result callback on the carrier's service,
		// starts the request and then shows the progress dialog. The callback is assigned before
		// the request starts, so the service has a listener from its first status on.
		confirmOkButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// An order with no departure seats never reaches a service and gets the
				// unknown-seat message instead. departSeats must not be null.
				if (orderObject.departSeats.size() > 0) {
					
					// Only BusTypeKingBus and BusTypeUBus submit anything; with any other brand
					// value the click does nothing.
					if (busType == BusBrand.BusTypeKingBus) {
						
						// KBus flow: each status either updates the progress text, ends in an
						// error dialog, or on Done saves the record and moves to the ticket view.
						cloudManager.listener = new ResultCallback() {

							@Override
							public void onResult(BookingOrder result) {
								
								// message is a shared field. postProgressMessage reads it later on
								// the UI thread, so the dialog shows whatever status text is
								// current when that Runnable runs.
								message = StatusMessage.getMessage(result.status, getApplicationContext()); // Cloud Callback
								
								switch (result.status) {
									
									// Each error case closes the progress dialog first, then calls
									// showBookingError, which builds a dialog for result.status.
									case CloudManagerStatusNetworkError: 
									case CloudManagerStatusUnknownError:
									case CloudManagerStatusTicketNoneExist:
										
										if (progressDialog != null) {

											if (progressDialog.isShowing()) {

												if (!isFinishing()) {
												
													progressDialog.dismiss();
													
												}
												
											}
											
										}
										
										showBookingError(result.status, busType);
										
										break;
										
									case CloudManagerStatusSeatSoldOut: // Seat Sold Out
										
										if (progressDialog != null) {
											
											if (progressDialog.isShowing()) {
												
												if (!isFinishing()) {
													
													progressDialog.dismiss();
													
												}
												
											}
											
										}
										
										showBookingError(result.status, busType);

										break;
										
									case CloudManagerStatusBase64Error:
										
										if (progressDialog != null) {
											
											if (progressDialog.isShowing()) {
												
												if (!isFinishing()) {
													
													progressDialog.dismiss();
													
												}
												
											}
											
										}
										
										showBookingError(result.status, busType);
										
										break;
										
									// Intermediate steps keep the dialog open and replace its text
									// with the status message.
									case CloudManagerStatusSelectSeat:
									case CloudManagerStatusSelectTicket:
									case CloudManagerStatusConfirmTicket:
										
										postProgressMessage();
										
										break;
										
									case CloudManagerStatusSeatSelecteIncomplete: // Select Seat Incompleted Error
										
										if (progressDialog != null) {
											
											if (progressDialog.isShowing()) {
												
												if (!isFinishing()) {
													
													progressDialog.dismiss();
													
												}
												
											}
											
										}
										
										showBookingError(result.status, busType);
										
										break;
										
									case CloudManagerStatusDone:
										
										if (progressDialog != null) {
											
											if (progressDialog.isShowing()) {
												
												if (!isFinishing()) {
													
													progressDialog.dismiss();
													
												}
												
											}
											
										}
										
										// fillOrderRecord receives result, not orderObject, so the
										// stored record holds the order the service returned.
										orderRecorder.saveRecord(fillOrderRecord(result));
										
										// KBus completion inserts a record, while the UBus path
										// calls update. The returned id goes to updateRecord.
										long recordId = orderRecorder.findKingBusRecordId(result.orderId);
										
										orderRecorder.updateRecord(recordId);
									
										AppPreferences.getPreferences(getApplicationContext()).getBoolean(
												"IS_TICKET_NOTIFICATION_ON", true);
										
										// Round-trip orders skip the interstitial.
										if (orderObject.isRoundTrip == true) {
										
											// While paused or stopped, no activity is started.
											// pendingFinish makes onResume send the user home with
											// a completion toast instead.
											if (resumed) {
										
												final Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);
												// NEW_TASK with CLEAR_TASK removes this confirm
												// screen from the back stack, so Back from the
												// ticket view cannot return here.
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
												intent.putExtra("orderObject", orderObject);
												intent.putExtra("busType", BusBrand.BusTypeKingBus);
												// The extras are orderObject (this activity's field,
												// not result), the KBus brand and isRecordMode
												// false.
												intent.putExtra("isRecordMode", false);
												
												startActivity(intent);
												overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
												
												Toast.makeText(getApplicationContext(), getString(R.string.msgBookingSuccess), Toast.LENGTH_LONG).show();
												
											} else {
												
												pendingFinish = true;
												
											}
											
										} else {
											
											// On this one-way path the ticket view opens from
											// onAdClosed, so this listener must be set before
											// showInterstitial runs below.
											adController.setAdListener(new AdEventListener() {

												@Override
												public void onAdLoaded() {
													
												}

												@Override
												public void onAdFailed() {
													
												}

												@Override
												public void onAdOpened() {
													
													Map<String, String> params = new HashMap<String, String>();
													params.put("From Mode", "Ticket Mode");
													
												}

												@Override
												public void onAdClosed() {
													
													final Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
													intent.putExtra("orderObject", orderObject);
													intent.putExtra("busType", BusBrand.BusTypeKingBus);
													intent.putExtra("isRecordMode", false);
													
													startActivity(intent);
													overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
													
													Toast.makeText(getApplicationContext(), getString(R.string.msgBookingSuccess), Toast.LENGTH_LONG).show();
													
												}
												
											});
											
											// Three outcomes: with no ad ready and the screen
											// resumed, go straight to the ticket view; with an ad
											// ready and resumed, show the interstitial; in either
											// case, if not resumed, only set pendingFinish.
											if (!adController.isInterstitialReady()) {
												
												if (resumed) {
													
													final Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
													intent.putExtra("orderObject", orderObject);
													intent.putExtra("busType", BusBrand.BusTypeKingBus);
													intent.putExtra("isRecordMode", false);
													
													startActivity(intent);
													overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
													
													Toast.makeText(getApplicationContext(), getString(R.string.msgBookingSuccess), Toast.LENGTH_LONG).show();
													
												} else {
													
													pendingFinish = true;
													
												}
												
											} else {
												
												if (resumed) {
													
													adController.showInterstitial(ConfirmViewActivity.this);
													
												} else {
													
													pendingFinish = true;
													
												}
												
											} // if
											
										} // if
										
										break;
										
									default:
										
										break;
										
								} // switch
								
							} // onResult
							
						}; // Callback
						
						// setMessage runs every time, but the dialog is shown only while resumed
						// and not finishing. If it stays hidden, the later dismiss calls skip it
						// because isShowing is false.
						cloudManager.selectSeat(orderObject, false);
						
						// Show the Progress Dialog
						progressDialog.setMessage(getString(R.string.loading));
						
						if (!isFinishing()) {
							
							if (resumed) {
								
								progressDialog.show(); // Show the Progress Dialog
								
							}
							
						}
						
					} else if (busType == BusBrand.BusTypeUBus) {
						
						// Checking the Ticket Selling Time before submitting ticket Booking
						
						// For simplicity to get the service departure time
						
						String ticketDateString = orderObject.formData.get("Choice_Date");
						// Both values come from the order's formData map. If either is missing,
						// the order is treated as an expired session before any request is sent.
						String serviceTimeString = orderObject.formData.get("SchTime_Show");
						
						// bookingError stays null only when the time check passes. Any non-null
						// value goes straight to showBookingError without contacting the service.
						BookingStatus bookingError = null;
						
						if (ticketDateString != null && serviceTimeString != null) {
							
							// Estimate for time difference
							long diffInMilliSecond = DateTimeUtils.parseDateTimeMillis(ticketDateString, serviceTimeString) -
												Calendar.getInstance().getTimeInMillis();
							
							// The difference is departure minus now, in milliseconds. Example:
							// departure 14:00 and now 13:30 gives 1,800,000, which is not above
							// 3,600,000, so the one-hour error is set. Now 12:30 gives 5,400,000
							// and passes. Exactly one hour fails because the comparison is strict,
							// and a departure already past gives a non-positive value and the same
							// error.
							if (diffInMilliSecond > 0) {
								
								if (diffInMilliSecond > 3600000l) { // 1 Hour's time difference
									
									// Pass
									
								} else {
									
									bookingError = BookingStatus.CloudManagerStatusBookInOneHourError;
									
								} // if
								
							} else {
								
								bookingError = BookingStatus.CloudManagerStatusBookInOneHourError;
								
							} // if
							
						} else {
							
							// Session expired error
							bookingError = BookingStatus.CloudManagerStatusSessionExpiredError;
							
						} // if
						
						if (bookingError == null) { // Check the booking error
							
							// UBus callback: unlike the KBus one, error statuses break out of the
							// switch to the shared showBookingError after it. Progress, Done and
							// unlisted statuses return early instead.
							bookingController.listener = new ResultCallback() {
								
								@Override
								public void onResult(BookingOrder result) {
									
									message = StatusMessage.getMessage(result.status, getApplicationContext()); // Cloud Callback
									
									switch (result.status) {
											
										case CloudManagerStatusSelectSeat:
										case CloudManagerStatusSelectTicket:
										case CloudManagerStatusConfirmTicket:
											
											postProgressMessage();
											
											return;
											
										case CloudManagerStatusDone:
											
											if (progressDialog != null) {
											
												if (progressDialog.isShowing()) {
											
													if (!isFinishing()) {
													
														progressDialog.dismiss();
													
													}
												
												}
											
											}
										
											orderRecorder.saveRecord(fillOrderRecord(result));
											
											// The UBus lookup uses findUBusRecordId with the same
											// result.orderId that was just saved.
											long recordId = orderRecorder.findUBusRecordId(result.orderId);
											
											orderRecorder.updateRecord(recordId);
											
											AppPreferences.getPreferences(getApplicationContext()).getBoolean(
													"IS_TICKET_NOTIFICATION_ON", true);
											
											// Must be set before showInterstitial so that closing the ad
											// opens the ticket view. This path shows the ad
											// without the round-trip check the KBus path has.
											adController.setAdListener(new AdEventListener() {
												
												@Override
												public void onAdOpened() {

													Map<String, String> params = new HashMap<String, String>();
													params.put("From Mode", "Ticket Mode");

												}

												@Override
												public void onAdLoaded() {

												}

												@Override
												public void onAdFailed() {
												
												}

												@Override
												public void onAdClosed() {

													final Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
													intent.putExtra("orderObject", orderObject);
													// Unlike the KBus path, no isRecordMode extra is
													// added here.
													intent.putExtra("busType", BusBrand.BusTypeUBus);
													
													startActivity(intent);
													overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
													
													Toast.makeText(getApplicationContext(), getString(R.string.msgBookingSuccess), Toast.LENGTH_LONG).show();
													
												}
												
											});
											
											// Same three outcomes as the KBus path: go straight to
											// the ticket view, show the interstitial, or set
											// pendingFinish when not resumed.
											if (!adController.isInterstitialReady()) {
												
												if (resumed) {
													
													final Intent intent = new Intent(getApplicationContext(), TicketViewActivity.class);
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
													intent.putExtra("orderObject", orderObject);
													intent.putExtra("busType", BusBrand.BusTypeUBus);
													
													startActivity(intent);
													overridePendingTransition(R.anim.horizon_slide_in_left, R.anim.horizon_slide_in_right);
													
													Toast.makeText(getApplicationContext(), getString(R.string.msgBookingSuccess), Toast.LENGTH_LONG).show();
													
												} else {
													
													pendingFinish = true;
													
												} // If
												
											} else {
												
												if (resumed) {
													
													adController.showInterstitial(ConfirmViewActivity.this);
													
												} else {
													
													pendingFinish = true;
													
												} // If
												
											} // If
											
											return;
											
										case CloudManagerStatusNetworkError: 
										case CloudManagerStatusUnknownError:
											
											if (progressDialog != null) {
												
												if (progressDialog.isShowing()) {
													
													if (!isFinishing()) {
														
														progressDialog.dismiss();
														
													}
													
												}
												
											}
											
											break;
											
										// After the dialog appears, its callback sends a
										// session-expired user back to OrderViewActivity.
										case CloudManagerStatusSessionExpiredError:
											
											if (progressDialog != null) {
												
												if (progressDialog.isShowing()) {
													
													if (!isFinishing()) {
														
														progressDialog.dismiss();
														
													}
													
												}
												
											}
											
											break;
											
										case CloudManagerStatusServerError:
										case CloudManagerStatusServerRequsetError:
											
											if (progressDialog != null) {
												
												if (progressDialog.isShowing()) {
													
													if (!isFinishing()) {
														
														progressDialog.dismiss();
														
													}
													
												}
												
											}
											
											break;
											
										// A data error is rewritten to SeatSoldOut before
										// showBookingError, so the user sees the sold-out dialog
										// and this result object now carries the new status.
										case CloudManagerStatusDataError:
											
											result.status = BookingStatus.CloudManagerStatusSeatSoldOut;
											
											if (progressDialog != null) {
												
												if (progressDialog.isShowing()) {
													
													if (!isFinishing()) {
														
														progressDialog.dismiss();
														
													}
													
												}
												
											}
											
											break;
											
										// Statuses not listed return without closing the progress
										// dialog or showing an error.
										default:
											
											return;
									
									} // switch
									
									// Reached only from the break cases above, with result.status
									// possibly rewritten by the data-error case.
									showBookingError(result.status, busType);
									
								}
								
							}; // Callback
							
							// The UBus request goes through requestConfirm; the progress dialog is
							// then handled exactly as on the KBus path.
							bookingController.requestConfirm(orderObject);
							
							// Show the Progress Dialog
							progressDialog.setMessage(getString(R.string.loading));
							
							if (!isFinishing()) {
							
								if (resumed) {
									
									progressDialog.show(); // Show the Progress Dialog
									
								}
								
							}
							
						} else { // Booking time check failed
							
							// A failed time check shows its dialog directly; the progress dialog
							// was never shown on this path.
							showBookingError(bookingError, busType);
							
						}
						
					} // if
					
				} else {
					
					// Show error message
					MessageHelper.showMessage(ConfirmViewActivity.this,
							msgView,
							192,
							getString(R.string.busSeatUnKnownError));
					
				} // if

			} // onClick
			
		});
		
	}
	
	/**
	 * Returns to the home page
	 */
	private void returnToHome() {
		
		// NEW_TASK plus CLEAR_TASK starts HomeActivity as the root of a fresh task, finishing this
		// activity along with the rest of the old task. Both Back and Cancel use this.
		final Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		startActivity(intent);
		overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
		
	}
	
	/**
	 * Shows the error dialog for the given booking status
	 */
	private void showBookingError(BookingStatus status, BusBrand busType) {
		
		// Builds an ErrorDialog for the status with a callback specific to the carrier, then shows
		// it through the fragment manager only while resumed and not finishing. Any other brand
		// returns without creating a dialog.
		switch (busType) {
		
			case BusTypeKingBus:
				
				// The dialog is kept in errorDialog so that its own callback can dismiss it.
				errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
				errorDialog.setCallback(new CloudStatusCallback() {
					
					@Override
					public void onStatus(BookingStatus dialogStatus) {
						
						// For KBus, each listed error status only dismisses the dialog, leaving
						// the user on the confirm page to try again or cancel.
						switch (dialogStatus) {
						
							case CloudManagerStatusNetworkError:
							case CloudManagerStatusUnknownError:
							case CloudManagerStatusSeatSoldOut:
							case CloudManagerStatusSeatSelecteIncomplete:
							case CloudManagerStatusBase64Error:
							case CloudManagerStatusServerError:
								
								// The visibility and isFinishing checks skip dismissing a dialog
								// that is already gone or whose activity is closing.
								if (errorDialog != null && errorDialog.isVisible() && !isFinishing()) {
									
									errorDialog.dismiss();
									
								}
								
								break;
								
							default:
								
								break;
								
						} // switch
						
					}
					
				});
				
				// When not resumed, the dialog is created but not shown, and no pending flag is
				// set, so this error is not shown later.
				if (isFinishing() || !resumed) {
					
					return;
					
				}
				
				break;
				
			case BusTypeUBus:
				
				errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
				errorDialog.setCallback(new CloudStatusCallback() {
					
					@Override
					public void onStatus(BookingStatus dialogStatus) {
						
						switch (dialogStatus) {
						
							case CloudManagerStatusNetworkError:
							case CloudManagerStatusUnknownError:
							case CloudManagerStatusSeatSoldOut:
							case CloudManagerStatusServerError:
							case CloudManagerStatusBookInOneHourError:
								
								if (errorDialog != null && errorDialog.isVisible() && !isFinishing()) {
									
									errorDialog.dismiss();
									
								}
								
								break;
								
							// Session expiry and request errors go back to OrderViewActivity with
							// CLEAR_TOP, which finishes the activities above an existing instance
							// of it in the task. The brand is passed under the key "BusType".
							case CloudManagerStatusSessionExpiredError:
							case CloudManagerStatusServerRequsetError:
								
								// Go back to the order page
								final Intent intent = new Intent();
								intent.putExtra("BusType", BusBrand.BusTypeUBus);
								intent.setClass(getApplicationContext(), OrderViewActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								
								startActivity(intent);
								overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
								
								break;
								
							default:
								
								break;
								
						} // switch
						
					}
					
				});
				
				if (isFinishing() || !resumed) {
					
					return;
					
				}
				
				break;
				
			default:
				
				return;
				
		} // switch
		
		// Reached only by the two carrier cases, and only while resumed and not finishing.
		errorDialog.show(getFragmentManager(), "errorDialog");
		
	}
	
	/**
	 * Setups the Progress Dialog
	 */
	private void setupProgressDialog() {
		
		// Back presses and outside touches cannot cancel it, so the user waits until a callback
		// dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		
	}
	
	/**
	 * Setup the return view. For go/return ticket layout
	 */
	private void setupReturnTicketView() {
	
		// Set-up ride info
		returnTicketView = findViewById(R.id.confirmReturnTktView);
		// The return leg uses its own sub-layout, so the same view ids are looked up inside
		// returnTicketView rather than on the activity.
		returnTicketView.setVisibility(View.VISIBLE);
		
		TextView busTypeView = returnTicketView.findViewById(R.id.confirmBusTypeText);
		TextView fromToView = returnTicketView.findViewById(R.id.confirmFromToText);
		TextView ridingTimeView = returnTicketView.findViewById(R.id.confirmRidingTimeText);
		TextView seatNoView = returnTicketView.findViewById(R.id.confirmSeatNoText);
		TextView tktTypeView = returnTicketView.findViewById(R.id.confirmTktTypeText);
		TextView amountView = returnTicketView.findViewById(R.id.confirmAmountText);
		TextView roundTripTitle = returnTicketView.findViewById(R.id.confirmRoundTripTitle);
		
		// Round trip title
		roundTripTitle.setVisibility(View.VISIBLE);
		// Literal title for the return leg; setupGoTicketView sets the matching outbound title on
		// round trips.
		roundTripTitle.setText("回程");
		
		String fromTo = "";
		String ridingTime = "";
		String seatNo = "";
		String tktType = "";
		String amount = "";
		
		// Only KBus fills the route and time. For other carriers the return leg shows empty route
		// and time text, while seats, ticket types and count are still filled.
		if (busType == BusBrand.BusTypeKingBus) {
			
			busTypeView.setText(R.string.KingBus);
			
			// toStation and fromStation are swapped compared with the outbound leg because the
			// return runs the other way.
			fromTo = orderObject.kRoute.toStation + "   ->   " + orderObject.kRoute.fromStation;
			ridingTime = orderObject.returnSchedule.date + "  " + orderObject.returnSchedule.time;
			
		} // if
		
		// Seat No
		for (int k = 0; k < orderObject.returnSeatsSelected.size(); k++) {
			
			// Example: seats [12, 13] give "12  13  ", with two spaces after each seat including
			// the last. An empty list leaves the text blank.
			seatNo = seatNo + orderObject.returnSeatsSelected.get(k) + "  ";
			
		} // for
		
		int adult = orderObject.ticketCount.adultCount;
		int child = orderObject.ticketCount.childCount;
		
		String childString = getString(R.string.ticketChild);
		String adultString = getString(R.string.ticketAdult);
		
		// Example: adult 2 and child 1 gives the adult label "*2", three spaces, then the child
		// label "*1", using localized labels. With both counts zero the text stays empty.
		if (adult == 0 && child > 0) {
			
			tktType = childString + "*" + String.valueOf(child);
			
		} else if (adult > 0 && child == 0) {
			
			tktType = adultString + "*" + String.valueOf(adult);
			
		} else if (adult > 0 && child > 0) {
			
			tktType = adultString + "*" + String.valueOf(adult) + "   " + childString + "*" + String.valueOf(child);
			
		}
		
		// amount is the number of return seats, not a price.
		amount = String.valueOf(orderObject.returnSeatsSelected.size());
		

		// Shown up
		fromToView.setText(fromTo);
		ridingTimeView.setText(ridingTime);
		seatNoView.setText(seatNo);
		tktTypeView.setText(tktType);
		amountView.setText(amount);
		
	}
	
	/**
	 * Setup the Go Ticket view using information from the orderObject
	 */
	private void setupGoTicketView() {
		
		// Set-up ride info
		TextView busTypeView = findViewById(R.id.confirmBusTypeText);
		TextView fromToView = findViewById(R.id.confirmFromToText);
		TextView ridingTimeView = findViewById(R.id.confirmRidingTimeText);
		TextView seatNoView = findViewById(R.id.confirmSeatNoText);
		TextView tktTypeView = findViewById(R.id.confirmTktTypeText);
		TextView amountView = findViewById(R.id.confirmAmountText);
		TextView roundTripTitle = findViewById(R.id.confirmRoundTripTitle);
		
		String fromTo = "";
		String ridingTime = "";
		String seatNo = "";
		String tktType = "";
		String amount = "";
		
		if (busType == BusBrand.BusTypeKingBus) {
			
			busTypeView.setText(R.string.KingBus);
			
			// Uses kRoute and schedule, which must be set for a KBus order.
			fromTo = orderObject.kRoute.fromStation + "   ->   " + orderObject.kRoute.toStation;
			ridingTime = orderObject.schedule.date + "  " + orderObject.schedule.time;
			
			// The outbound title is shown only for a KBus round trip; a one-way order leaves it as
			// laid out.
			if (orderObject.isRoundTrip == true) {
				
				roundTripTitle.setVisibility(View.VISIBLE);
				roundTripTitle.setText("去程");
				
			}
			
		} else { // BusTypeUBus
			
			// The else branch covers every non-KBus brand, so uRoute and tripInfo must be set.
			busTypeView.setText(R.string.UBus);
			
			fromTo = orderObject.uRoute.ridingStation + "   ->   " + orderObject.uRoute.dismountStation;
			// The UBus date comes from tripInfo.dateText, while the time still comes from
			// schedule.
			ridingTime = orderObject.tripInfo.dateText + "  " + orderObject.schedule.time;
			
		} // if
		
		// Seat No
		for (int k = 0; k < orderObject.departSeats.size(); k++) {
			
			// Same seat-text format as the return leg, built from departSeats.
			seatNo = seatNo + orderObject.departSeats.get(k) + "  ";
			
		} // for
		
		int adult = orderObject.ticketCount.adultCount;
		int child = orderObject.ticketCount.childCount;
		
		String childString = getString(R.string.ticketChild);
		String adultString = getString(R.string.ticketAdult);
		
		if (adult == 0 && child > 0) {
			
			tktType = childString + "*" + String.valueOf(child);
			
		} else if (adult > 0 && child == 0) {
			
			tktType = adultString + "*" + String.valueOf(adult);
			
		} else if (adult > 0 && child > 0) {
			
			tktType = adultString + "*" + String.valueOf(adult) + "   " + childString + "*" + String.valueOf(child);
			
		}
		
		// The seat count of the outbound leg, not a fare.
		amount = String.valueOf(orderObject.departSeats.size());
		

		// Shown up
		fromToView.setText(fromTo);
		ridingTimeView.setText(ridingTime);
		seatNoView.setText(seatNo);
		tktTypeView.setText(tktType);
		amountView.setText(amount);
		
	}
	
	/**
	 * Setup the User information
	 */
	private void setupUserInfo() {
		
		// Set-up user info
		TextView userIDView = findViewById(R.id.confirmUserIDText);
		userIDView.setText(orderObject.details.userId); // User ID retrieved from the "orderObject"
		
		// The second row's title and value depend on the carrier: KBus shows the mobile number,
		// and any other brand shows the ticket number under the booker-ticket label followed by a
		// colon.
		if (busType == BusBrand.BusTypeKingBus) {
			
			TextView userMobileTitleView = findViewById(R.id.confirmUserMobileTitle);
			userMobileTitleView.setText(getString(R.string.userViewMobile));
			
			TextView userMobileView = findViewById(R.id.confirmUserMobileText);
			userMobileView.setText(orderObject.details.userMobile);
			
		} else { // UBus
			
			TextView userMobileTitleView = findViewById(R.id.confirmUserMobileTitle);
			userMobileTitleView.setText(getString(R.string.bookerGetTktNo) + ":");
			
			TextView userMobileView = findViewById(R.id.confirmUserMobileText);
			userMobileView.setText(orderObject.details.ticketNumber); // The ticket number not phone number, but use the same symbol
			
		}
		
	}
	
	/**
	 * Initialization
	 */
	private void initViews() {
		
		// setupProgressDialog must run before setupButtons, because the OK handler calls
		// progressDialog.setMessage right after it starts a request.
		layoutInflater = getLayoutInflater();
		
		// Message view
		setupMessageView();
		
		// Dialog
		setupProgressDialog();
		
		// User information view
		setupUserInfo();
		
		// Going ticket view
		setupGoTicketView();
		
		// Round trip
		if (orderObject.isRoundTrip == true) {
			
			// Return ticket view
			setupReturnTicketView();
			
		} // if
		
		// Setup Buttons
		setupButtons();
		
		// The banner exists only for one-way orders; both booking paths use adController.
		adController = AdManager.getInstance(getApplicationContext());
		// The booking callbacks can reach adController even when this branch is skipped, which is
		// why it is fetched just above.
		if (orderObject.isRoundTrip == false) {
			
			setupBanner(); // Setup Banner if this is not round-trip
			
		} // if
		
	}
	
	/**
	 * Updates the progress dialog message on the UI thread
	 */
	private void postProgressMessage() {
		
		// Callbacks may arrive off the UI thread, so the dialog text is set through runOnUiThread.
		// The message field is read when the Runnable runs, not when it is posted.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				progressDialog.setMessage(message);
				
			}
			
		});
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm);
		
		// Init the version
		version = "2.5.9";
		
		// initFromIntent must come before initViews, which reads busType and orderObject
		// throughout.
		initFromIntent();
		
		initViews();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {
		
			// Back is consumed and handled like Cancel, clearing the task instead of just closing
			// this activity.
			case KeyEvent.KEYCODE_BACK:
			
				returnToHome();
			
				return true;
				
			default:
				
				return super.onKeyDown(keyCode, event);
				
		} // switch
		
	}

	@Override
	protected void onPause() {

		// Cleared before super.onPause, so a callback arriving from here on sets pendingFinish
		// instead of navigating.
		resumed = false;
		
		super.onPause();
		
	}

	/**
	 * Set in onStart and onResume and cleared in onPause and onStop. Booking callbacks check it
	 * before starting activities, showing the ad or showing dialogs. When it is false they set
	 * pendingFinish instead.
	 */
	boolean resumed = false;
	/**
	 * Set by a completed booking that could not navigate because the activity was not resumed;
	 * onResume acts on it.
	 */
	boolean pendingFinish = false;
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		resumed = true;
		
		if (orderObject == null || pendingFinish == true) { // Return to home when there is no order or a booking finished in background
			
			final Intent intent = new Intent();
	    	intent.setClass(getApplicationContext(), HomeActivity.class);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    	
	    	startActivity(intent);
	    	overridePendingTransition(R.anim.horizon_slide_out_left, R.anim.horizon_slide_out_right);
	    	
	    	// The toast appears only in the deferred-booking case; a null order goes home without
	    	// it.
	    	if (pendingFinish == true) {
	    		
	    		Toast.makeText(this, getString(R.string.oneOrderCompleted), Toast.LENGTH_LONG).show();
	    		
	    	}
			
		} // if
		
	}

	@Override
	protected void onStart() {
		
		// Set before super.onStart, and onResume sets it again, so the flag reads true from start
		// until pause.
		resumed = true;
		
		super.onStart();
		
	}

	@Override
	protected void onStop() {
		
		// Keeps the flag false while stopped, even when onStart set it without a following
		// onResume.
		resumed = false;
		
		super.onStop();
		
	}

}
