/*
 * Lists the booking records saved in the local OrderRecorder and lets the user cancel a ticket or
 * open a record's detail screen. onCreate runs initDatabase before initViews, because the list
 * setup reads from the database. A cancel request from the list adapter opens the cancel dialog.
 * On confirm, the record is turned into a BookingOrder and sent to CloudManager for KingBus or
 * TicketClient otherwise. Each manager's status callback then updates the progress dialog, shows
 * an error dialog, or removes the local record. The visible flag gates every dialog and
 * navigation.
 */
package com.jj.twbus.activity;

import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.jj.twbus.R;
import com.jj.twbus.view.CustomButtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ticket.booking.CloudManager;
import ticket.booking.BookingStatus;
import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;
import ticket.booking.TicketClient;

import app.ticket.RecordListAdapter;

import app.bus.ticket.BookingInfo;
import app.bus.ticket.BookingMapper;
import app.bus.ticket.OrderRecorder;

import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusType;

import app.fenrafen.ui.CancelTicketDialog;
import app.fenrafen.ui.ErrorDialog;

import ads.AdEventListener;
import ads.AdManager;

import callback.CancelTicketCallback;
import callback.CloudStatusCallback;

import prefs.AppPreferences;

@Deprecated
public class RecordViewActivity extends BaseActivity {
	/**
	 * Static, so all instances of this activity share it; it is created in initListView and
	 * refreshed by removeRecord and onActivityResult.
	 */
	private static RecordListAdapter recordAdapter;

	private ProgressDialog progressDialog;
	private OrderRecorder database;
	/**
	 * Rows from database.loadAll(); list taps index into it with pos - 1, so it must be reloaded
	 * together with the adapter's records.
	 */
	private List records;

	private TextView noTicketsText;
	private LayoutInflater inflater;
	private ListView listView;
	private View messageView;

	private TextView titleText;
	private CustomButtom leftButton;

	private TicketClient uBusManager;
	private CloudManager kingBusManager;

	/**
	 * Written by both manager callbacks from StatusMessage and read later by showProgressMessage's
	 * runnable.
	 */
	private String message;
	boolean visible = false;
	private String version;

