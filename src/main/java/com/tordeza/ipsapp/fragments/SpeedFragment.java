/*
 * Drives a dashboard screen for a Bluetooth LE wheel. It shows speed, power, battery, trip and
 * total distance, run mode and light mode, and sends control bytes from its buttons. On resume,
 * while it is the fragment found in the container, it registers Delegate with BLEService, reads
 * each characteristic once and starts monitoring. Monitoring means notifications for speed and
 * power plus a timer that polls distance, battery, total mileage and status every 3 seconds.
 * Delegate matches each update by UUID and posts the view change to handler. Monitoring state is
 * static, so one timer is shared across instances; settings, pause and disconnect stop it.
 */
package com.tordeza.ipsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tordeza.ipsapp.R;
import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.tordeza.ipsapp.utils.Constants;
import com.tordeza.ipsapp.utils.GattAttributes;
import com.tordeza.ipsapp.utils.Utils;
import com.tordeza.ipsapp.view.BattaryBar;
import com.tordeza.ipsapp.view.ImageButton;
import com.tordeza.ipsapp.view.PowerBar;
import com.tordeza.ipsapp.view.SpeedPanel;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SpeedFragment extends Fragment{
	
	/**
	 * Shared by startMonitor and stopMonitor. A cancelled Timer cannot be scheduled again, so
	 * startMonitor builds a new Timer and task on every start.
	 */
	private static Timer mTimer;
	private static TimerTask mTimerTask;
	/**
	 * True while the beep button is held down; the polling task skips all four reads while it is
	 * set.
	 */
	static boolean mFlag = false;
	/**
	 * Guards both startMonitor and stopMonitor so repeated calls neither add a second timer nor
	 * cancel twice; set only after the timer is scheduled.
	 */
	private static boolean mMonitor = false;
	/**
	 * Kept so WSAsyncTask can read the web service strings from its background thread.
	 */
	Activity mContext;
	SpeedPanel mSpeed;
	BattaryBar mBattary;
	PowerBar mPower;
	TextView mDistance, mTotalMileage, mRunModeText;
	TextView mPowerText, mBattaryText;
	View mRootView;
	ViewGroup mContainer;
	AlertDialog alert, mAlertDialog;
	/**
	 * Last status byte read. Starts at 0, which means no message.
	 */
	byte mStatus = 0;
	ProgressDialog mProgressDialog;
	
	
	/**
	 * Returns a fresh instance and ignores the receiver's state, so any instance can serve as a
	 * factory.
	 */
	public SpeedFragment create()
	{
		return new SpeedFragment();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext = getActivity();
		getActivity().getActionBar().hide();
		View rootView = inflater.inflate(R.layout.fragment_speed, container, false);
		mRootView = rootView;
		mContainer = container;
		
		View parent = rootView.findViewById(R.id.parent);
		// An empty listener still makes the root clickable, so touches on it are consumed here
		// rather than passing to views behind it in the same container.
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		
		mSpeed = (SpeedPanel) rootView.findViewById(R.id.spPanel);
		mSpeed.setFont(Typeface.createFromAsset(getActivity().getAssets(),"fonts/helvetica_neue.ttf"));		
		mPower = (PowerBar) rootView.findViewById(R.id.pgrPower);
		mPowerText = (TextView) rootView.findViewById(R.id.txtPower);
		mBattary = (BattaryBar) rootView.findViewById(R.id.pgrBattary);
		mBattaryText = (TextView) rootView.findViewById(R.id.txtBattary);
		mDistance = (TextView) rootView.findViewById(R.id.txtCurrentMileage);
		mTotalMileage = (TextView) rootView.findViewById(R.id.txtTotalMileage);
		mRunModeText = (TextView) rootView.findViewById(R.id.txtRunMode);
		
		ImageButton beepButton = (ImageButton) rootView.findViewById(R.id.btnBeep);
		beepButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Pressing writes 0x03 through the immediate variant and raises mFlag;
						// release or cancel writes 0x02 through the normal variant and lowers it.
						// This keeps the timer's reads out of the way while the button is held.
						BLEService.writeCharacteristicImmed(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_CONTROL, (byte) 0x03);
						mFlag = true;
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_CONTROL, (byte) 0x02);
						mFlag = false;
						break;
				}
				// Returning false leaves the event unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});
		
		ImageButton lampButton = (ImageButton) rootView.findViewById(R.id.btnLamp);
		lampButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The button's push state chooses which control byte is sent, 0x08 or
						// 0x0c. Only the press writes; release and cancel do nothing.
						if (lampButton.getPushState()) {
							BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_CONTROL, (byte) 0x08);
						} else {
							BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_CONTROL, (byte) 0x0c);							
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						break;
				}
				return false;
			}
		});
		
		ImageButton settingsButton = (ImageButton) rootView.findViewById(R.id.btnSettings);
		settingsButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Settings is added on top of this fragment, not swapped in for it, so this
				// fragment is not paused. Polling is therefore stopped here by hand.
				stopMonitor();
				FragmentManager fragmentManager = getFragmentManager();
		        SettingsFragment fragment = new SettingsFragment().create();
		        // Adding to the back stack lets Back remove the settings page and reveal this one
		        // again.
		        fragmentManager.beginTransaction().add(R.id.container, fragment, Constants.GATT_MAIN_PAGE_FRAGMENT_TAG).addToBackStack(null).commit();
			}
		});
		
		View memberButton = rootView.findViewById(R.id.btnMember);
		memberButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				Toast.makeText(getActivity(), getString(R.string.feature_not_supported), Toast.LENGTH_SHORT).show();
			}
		});
		
		viewPager = (ViewPager) rootView.findViewById(R.id.btnLights);
		@SuppressWarnings("unused")
		OnClickListener click = new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pageview.size(), true);
				BLEService.writeCharacteristicImmed(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_LIGHTS_MODE, (byte) viewPager.getCurrentItem());
			}
		};
		
		// A short tap cycles the light mode; a long press opens the light color page
		OnTouchListener listener = new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// Arms mrun to run 1000 ms from now; mHandlerFlag records that it is still
						// pending.
						mHandlerFlag = true;
						handler.postDelayed(mrun, 1000);
						break;
					case MotionEvent.ACTION_UP:
						// If mrun already fired, it cleared the flag, so releasing after a long
						// press does not also advance the page. For a short tap with three pages,
						// item 2 goes to (2+1)%3 = 0.
						if (mHandlerFlag) {
							handler.removeCallbacks(mrun);
							viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % pageview.size(), true);
							mHandlerFlag = false;
						}
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_SCROLL:
						// Any aborted gesture only disarms the pending long press and leaves the
						// page as it is.
						if (mHandlerFlag) {
							handler.removeCallbacks(mrun);
							mHandlerFlag = false;
						}
						break;
				}
				return false;
			}
		};
		
		viewPager.setOnPageChangeListener(new OnPageChangeListener() 
		{
			@Override
			public void onPageSelected(int arg0) {
				// Every page change, whether from a tap, a swipe or a value read back from the
				// wheel, writes the new index as a single byte to the lights-mode characteristic.
				BLEService.writeCharacteristicImmed(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_LIGHTS_MODE, (byte) viewPager.getCurrentItem());
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		pageview = new ArrayList<View>();
		// One page is built per light_mode entry. Its icon comes from light_mode_icon at the same
		// index, and -1 is used when no resource is there.
		String[] items = getResources().getStringArray(R.array.light_mode);
		TypedArray ar = getResources().obtainTypedArray(R.array.light_mode_icon);
		for (int i = 0; i < items.length; i++) {
			pageview.add(new ImageButton(getActivity(), items[i], ar.getResourceId(i, -1), ImageButton.ButtonState.Active));			
		}
		
		for (View o : pageview) {
			o.setOnTouchListener(listener);
		}
		
		// Pages are fixed view objects reused for the life of the adapter. instantiateItem adds
		// pageview[position] and returns that same view as its key, so isViewFromObject is an
		// identity check.
		PagerAdapter mPagerAdapter = new PagerAdapter() {		
		    @Override  
		    public int getCount() {  
		        return pageview.size();  
		    }  
		    @Override  
		    public boolean isViewFromObject(View arg0, Object arg1) {  
		        return arg0==arg1;  
		    }  
		    @Override  
		    public void destroyItem(View container, int position, Object object) {  
		        ((ViewPager)container).removeView(pageview.get(position));  
		    }  
		    @Override  
		    public Object instantiateItem(View container, int position) {  
		        ((ViewPager)container).addView(pageview.get(position));   
		        return pageview.get(position);  
		    }  
		}; 
		
		viewPager.setAdapter(mPagerAdapter);	
		
		View btnShare = rootView.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
				// Captures the root view first, then offers a fixed JPEG file URI to any app that
				// accepts ACTION_SEND, through a chooser.
				Utils.screenShotMethod(rootView);
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/temporary_file.jpg"));
				shareIntent.setType("image/jpeg");
				startActivity(Intent.createChooser(shareIntent,getResources().getText(R.string.send_to)));
			}
		});
		
		return rootView;
	}
	
	
	public static void startMonitor() {
		if (!mMonitor) {
			// Speed and power arrive as notifications; the four polled values below do not.
			BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_SPEED, true);
			BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_POWER, true);
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					if (!mFlag) {
						BLEService.readCharacteristic(
								GattAttributes.EWHEEL_SERVICE,
								GattAttributes.EWHEEL_DISTANCE);
						BLEService.readCharacteristic(
								GattAttributes.EWHEEL_SERVICE,
								GattAttributes.EWHEEL_BATTARY_LEVEL);
						BLEService.readCharacteristic(
								GattAttributes.EWHEEL_SERVICE,
								GattAttributes.EWHEEL_TOTAL_MILEAGE);
						BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_STATUS);
					}
				}
			};	
			mTimer = new Timer(true);
			// Runs on a daemon thread: the first reads come after 10 ms, then every 3000 ms until
			// stopMonitor cancels the timer.
			mTimer.schedule(mTimerTask, 10, 3000);
			mMonitor = true;
		}
	}
	
	
	public static void stopMonitor() {
		if (mMonitor) {
			// Turns off the same two notifications that startMonitor enabled, then cancels the
			// timer.
			BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_SPEED, false);
			BLEService.setNotification(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_POWER, false);
			mTimer.cancel();
			mMonitor = false;
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// findFragmentById returns the fragment most recently added to the container. So the
		// listener, the one-off reads and polling start only when this page is the one on top.
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof SpeedFragment) {
			BLEService.registerCharacteristicListener(Delegate);
			// One read of every displayed value, so the screen fills in without waiting up to 3
			// seconds for the first poll.
			BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_TOTAL_MILEAGE);
			BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_DISTANCE);
			BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_BATTARY_LEVEL);
			BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_SPEED);
			BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_POWER);
			BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_VEHICLE_INFO);
			BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_LIGHTS_MODE);
			BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_RUN_MODE);
			
			startMonitor();
		}
	}

	
	@Override
	public void onPause() {
		super.onPause();
		// Uses the same topmost check as onResume, so pause only stops monitoring that onResume
		// would have started.
		if (getActivity().getSupportFragmentManager().findFragmentById(R.id.container) instanceof SpeedFragment) {
			stopMonitor();
		}
	}
	
	
	@Override
	public void onDestroy() {	
		// Unregistered only here, not in onPause, so updates keep reaching the views while another
		// page covers this one.
		BLEService.unregisterCharacteristicListener(Delegate);
		super.onDestroy();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	
	//////////////////////////////////////////////////////////////////
    // CharacteristicsListener
	//////////////////////////////////////////////////////////////////
    
    public CharacteristicManagerListener Delegate = new CharacteristicManagerListener() {
		@Override
		public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic){
			// Updates with no value are dropped. Each handled branch posts to handler so the view
			// change runs on the thread that built the fragment.
			final byte[] value = characteristic.getValue();
			if (value != null) {
				// UUID.toString yields lowercase hex, so the comparison ignores case to match the
				// GattAttributes strings however they are written.
				if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_SPEED)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mSpeed.setSpeed(Utils.getFloat(value));
						}
					}); 
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_POWER)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The first byte is shown directly as a percentage on both the bar and
							// its label.
							mPower.setPower(value[0]);
							mPowerText.setText(value[0] + "%");
						}
					}); 
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_BATTARY_LEVEL)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mBattary.setLevel(value[0]);
							mBattaryText.setText(value[0] + "%");
						}
					}); 
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_DISTANCE)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mDistance.setText(Utils.getFloatString(Utils.getFloat(value)) + " km");
						}
					}); 
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_TOTAL_MILEAGE)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mTotalMileage.setText(Utils.getFloatString(Utils.getFloat(value)) + " km");
						}
					});					
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_LIGHTS_MODE)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The first byte is used as the page index. Changing the page fires
							// onPageSelected, which writes that index back to the wheel.
							viewPager.setCurrentItem(value[0]);
						}
					});					
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_RUN_MODE)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// The first byte indexes run_mode directly.
							mRunModeText.setText(getResources().getStringArray(R.array.run_mode)[value[0]]);
						}
					});					
				} else if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_STATUS)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A status is reported only when it is nonzero and differs from the
							// last one, so a repeating error is not shown again on every 3-second
							// poll.
							if (value[0] != 0 && value[0] != mStatus) {
								String[] errMessageArray = getResources().getStringArray(R.array.err_message);
								for (int i = 0; i < errMessageArray.length; i++) {
									// Error entries are matched by a "00" prefix plus the decimal
									// status: status 5 looks for an entry starting with "005", and
									// status 12 for "0012". Only the first match is shown.
									if (errMessageArray[i].startsWith("00" +value[0])) {
										Toast.makeText(getActivity(), errMessageArray[i], Toast.LENGTH_LONG).show();
										break;
									}
								}
							}
							mStatus = value[0];     // a 0 clears it, so the same error shows again when it recurs
						}
					});					
				}

			}
		}
		
		@Override
		public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {}

		@Override
		public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {}

		@Override
		public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {}

		@Override
		public void disconnectPeripheral() {
			// On disconnect, polling and notifications stop, BLEService's queue is cleared and the
			// connection-lost dialog is shown, all on the handler thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					SpeedFragment.stopMonitor();
					BLEService.clearQueue();
					Utils.connectionLostalerbox(getActivity(), alert);				}
			});		
		}
	};
	   
	private ViewPager viewPager;	
	/**
	 * Set by a touch down on a light page and cleared by mrun, a release or an aborted gesture.
	 */
	boolean mHandlerFlag = false;
	/**
	 * Created when the fragment is constructed, so posted runnables run on that thread's looper.
	 */
	Handler handler = new Handler();
	/**
	 * Runs after a 1-second hold on a light page. It clears the flag first so the coming release
	 * is ignored, and opens the light color page only when the current mode is not page 0.
	 */
	Runnable mrun = new Runnable() 
	{
		@Override
		public void run() {
			mHandlerFlag = false;
			if (viewPager.getCurrentItem() != 0) {
				FragmentManager fragmentManager = getFragmentManager();
		        LightColorFragment fragment = new LightColorFragment().create();
		        fragmentManager.beginTransaction().setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out)
		        	.add(R.id.container, fragment, Constants.GATT_MAIN_PAGE_FRAGMENT_TAG).addToBackStack(null).commit();
			}
		}
	};
	
	/**
	 * Built in onCreateView and used by the adapter, the tap cycling and the long-press check.
	 */
	private ArrayList<View> pageview;  
	/**
	 * Values that WSAsyncTask sends as strings under the matching property names.
	 */
	int batteryLevel;
	float distance;
	float mileage;
	String sn;
	
	
	/**
	 * Builds a SaveRecord SOAP 1.1 request from sn and the three readings, with .NET-style
	 * encoding, using the configured URL and namespace. Any exception is logged under the tag ERR,
	 * and the task always returns null.
	 */
	class WSAsyncTask extends AsyncTask {
    	@Override
    	protected Object doInBackground(Object... params) {
    		try
    		{
    			HttpTransportSE ht = new HttpTransportSE(mContext.getString(R.string.webservice_url));
      			SoapObject so = new SoapObject(mContext.getString(R.string.webservice_namespace), "SaveRecord");
      			so.addProperty("sn", sn);
      			so.addProperty("batteryLevel", String.valueOf(batteryLevel));
      			so.addProperty("distance", String.valueOf(distance));
      			so.addProperty("mileage", String.valueOf(mileage));
      			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
      			envelope.bodyOut = ht;
      			envelope.setOutputSoapObject(so);
      			envelope.dotNet = true;
    		}
    		catch (Exception e) 
    		{
    			Log.v("ERR", e.toString());
    		}
    		return null;
    	}        	
    }
	
	/**
	 * Compared against 15 by saveRecord, which resets it to 0 after starting a task.
	 */
	int prepareValue = 0;
	
	/**
	 * Starts one WSAsyncTask only when prepareValue is exactly 15; any other value does nothing.
	 */
	private void saveRecord() {
		if (prepareValue == 15) {
			new WSAsyncTask().execute();
			prepareValue = 0;
		}
	}
}
