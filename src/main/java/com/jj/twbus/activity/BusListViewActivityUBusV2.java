/*
 * Lists bus schedules for a booking order received through the launching intent, lets the user
 * pick one (or, for a round trip, a departure and a return), and hands the pick to a booking
 * client that reports progress through a ResultCallback. The client is CloudManager2 for
 * BusTypeKingBus and BookingManager for BusTypeUBus. Each request method installs its listener
 * before sending and shows a progress dialog. On a done status it opens the seat view activity or
 * an error dialog. The order, the snapshot of its form data in backupMap, and the isStarted and
 * isCancelled flags are shared between the click handlers, the client callbacks and the lifecycle
 * methods. initData has to run before initViews, since the view setup reads the order and the
 * round-trip flag it fills in.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jj.twbus.HomeActivity;
import com.jj.twbus.view.CustomButtom;

import java.util.HashMap;
import java.util.Map;

import ads.AdEventListener;
import ads.AdManager;
import app.ticket.BusListAdapter;
import app.ticket.TabPagerAdapter;
import ticket.booking.BookingManager;
import ticket.booking.CloudManager2;
import ticket.booking.BookingStatus;
import ticket.booking.ResultCallback;
import ticket.booking.StatusMessage;
import callback.CloudStatusCallback;
import callback.ItemClickHandler;
import message.MessageHelper;
import app.booking.model.BookingOrder;
import app.booking.model.BusBrand;
import app.booking.model.BusSchedule;
import prefs.AppPreferences;
import app.bus.ticket.BookingInfo;
import app.bus.ticket.OrderRecorder;
import app.fenrafen.ui.ErrorDialog;
import app.fenrafen.ui.RoundTripListFragment;
import app.util.DensityUtil;

public class BusListViewActivityUBusV2 extends BaseActivity {

	// Constants
	private String version;
    
    // Data
    private BusBrand busType;
    /**
     * Launching intent; initData reads the busType and orderObject extras from it.
     */
    private Intent intent;
    private BusListAdapter busListAdapter;
    /**
     * Round-trip adapters, one per tab, over order.departSchedules and order.returnSchedules. Item
     * clicks notify them so the selected row is redrawn.
     */
    private BusListAdapter goAdapter;
    private BusListAdapter returnAdapter;
    private RoundTripListFragment goFragment;
    private RoundTripListFragment returnFragment;
    
    /**
     * Holds several fields of the entered order. For object fields these are reference
     * assignments, so changes made through the order's lists also show here.
     */
    private BookingOrder orderBackup;
    private BookingOrder order;
    // Copy of the order's seat data taken on entry, restored when the user comes back or cancels
    private HashMap backupMap;
    /**
     * Set from the seat view's result. While true, the next one-way UBus pick first restores
     * order.formData from backupMap; a finished UBus request clears it again.
     */
    private boolean backToLastStep;
    /**
     * Forced to false for BusTypeUBus in initData, so only the KingBus path builds the two-tab
     * layout.
     */
    private boolean isRoundTrip;

    /**
     * KingBus booking client, set only for BusTypeKingBus; requestKFenraFen and the dialog's
     * cancel path use it.
     */
    private CloudManager2 kBusClient;
    private ViewPager viewPager;

    // UI
    private LayoutInflater inflater;
    private ListView busListView;
    private TextView naviTitleText;
    private CustomButtom naviRightButton;
    private CustomButtom naviLeftButton;
    private Toast toast;
    private View msgView;
    private TabLayout tabLayout;

    private OrderRecorder orderRecorder;
    private BookingInfo orderRecord;

    /**
     * UBus booking client, set only for BusTypeUBus; requestUFenraFen and the dialog's cancel path
     * use it.
     */
    private BookingManager uBusClient;

    boolean isOrderCompleted = false;
    /**
     * Set when the user cancels through the progress dialog, so a Done status that arrives
     * afterwards opens nothing. Reset each time a request shows the dialog.
     */
    boolean isCancelled = false;
    /**
     * True after a request shows the dialog. The first back press arms confirmCancelRunnable,
     * which clears it, and only once it is false does a back press cancel.
     */
    boolean isRequestCancellable = true;

    private ProgressDialog progressDialog;
    private Handler handler = new Handler();
	/**
	 * Latest status text from a client callback, read later by applyMessageToDialog on the UI
	 * thread.
	 */
	private String message;

    boolean isNavigating = false;
    /**
     * True from onStart or onResume until onPause or onStop; dialogs and navigation triggered by
     * callbacks happen only while it is true.
     */
    boolean isStarted = false;
    
    // After the first back press on the progress dialog, the next one cancels the request
    private final Runnable confirmCancelRunnable = new Runnable() {
        @Override
        public void run() {
        	isRequestCancellable = false;
        }
    };
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Result 45 with request 4 comes back from the seat view that requestUFenraFen opens. The
		// order's seat data is then rolled back to the snapshot taken on entry.
		if (data != null) {
			switch (resultCode) {
				case 45 :
					switch (requestCode) {
						case 4 :
							
							Bundle extras = data.getExtras();
							// A missing isBackToLastStep key reads as false.
							backToLastStep = extras.getBoolean("isBackToLastStep");
							// The snapshot is cloned so that later edits to order.formData leave
							// backupMap unchanged for the next rollback.
							order.formData = (HashMap) backupMap.clone();
							break;
					}
					break;

			}
		}
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	
		// Back leaves with result code 44 and isBackToOrderViewLastStep set, the same result the
		// left navigation button sends. All other keys get the default handling.
		switch(keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Intent returnIntent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("isBackToOrderViewLastStep", true);
				returnIntent.putExtras(bundle);
				setResult(44, returnIntent);
				finish();
			    overridePendingTransition(com.jj.twbus.R.anim.horizon_slide_out_left, com.jj.twbus.R.anim.horizon_slide_out_right);
		        
				return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(com.jj.twbus.R.layout.activity_buslist_view);

		version = "2.5.9";

		// initData must come first: setupNavBar and setupTabs branch on isRoundTrip and read the
		// order it loads.
		initData();
    	initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending confirmCancelRunnable so it does not run after the activity is gone.
        if(handler != null) {
        	handler.removeCallbacks(confirmCancelRunnable);	
        }
    }

    @Override
    protected void onPause() {
    	isStarted = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStarted = true;

        // Without an order, or once isOrderCompleted is set, the task is cleared and restarted at
        // HomeActivity. The toast reports a completed order only in the second case.
        if(order == null || isOrderCompleted) {
	    	Intent intent = new Intent();
	        intent.setClass(getApplicationContext(), HomeActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(intent);
	        overridePendingTransition(com.jj.twbus.R.anim.horizon_slide_out_left, com.jj.twbus.R.anim.horizon_slide_out_right);
	        
	        if(isOrderCompleted) {
				Toast.makeText(this, getString(com.jj.twbus.R.string.oneOrderCompleted), Toast.LENGTH_LONG).show();
	        }
	      }
    }

    @Override
    protected void onStart() {
    	isStarted = true;
        super.onStart();
    }

    @Override
    protected void onStop() {
    	isStarted = false;
        super.onStop();
    }

    private void initData() {
    	
		toast = new Toast(getApplicationContext());

        intent = getIntent();
    	// Both extras must be present: the switch below and the clone of order.formData
    	// dereference them, and switching on a null enum throws.
    	busType = (BusBrand)intent.getSerializableExtra("busType");
    	order = intent.getParcelableExtra("orderObject");
    	// This is a shallow clone: the map is new, but its values are shared with order.formData.
    	backupMap = (HashMap) order.formData.clone();

    	orderBackup = new BookingOrder();
    	orderBackup.departSchedules = order.departSchedules;
    	orderBackup.expirationTime = order.expirationTime;
    	orderBackup.status = order.status;
    	orderBackup.extraInfo = order.extraInfo;
    	orderBackup.scheduleNos = order.scheduleNos;
    	orderBackup.details = order.details;

    	isRoundTrip = order.isRoundTrip;
    	
    	switch (busType) {
			case BusTypeKingBus :
				kBusClient = CloudManager2.getInstance(getApplicationContext());

				Map eventParams =  new HashMap<>();
				eventParams.put("busListViewType", getString(com.jj.twbus.R.string.kBus));
			break;

			case BusTypeUBus :
				uBusClient = BookingManager.getInstance(getApplicationContext());
				// UBus is treated as one-way: both the order flag and the local copy are cleared,
				// so setupNavBar and setupTabs take the single-list path.
				order.isRoundTrip = false;
				isRoundTrip = false;

				eventParams =  new HashMap<>();
				eventParams.put("busListViewType", getString(com.jj.twbus.R.string.uBus));
			break;
		}

        backToLastStep = false;

        orderRecorder = new OrderRecorder(getApplicationContext());
        orderRecord = new BookingInfo();

		// Cycles the interstitial trigger counter between 0 and 1
		int interstitialTriggerCounter = AppPreferences.getPreferences(getApplicationContext()).getInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", 0);
		// For example, a stored 0 becomes 1 and a stored 1 becomes 0, so the value alternates on
		// each entry to this screen. A missing key counts as 0.
		if (interstitialTriggerCounter < 1) {
			interstitialTriggerCounter++;
		} else {
			interstitialTriggerCounter = 0;
		}
		// commit writes the preference synchronously and returns a success flag that is not used
		// here.
		AppPreferences.getPreferences(getApplicationContext()).edit().putInt("ORDER_VIEW_INTERSTITIAL_TRIGGER_COUNTER", interstitialTriggerCounter).commit();
    }
    
	private void initViews() {
		inflater = this.getLayoutInflater();

		// The progress dialog and message view are ready before any request can start, because
		// requests are only sent from the click handlers attached in these steps.
		setupNavBar();
        initMsgView();
        setupTabs();
        setupProgressDialog();
        initAds();
	}

	private void setupProgressDialog() {
		progressDialog = new ProgressDialog(this);

		progressDialog.setIndeterminate(false);
		progressDialog.setCanceledOnTouchOutside(false);
	    // Cancelable, but the key listener below returns true for every key, so back never
	    // dismisses the dialog by default. Cancelling goes through the two-step logic instead.
	    progressDialog.setCancelable(true);
	    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        @Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	                // First press while the toast field has no view: shows the cancel hint and,
	                // 200 ms later, clears isRequestCancellable. So a second press at least 200 ms
	                // later cancels, while a press inside that window only repeats the hint and
	                // posts the runnable again.
	                if(isRequestCancellable) {
		            	if (toast.getView() == null) {
		                	 Toast.makeText(getApplicationContext(), getString(com.jj.twbus.R.string.msgCancelRequest), Toast.LENGTH_SHORT).show();
		                     handler.postDelayed(confirmCancelRunnable, 200);
		             	}
	                } else {
	                	Toast.makeText(getApplicationContext(), getString(com.jj.twbus.R.string.msgCancelRequest), Toast.LENGTH_SHORT).cancel();

	                	// Marks the request cancelled so a late Done status is ignored, then stops
	                	// the brand's client.
	                	isCancelled = true;
	                	
	                	if (busType == BusBrand.BusTypeKingBus) {
	                		kBusClient.cancelPendingRequests();
	                	} else {
							uBusClient.cancelAll();
							// For UBus the form data becomes a fresh map filled from a clone of
							// the snapshot. This returns order.formData to its entry state, and
							// later edits do not reach backupMap.
							order.formData = new HashMap();
							HashMap backupMapClone = (HashMap) backupMap.clone();
							order.formData.putAll(backupMapClone);
	                	}
	                	progressDialog.dismiss();
	                }
	            }
	            return true;
	        }
	    });
	}

	private void setupNavBar() {

		// navigationView is inherited from BaseActivity. The right button starts disabled in every
		// case; only the round-trip path can enable it again, through refreshDoneButton.
		navigationView = findViewById(com.jj.twbus.R.id.orderViewNavi);
		findViewById(com.jj.twbus.R.id.naviRightBtn).setEnabled(false);

		naviTitleText = findViewById(com.jj.twbus.R.id.naviTitleText);
        naviTitleText.setText(com.jj.twbus.R.string.busListTitle);
        
        naviTitleText.setTextColor(Color.WHITE);

        naviLeftButton = findViewById(com.jj.twbus.R.id.naviLeftBtn);
        
        Bitmap btnBackground = BitmapFactory.decodeResource(getResources(), com.jj.twbus.R.drawable.navi_back);
        naviLeftButton.setImageBitmap(btnBackground);

        naviLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent returnIntent = new Intent();
    			Bundle bundle = new Bundle();
    			bundle.putBoolean("isBackToOrderViewLastStep", true);
    			returnIntent.putExtras(bundle);
    			setResult(44, returnIntent);
    			finish();
    		    overridePendingTransition(com.jj.twbus.R.anim.horizon_slide_out_left, com.jj.twbus.R.anim.horizon_slide_out_right);
            }
        });

        // Round trip only: the done button stays hidden and disabled until both a departure and a
        // return are chosen, and pressing it sends both choices through requestKFenraFen.
        if(isRoundTrip) {
	        naviRightButton = findViewById(com.jj.twbus.R.id.naviRightBtn);
	        
	        Bitmap naviRightButtonBackground = BitmapFactory.decodeResource(getResources(), com.jj.twbus.R.drawable.navi_done);
	        naviRightButton.setImageBitmap(naviRightButtonBackground);
	        naviRightButton.setVisibility(CustomButtom.INVISIBLE);
	        naviRightButton.setEnabled(false);
	
	        setupDoneClickListener();
        }

    }

    private void setupTabs() {
    	
        // Round trip: two tabs backed by a ViewPager, each with its own fragment and adapter, with
        // the first tab selected at start.
        if(isRoundTrip) {
			tabLayout = findViewById(com.jj.twbus.R.id.tabs);
			tabLayout.setTabMode(TabLayout.MODE_FIXED);
			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
			tabLayout.addTab(tabLayout.newTab().setText("去程"), true);
			tabLayout.addTab(tabLayout.newTab().setText("回程"), false);
			
			viewPager = findViewById(com.jj.twbus.R.id.pager);
			TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

			goFragment = new RoundTripListFragment();
	        goAdapter = new BusListAdapter(this, order.departSchedules, busType);
			goFragment.setData(goAdapter, busType);
	        goFragment.setItemClickHandler(new ItemClickHandler() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {
					// Position 0 is ignored and rows map to position - 1. For example, position 3
					// selects departSchedules.get(2) with listIndex "2".
					if(position > 0) {
						BusSchedule schedule;
						schedule = order.departSchedules.get(position - 1);
						// Integer.valueOf throws NumberFormatException if vacancy is null or
						// not numeric. A full bus is ignored silently here, unlike in the one-way
						// list.
						if(Integer.valueOf(schedule.vacancy) > 0 && position > 0) {
							schedule.listIndex = String.valueOf((position - 1));
							order.schedule = schedule;
							order.busType = schedule.busType;

							view.setSelected(true);
							goAdapter.notifyDataSetChanged();

							// This jumps to the return tab only while no return bus is chosen. It
							// needs order.returnSchedule to be non-null.
							if(order.returnSchedule.listIndex == null) {
								viewPager.setCurrentItem(1);
							}
						}
					}
					// Runs on every click, including the header row and full buses, but it can
					// only show the done button, never hide it.
					refreshDoneButton();
				}
			});
			adapter.addFragment(goFragment, "去程");

			returnFragment = new RoundTripListFragment();
	        returnAdapter = new BusListAdapter(this, order.returnSchedules, busType);
			returnFragment.setData(returnAdapter, busType);
	        returnFragment.setItemClickHandler(new ItemClickHandler() {
				@Override
				public void onItemClick(AdapterView parent, View view, int position, long id) {

					if(position > 0) {
						
						// Same header offset as the first tab: position 1 selects
						// order.returnSchedules.get(0).
						BusSchedule schedule = order.returnSchedules.get(position - 1);

						if(Integer.valueOf(schedule.vacancy) > 0 && position > 0) {
							schedule.listIndex = String.valueOf((position - 1));
							order.returnSchedule = schedule;
							// The return pick writes selectedBusType, while the departure pick
							// writes busType.
							order.selectedBusType = schedule.busType;
							view.setSelected(true);

							returnAdapter.notifyDataSetChanged();
						}
					}
					refreshDoneButton();
				}
			});
			adapter.addFragment(returnFragment, "回程");
			
			viewPager.setAdapter(adapter);
			// setupWithViewPager rebuilds the tabs from the adapter's page titles, replacing the
			// two tabs added above.
			tabLayout.setupWithViewPager(viewPager);
			setupPageListener();
        } else {
        	// One-way: the tab pager is hidden and the plain list is used.
        	findViewById(com.jj.twbus.R.id.buslist_tab_pager).setVisibility(View.GONE);
        	
        	setupBusList();
        }
        
	}

	private void setupDoneClickListener() {
        
        naviRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Sends both choices in one request. Only the KingBus client is used, because UBus
        		// never reaches the round-trip layout.
        		requestKFenraFen();
            }
        });
    }

	private void refreshDoneButton() {
		// Both picks must exist and carry a listIndex before the button appears; once shown, it is
		// never hidden again here.
		if(order.schedule.listIndex != null && order.returnSchedule.listIndex != null) {
			naviRightButton.setVisibility(CustomButtom.VISIBLE);
			naviRightButton.setEnabled(true);
		}
	}

	private void setupBusList() {

        busListView = findViewById(com.jj.twbus.R.id.buslistListView);
    	View listHeaderView;
    	// The header row takes list position 0, which is why the click handler subtracts one from
    	// every position.
    	switch (busType) {
			case BusTypeKingBus :
                listHeaderView = inflater.inflate(com.jj.twbus.R.layout.activity_buslist_kbus_header_view, busListView, false);
                busListView.addHeaderView(listHeaderView);
				break;
			case BusTypeUBus :
                listHeaderView = inflater.inflate(com.jj.twbus.R.layout.activity_buslist_ubus_header_view, busListView, false);
                busListView.addHeaderView(listHeaderView);
                
                TextView busListDateTextView = listHeaderView.findViewById(com.jj.twbus.R.id.uBuslistDateTextView);

                busListDateTextView.setText(getString(com.jj.twbus.R.string.busListDate) + "\uff1a" + order.tripInfo.dateText);

				break;
		}
    	
        busListAdapter = new BusListAdapter(this, order.departSchedules, busType);
        busListView.setAdapter(busListAdapter);
        
        setupListItemClickListener();
	}

	private void initMsgView() {
		msgView = this.findViewById(com.jj.twbus.R.id.msgView);
	}

	private void setupListItemClickListener() {

        busListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("rawtypes")
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                BusSchedule schedule = new BusSchedule();

                switch (busType) {
					case BusTypeKingBus :

						if(position > 0) {
							// For example, tapping position 1 selects departSchedules.get(0) and
							// stores listIndex "0".
							schedule = order.departSchedules.get(position - 1);
							if(Integer.valueOf(schedule.vacancy) > 0 && position > 0) {
								schedule.listIndex = String.valueOf((position - 1));
								order.schedule = schedule;
								order.busType = schedule.busType;
								
								requestKFenraFen();
							} else {
								// Full bus: a message is shown in msgView, with 36 dp converted to
								// pixels, and no request is sent.
								MessageHelper.showMessage(BusListViewActivityUBusV2.this, msgView, DensityUtil.dpToPx(BusListViewActivityUBusV2.this, 36f), getString(com.jj.twbus.R.string.busListNoSeats));
							}
						}
						break;
					case BusTypeUBus :

                        if(position > 0) {
							schedule = order.departSchedules.get(position - 1 );
                            if(Integer.valueOf(schedule.vacancy) > 0 && position > 0) {

								// After returning from the seat view, the form data is reset to
								// the entry snapshot before the new pick is sent.
								if(backToLastStep) {
									order.formData = (HashMap) backupMap.clone();
								}
                            	
                            	schedule.listIndex = String.valueOf((position - 1 ));
                            	order.schedule = schedule;
                                
                            	// Unlike the KingBus branch, order.busType is not updated here.
                            	requestUFenraFen();
                            } else {
								MessageHelper.showMessage(BusListViewActivityUBusV2.this, msgView, DensityUtil.dpToPx(BusListViewActivityUBusV2.this, 36f), getString(com.jj.twbus.R.string.busListNoSeats));
							}
                        }

						break;
					default:
						break;
				}

            }

        });

    }

	private void openKBusSeatViewActivity() {
		// Started without a request code, so the KingBus seat view never reaches the rollback in
		// onActivityResult. Only the UBus path uses request 4.
		Intent intent = new Intent(this.getApplicationContext(), BusSeatViewActivityUBusV2.class);
		intent.putExtra("orderObject", order);
		intent.putExtra("busType", BusBrand.BusTypeKingBus);
		startActivity(intent);
		overridePendingTransition(com.jj.twbus.R.anim.horizon_slide_in_left, com.jj.twbus.R.anim.horizon_slide_in_right);
	}

	private void initAds() {

		// adManager, adView and attachAdView come from BaseActivity. The banner view is attached
		// before the manager is given it and asked to load.
		adManager = AdManager.getInstance(getApplicationContext());

		adView = findViewById(com.jj.twbus.R.id.banner);

		attachAdView(BusListViewActivityUBusV2.this);
		adManager.setupBanner(adView);

		adManager = AdManager.getInstance(getApplicationContext());

		adManager.loadBanner();

		// All listener methods are empty, so ad events change nothing on this screen.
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
			}
		});
	}

	private void setupPageListener() {
		// Every callback is empty, so page changes trigger no extra work.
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

	private void requestKFenraFen() {
		// The listener is replaced before the request is sent, so statuses from this request
		// arrive here. Any listener set earlier on kBusClient is dropped.
		kBusClient.listener = new ResultCallback() {
			@Override
			public void onResult(BookingOrder ord) {
				message = StatusMessage.getMessage(ord.status, getApplicationContext());
				// Error statuses close the dialog and show the error; SelectBus and SendData only
				// update the dialog text.
				switch (ord.status) {
					case CloudManagerStatusUnknownError:
					case CloudManagerStatusServerError:
					case CloudManagerStatusNetworkError:
					case CloudManagerStatusRoundTripBusTypeMustSameError:
						if(progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
							progressDialog.dismiss();
						}
						showError(ord.status, busType);
						break;
					case CloudManagerStatusSelectBus:
					case CloudManagerStatusSendData:

						applyMessageToDialog();
						break;
					case CloudManagerStatusDone:
						if(progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
							progressDialog.dismiss();
						}

						// Navigation happens only while the activity is started and the user has
						// not cancelled.
						if(!isNavigating && isStarted && !isCancelled) {

							if(order.seatMap.seats != null && order.seatMap.availableSeats != null) {
								boolean isSuccess;

								// This reads the activity's order rather than the ord passed in. A
								// seat map counts as loaded when either list is non-empty: seats
								// of size 0 with availableSeats of size 3 passes, while two empty
								// lists fall back to the session-expired error. A round trip needs
								// both maps loaded.
								if(order.isRoundTrip) {
									isSuccess = (order.seatMap.seats.size() != 0 || order.seatMap.availableSeats.size() != 0) && (order.returnSeatMap.seats.size() != 0 || order.returnSeatMap.availableSeats.size() != 0);
								} else {
									isSuccess = order.seatMap.seats.size() != 0 || order.seatMap.availableSeats.size() != 0;
								}

								if(isSuccess) {
									openKBusSeatViewActivity();
								} else {
									showError(BookingStatus.CloudManagerStatusSessionExpiredError, busType);
								}
							} else {
								showError(BookingStatus.CloudManagerStatusSessionExpiredError, busType);
							}
						}
						break;
				}
			}
		};

		// The request goes out before the dialog is shown. If the activity is not started, the
		// request still runs, but the dialog is skipped and the two flags keep their old values.
		kBusClient.sendBusChoice(order, false);

		progressDialog.setMessage(getString(com.jj.twbus.R.string.loading));
		if(!isFinishing() && isStarted) {
			progressDialog.show();
			isCancelled = false;
			isRequestCancellable = true;
		}
	}


	private void requestUFenraFen() {
		uBusClient.listener = new ResultCallback() {
			@Override
			public void onResult(BookingOrder ord) {
				message = StatusMessage.getMessage(ord.status, getApplicationContext());
				switch (ord.status) {
					// Step statuses only update the dialog text, errors close it and show the
					// error, and Done opens the seat view.
					case CloudManagerStatusSelectTicket:
					case CloudManagerStatusSelectSeat:
					case CloudManagerStatusSelectBus:
					case CloudManagerStatusConfirmTicket:
					case CloudManagerStatusSendData:
						applyMessageToDialog();
						break;
					case CloudManagerStatusResponseFormateError:
					case CloudManagerStatusNetworkError:
					case CloudManagerStatusServerError:
					case CloudManagerStatusServerRequsetError:
					case CloudManagerStatusUnknownError:
					case CloudManagerStatusSessionExpiredError:
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						showError(ord.status, busType);
						break;
					case CloudManagerStatusDone:
						if(progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}

						// The request completed, so the next pick no longer restores the snapshot
						// first.
						backToLastStep = false;

						if(!isNavigating && isStarted && !isCancelled) {
							// Here the returned ord is checked and forwarded, and either list
							// being non-empty counts as a loaded seat map.
							if(ord.seatMap.seats.size() != 0 || ord.seatMap.availableSeats.size() != 0) {
								Intent goToSeatView = new Intent(getApplicationContext(), BusSeatViewActivityUBusV2.class);
								goToSeatView.putExtra("orderObject", ord);
								goToSeatView.putExtra("busType", BusBrand.BusTypeUBus);
								// Request code 4 routes the seat view's result code 45 back to
								// onActivityResult, which restores the form data.
								startActivityForResult(goToSeatView, 4);
							    overridePendingTransition(com.jj.twbus.R.anim.horizon_slide_in_left, com.jj.twbus.R.anim.horizon_slide_in_right);
							} else {
								showError(BookingStatus.CloudManagerStatusSessionExpiredError, busType);
							}
						}
						break;
				}

			}
		};
		uBusClient.selectBus(order);
		progressDialog.setMessage(getString(com.jj.twbus.R.string.loading));
		if(!isFinishing() && isStarted) {
			progressDialog.show();
			isCancelled = false;
			isRequestCancellable = true;
		}
	}

	private void applyMessageToDialog() {
		// The update runs on the UI thread whichever thread delivers the status. The runnable
		// reads the message field when it runs, so it shows the latest text written by then.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.setMessage(message);
			}
		});
	}

	/**
	 * Builds a brand-specific ErrorDialog whose callback decides what each reported status does.
	 * Transient errors only dismiss, while session expiry returns to OrderViewActivity. UBus also
	 * treats a server request error that way, and KingBus also dismisses on the round-trip
	 * bus-type error.
	 */
	private void showError(final BookingStatus status, final BusBrand busType) {

		switch (busType) {
			case BusTypeKingBus :
				errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
				errorDialog.setCallback(new CloudStatusCallback() {
					@Override
					public void onStatus(BookingStatus currentStatus) {
						switch (currentStatus) {
							case CloudManagerStatusUnknownError:
							case CloudManagerStatusServerError:
							case CloudManagerStatusNetworkError:
							case CloudManagerStatusRoundTripBusTypeMustSameError:
								if (errorDialog != null && errorDialog.isVisible()) {
									errorDialog.dismiss();
								}
								break;
							case CloudManagerStatusSessionExpiredError:
								Intent goToInputLandingActivity = new Intent();
								goToInputLandingActivity.putExtra("BusType", BusBrand.BusTypeKingBus);
								goToInputLandingActivity.setClass(BusListViewActivityUBusV2.this.getApplicationContext(), OrderViewActivity.class);
								// FLAG_ACTIVITY_CLEAR_TOP closes the screens above an existing
								// OrderViewActivity, this one included, when one is already in the
								// back stack.
								goToInputLandingActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								BusListViewActivityUBusV2.this.startActivity(goToInputLandingActivity);
								overridePendingTransition(com.jj.twbus.R.anim.horizon_slide_out_left, com.jj.twbus.R.anim.horizon_slide_out_right);
								break;
							default:
								break;
						}
					}
				});

				break;

			case BusTypeUBus :
				errorDialog = new ErrorDialog().createWithStatus(getApplicationContext(), status);
				errorDialog.setCallback(new CloudStatusCallback() {
					@Override
					public void onStatus(BookingStatus currentStatus) {
						switch (currentStatus) {
							case CloudManagerStatusUnknownError:
							case CloudManagerStatusServerError:
							case CloudManagerStatusNetworkError:
								if (errorDialog != null && errorDialog.isVisible()) {
									errorDialog.dismiss();
								}
								break;

							case CloudManagerStatusSessionExpiredError:
							case CloudManagerStatusServerRequsetError:
								Intent goToInputLandingActivity = new Intent();
								goToInputLandingActivity.putExtra("BusType", BusBrand.BusTypeUBus);
								goToInputLandingActivity.setClass(BusListViewActivityUBusV2.this.getApplicationContext(), OrderViewActivity.class);
								goToInputLandingActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								BusListViewActivityUBusV2.this.startActivity(goToInputLandingActivity);
								overridePendingTransition(com.jj.twbus.R.anim.horizon_slide_out_left, com.jj.twbus.R.anim.horizon_slide_out_right);
								break;
							default:
								break;
						}
					}
				});

				break;

			default:
				// Any other brand returns without building or showing a dialog.
				return;
		}

		// The dialog is built either way but shown only while started and not finishing, so a
		// callback arriving after onStop or during finish shows nothing.
		if(!isFinishing() && isStarted) {
			errorDialog.show(getFragmentManager(), "errorDialog");
		}
	}

}