	/**
	 * Banner setup uses the shared AdManager; setupListClick calls setAdListener again on every
	 * item tap with its own listener.
	 */
	private void initAds() {
		adManager = AdManager.getInstance(getApplicationContext());
		AdView adView = findViewById(R.id.recordBanner);
		adManager.setupBanner(adView);
		adManager.loadBanner();

		adManager.setAdListener(new AdEventListener() {

			@Override
			public void onAdLoaded() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("Banner from", "Record page");
			}

			@Override
			public void onAdClosed() {

			}

			@Override
			public void onAdOpened() {

			}

			@Override
			public void onAdFailed() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("From Mode", "Record Mode");
			}
		});
	}

	/**
	 * Must run before initViews, because initListView reads records through this database.
	 */
	private void initDatabase() {
		database = new OrderRecorder(getApplicationContext());

		records = new ArrayList<BookingInfo>();
		records = database.loadAll();
	}

	/**
	 * Shows the cancel dialog for the record's brand. On confirm it builds a BookingOrder with
	 * toTicketInfo and starts the brand's cancel request. The matching callback maps each status
	 * to one outcome: a progress update, removal of the local record, or an error dialog.
	 */
	private void showCancelTicketDialog(final BookingInfo info,
			final BusBrand busBrand) {
		cancelTicketDialog = new CancelTicketDialog();
		cancelTicketDialog = CancelTicketDialog.create(getApplicationContext(),
				busBrand);
		// The dialog is shown only while the activity is not finishing and is visible; the
		// callback below is still attached either way.
		if (!isFinishing() && visible)
			cancelTicketDialog.show(getSupportFragmentManager(), "CancelTktDialog");

		cancelTicketDialog.setCallback(new CancelTicketCallback() {

			@Override
			public void onCancelRequested(BookingInfo info, BusBrand busBrand) {
			}

			@Override
			public void onBookerInfoClick() {

			}

			@Override
			public void onConfirmed(final BookingOrder result) {
				final BookingOrder ticket = toTicketInfo(info, busBrand);

				// A confirmed KingBus record is never sent to the server; the error dialog is
				// shown with TicketNoneExist, and that dialog's callback then removes the local
				// record.
				if (busBrand == BusBrand.BusTypeKingBus) {
					if (cancelTicketDialog != null && cancelTicketDialog.isVisible()
							&& !isFinishing())
						cancelTicketDialog.dismiss();
					if (info.isConfirmed()) {
						if (progressDialog != null
								&& progressDialog.isShowing()
								&& !isFinishing())
							progressDialog.dismiss();

						showErrorDialog(
								BookingStatus.CloudManagerStatusTicketNoneExist,
								ticket, busBrand);

					} else {
						// The form data entered in the dialog is carried on the order sent to the
						// cancel flow.
						ticket.formData = result.formData;
						kingBusManager = CloudManager
								.getInstance(getApplicationContext());
						// Assigned before beginCancelFlow, so status updates raised by the flow
						// reach this callback.
						kingBusManager.listener = new ResultCallback() {
							@Override
							public void onResult(final BookingOrder result) {
								message = StatusMessage.getMessage(
										result.status,
										getApplicationContext());

								// Statuses not listed, e.g. any others the flow may report, fall
								// to default and change nothing on screen.
								switch (result.status) {
								case CloudManagerStatusSelectTicket:
								case CloudManagerStatusSendData:
								case CloudManagerStatusTicketCanceling:
									// In-progress steps only replace the progress text; the dialog
									// stays up until Done or an error status.
									showProgressMessage();
									break;
								case CloudManagerStatusDone:
									if (progressDialog != null
											&& progressDialog.isShowing()
											&& !isFinishing())
										progressDialog.dismiss();
									Toast.makeText(
											getApplicationContext(),
											getString(R.string.tktDeleteSuccess),
											Toast.LENGTH_LONG).show();
									// The record is looked up by the orderId of the order passed
									// back in the callback.
									removeRecord(result, busBrand);
									break;
								case CloudManagerStatusNetworkError:
								case CloudManagerStatusUnknownError:
								case CloudManagerStatusServerError:
								case CloudManagerStatusTicketNoneExist:
								case CloudManagerStatusOverTimeCanNotCancel:
									if (progressDialog != null
											&& progressDialog.isShowing()
											&& !isFinishing())
										progressDialog.dismiss();
									showErrorDialog(result.status, ticket,
											busBrand);
									break;
								default:
									break;
								}

							}

						};
						kingBusManager.beginCancelFlow(ticket);
						// The progress dialog starts with the loading text; later in-progress
						// statuses replace it through showProgressMessage.
						progressDialog.setMessage(getString(R.string.loading));
						if (!isFinishing() && visible)
							progressDialog.show();
					}

				} else {
					// Any brand other than KingBus takes this TicketClient path, and both form
					// data and photo from the dialog are copied onto the order.
					cancelTicketDialog.dismiss();
					uBusManager = TicketClient
							.getInstance(getApplicationContext());
					ticket.formData = result.formData;
					ticket.photo = result.photo;
					uBusManager.listener = new ResultCallback() {
						@Override
						public void onResult(final BookingOrder result) {
							message = StatusMessage.getMessage(result.status,
									getApplicationContext());

							switch (result.status) {
							case CloudManagerStatusSelectTicket:
							case CloudManagerStatusSendData:
							case CloudManagerStatusTicketCanceling:
								showProgressMessage();
								break;
							case CloudManagerStatusDone:
								if (progressDialog != null
										&& progressDialog.isShowing()
										&& !isFinishing())
									progressDialog.dismiss();
								Toast.makeText(getApplicationContext(),
										getString(R.string.tktDeleteSuccess),
										Toast.LENGTH_LONG).show();
								removeRecord(result, busBrand);
								break;
							case CloudManagerStatusNetworkError:
							case CloudManagerStatusUnknownError:
							case CloudManagerStatusServerError:
							case CloudManagerStatusTicketNoneExist:
							// Unlike the KingBus list, this one adds the response, session, data
							// and captcha errors; OverTimeCanNotCancel falls to default here.
							case CloudManagerStatusResponseFormateError:
							case CloudManagerStatusResponseCancelTktError:
							case CloudManagerStatusSessionExpiredError:
							case CloudManagerStatusDataError:
							case CloudManagerStatusCaptchaError:
								if (progressDialog != null
										&& progressDialog.isShowing()
										&& !isFinishing())
									progressDialog.dismiss();
								showErrorDialog(result.status, ticket, busBrand);
								break;
							default:
								break;
							}

						}
					};

					// Starts the TicketClient request with the built order; replies arrive through
					// the listener assigned above.
					uBusManager.submitSearchResult(ticket);
					progressDialog.setMessage(getString(R.string.loading));
					if (!isFinishing() && visible)
						progressDialog.show();
				}
			}

			@Override
			public void onRouteLocationClick() {

			}
		});
	}

	/**
	 * Request code 5 is the one used when opening TicketViewActivity from the list; result code 66
	 * from it causes the records to be reloaded into the adapter.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 66 && requestCode == 5) {
			records = database.loadAll();
			recordAdapter.setRecords(records);
			if (recordAdapter != null) {
				recordAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds an ErrorDialog for the status. For network, server and similar errors its callback
	 * only dismisses the dialog; for TicketNoneExist it also removes the local record. A brand
	 * matching neither case shows nothing.
	 */
	private void showErrorDialog(final BookingStatus status,
			final BookingOrder ticket, final BusBrand busBrand) {

		switch (busBrand) {
		case BusTypeKingBus:
			errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(),
					status);
			errorDialog.setCallback(new CloudStatusCallback() {

						@Override
						public void onStatus(BookingStatus result) {
							switch (result) {
							case CloudManagerStatusNetworkError:
							case CloudManagerStatusUnknownError:
							case CloudManagerStatusServerError:
							case CloudManagerStatusOverTimeCanNotCancel:
								if (errorDialog != null && errorDialog.isVisible()
										&& !isFinishing()) {
									errorDialog.dismiss();
								}
								break;
							// removeRecord here uses ticket.orderId, which toTicketInfo set from
							// the record's getOrderId().
							case CloudManagerStatusTicketNoneExist:
								if (errorDialog != null && errorDialog.isVisible()
										&& !isFinishing()) {
									errorDialog.dismiss();
								}
								removeRecord(ticket, busBrand);
								break;

							}

						}
					});
			// The callback is attached before showing, and showing is skipped when the activity is
			// finishing or not visible.
			if (!isFinishing() && visible)
				errorDialog.show(getFragmentManager(), "errorDialog");
			break;
		case BusTypeUBus:
			errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(),
					status);
			errorDialog.setCallback(new CloudStatusCallback() {
						@Override
						public void onStatus(BookingStatus result) {
							// Statuses outside these cases, such as ResponseFormateError, leave
							// the callback doing nothing.
							switch (result) {
							case CloudManagerStatusNetworkError:
							case CloudManagerStatusUnknownError:
							case CloudManagerStatusServerError:
							case CloudManagerStatusSessionExpiredError:
							case CloudManagerStatusCaptchaError:
								if (errorDialog != null && errorDialog.isVisible()
										&& !isFinishing()) {
									errorDialog.dismiss();
								}
								break;
							case CloudManagerStatusTicketNoneExist:
								if (errorDialog != null && errorDialog.isVisible()
										&& !isFinishing()) {
									errorDialog.dismiss();
								}
								removeRecord(ticket, busBrand);
								break;

							}

						}
					});
			if (!isFinishing() && visible)
				errorDialog.show(getFragmentManager(), "errorDialog");
			break;
		}

	}

	/**
	 * Relies on initViews having set inflater and messageView, and on initDatabase having created
	 * database.
	 */
	private void initListView() {
		listView = findViewById(R.id.recordListView);

		records = database.loadAll();
		noTicketsText = findViewById(R.id.recordNoTicketsTextView);
		noTicketsText.setVisibility(View.INVISIBLE);
		ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.white_header_view,
				listView, false);
		// The header is added before setAdapter, an order older ListView versions require; it
		// shifts every record to list position index + 1.
		listView.addHeaderView(headerView);
		recordAdapter = new RecordListAdapter(getApplicationContext(), records);

		listView.setAdapter(recordAdapter);

		// For an empty list the message view and the list are hidden and the no-tickets text is
		// shown instead.
		if (records.size() == 0) {
			messageView.setVisibility(View.INVISIBLE);
			listView.setVisibility(View.INVISIBLE);
			noTicketsText.setVisibility(View.VISIBLE);
		}

		setupListClick();

		// Only onCancelRequested is acted on; it routes the adapter's cancel button to
		// showCancelTicketDialog.
		recordAdapter.setListener(new CancelTicketCallback() {

			@Override
			public void onBookerInfoClick() {
			}

			@Override
			public void onCancelRequested(final BookingInfo bookingInfo,
					final BusBrand busBrand) {
				showCancelTicketDialog(bookingInfo, busBrand);
			}

			@Override
			public void onConfirmed(BookingOrder result) {
			}

			@Override
			public void onRouteLocationClick() {
			}
		});

	}

	/**
	 * The header sits at position 0, so the record index is pos - 1: tapping the first record
	 * gives pos 1 and records.get(0).
	 */
	private void setupListClick() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// position 0 is the list header
				if (pos > 0) {
					// The listener's onAdClosed opens the tapped record, so when an interstitial
					// is shown, navigation waits until it closes. raiseVolume pairs with the
					// lowerVolume call made before showInterstitial.
					adManager.setAdListener(new AdEventListener() {

						@Override
						public void onAdClosed() {

							raiseVolume();
							BookingOrder busInfo = BookingMapper.buildBusInfo((BookingInfo) records.get(pos - 1));
							BusBrand busBrand = busInfo.brand;

							Intent intent = new Intent(
									getApplicationContext(),
									TicketViewActivity.class);
							// The busType extra is KingBus for KingBus and UBus for every other
							// brand; isRecordMode is always true from this screen.
							if (busBrand == BusBrand.BusTypeKingBus) {
								intent.putExtra("busType",
										BusBrand.BusTypeKingBus);
							} else {
								intent.putExtra("busType", BusBrand.BusTypeUBus);
							}

							intent.putExtra("orderObject", busInfo);
							intent.putExtra("isRecordMode", true);
							startActivityForResult(intent, 5);
							overridePendingTransition(
									R.anim.horizon_slide_in_left,
									R.anim.horizon_slide_in_right);

						}

						@Override
						public void onAdOpened() {

						}

						@Override
						public void onAdLoaded() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("From Mode", "Record");
						}

						@Override
						public void onAdFailed() {
							Map<String, String> params = new HashMap<String, String>();
							params.put("From Mode", "Record Mode");
						}

					});

					// The counter defaults to 0 when unset; the interstitial path is taken only
					// when an ad is ready and the counter is exactly 1.
					int counter = AppPreferences.getPreferences(
							getApplicationContext()).getInt(
							"RECORD_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 0);
					if (adManager.isInterstitialReady() && counter == 1) {

						// When the interstitial path is chosen but the activity is not visible,
						// the tap does nothing.
						if (visible) {
							lowerVolume();
							adManager.showInterstitial(RecordViewActivity.this);
						}
					} else {
						// Without an interstitial, the detail screen opens directly, again only
						// while visible.
						if (visible) {
							BookingOrder busInfo = BookingMapper.buildBusInfo((BookingInfo) records.get(pos - 1));
							BusBrand busBrand = busInfo.brand;

							Intent intent = new Intent(
									getApplicationContext(),
									TicketViewActivity.class);
							if (busBrand == BusBrand.BusTypeKingBus) {
								intent.putExtra("busType",
										BusBrand.BusTypeKingBus);
							} else {
								intent.putExtra("busType", BusBrand.BusTypeUBus);
							}

							intent.putExtra("orderObject", busInfo);
							intent.putExtra("isRecordMode", true);
							startActivityForResult(intent, 5);
							overridePendingTransition(
									R.anim.horizon_slide_in_left,
									R.anim.horizon_slide_in_right);
						}

					}

				}

			}
		});
	}

	private void initMessageView() {
		messageView = findViewById(R.id.msgView);

	}

	/**
	 * The back button finishes with the same slide-out animation as the back key in onKeyDown; the
	 * right button is disabled.
	 */
	private void initNavi() {
		navigationView = findViewById(R.id.orderViewNavi);
		titleText = findViewById(R.id.naviTitleText);
		titleText.setText(R.string.recordTitle);

		leftButton = findViewById(R.id.naviLeftBtn);
		Bitmap leftImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.navi_back);
		leftButton.setImageBitmap(leftImage);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.horizon_slide_out_left,
						R.anim.horizon_slide_out_right);
			}
		});

		View rightButton = findViewById(R.id.naviRightBtn);
		rightButton.setEnabled(false);
	}

	/**
	 * Not cancelable, so the user cannot dismiss it mid-request; only the status handlers dismiss
	 * it.
	 */
	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
	}

	/**
	 * List setup needs inflater and messageView from the earlier steps. initAds comes last, but
	 * adManager is used only when a list item is tapped.
	 */
	private void initViews() {
		inflater = getLayoutInflater();

		initProgressDialog();
		initMessageView();
		initNavi();
		initListView();

		// set ad
		initAds();
	}

	/**
	 * Finds the local row id by orderId with the brand's lookup, then deletes the record's item
	 * rows before the record row. It then reloads records and pushes them to the adapter.
	 */
	private void removeRecord(BookingOrder result, BusBrand busBrand) {
		long id = 0;
		if (busBrand == BusBrand.BusTypeKingBus) {
			id = database.findKingBusRecordId(result.orderId);
		} else {
			id = database.findUBusRecordId(result.orderId);
		}
		database.deleteRecordItems(id);
		database.deleteRecord(id);
		records = database.loadAll();
		recordAdapter.setRecords(records);
		if (recordAdapter != null) {
			recordAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the order sent to the cancel flow. The order id comes from the record's UBus or
	 * KingBus order id.
	 */
	private BookingOrder toTicketInfo(BookingInfo bk,
			BusBrand busBrand) {
		BookingOrder ticket = new BookingOrder();
		ticket.details.userName = bk.getBookerName();
		ticket.details.userId = bk.getBookerId();

		ticket.details.userMobile = bk.getBookerMobile();
		ticket.details.ticketNumber = bk.getTicketNumber();

		ticket.details.returnDate = bk.getReturnDate();
		if (busBrand == BusBrand.BusTypeUBus) {
			ticket.departureDateText = bk.getDepartureDateText();
			// Seat numbers are parsed from seatNumbersOutbound. The seat count is the size of that
			// parsed list, e.g. three parsed seats give count 3.
			ticket.seatNumbersOutbound = bk.parseSeatNumbers(bk.getSeatNumbersOutbound());
			ticket.ticketCount.uBusTotal = bk.parseSeatNumbers(bk.getSeatNumbersOutbound())
					.size();
			ticket.orderId = bk.getUBusOrderId();
		} else {
			ticket.orderId = bk.getKingBusOrderId();
		}

		if (busBrand == BusBrand.BusTypeKingBus) {
			// busTypeName must be non-null for KingBus. Only the exact value "kBusThreeRow" gives
			// three-row; anything else gives four-row.
			ticket.busType = bk.getBusTypeName().equals("kBusThreeRow") ? BusType.kBusTypeThreeRow
					: BusType.kBusTypeFourRow;
		}

		ticket.totalFare = bk.getTotalFare();
		// This replaces the brand-specific orderId set above, so the returned order always carries
		// bk.getOrderId().
		ticket.orderId = bk.getOrderId();
		return ticket;
	}

	/**
	 * Layout first, because initViews looks up views in it, then database before views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_view);
		version = "2.5.9";
		initDatabase();
		initViews();
	}

	/**
	 * Returning true for back stops the default handling, so only the slide-out finish runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.horizon_slide_out_left,
					R.anim.horizon_slide_out_right);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * visible becomes true in onStart and onResume and false here and in onStop. Every dialog show
	 * and the ticket navigation check it, so nothing is shown between onPause and the next onResume.
	 */
	@Override
	protected void onPause() {
		visible = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
	}

	/**
	 * The runnable reads message when it runs, so if two statuses arrive before it runs, both show
	 * the later text.
	 */
	private void showProgressMessage() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setMessage(message);
			}
		});
	}

	@Override
	protected void onStart() {
		// Set before super.onStart, so shows are allowed from onStart onward.
		visible = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		visible = false;
		super.onStop();
	}
}
