/*
 * Runs the driver version check screen. It asks the wheel for its distance over BLE and calls a
 * SOAP CheckVersion web service on a background thread, which hands a result code to a Handler
 * that updates the view. Delegate stores the latest distance in mDistance, and the handler offers
 * the upgrade button only when that distance is below 0.001; otherwise it shows Back and a restart
 * prompt. Tapping Upgrade pushes an UpgradeFragment carrying newVersion. Delegate is registered in
 * onResume and removed in onDestroy.
 */
package com.tordeza.ipsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordeza.ipsapp.R;
import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.tordeza.ipsapp.utils.GattAttributes;
import com.tordeza.ipsapp.utils.Utils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DriverVersionFragment  extends Fragment{
	Activity mContext;
	String mDriverVersion;
	View mRootView;
	String newVersion;
	/**
	 * Starts at 9999 so that, until a distance reading arrives, an update result leads to the
	 * restart prompt instead of the upgrade button.
	 */
	float mDistance=9999;
	AlertDialog alert;
	
	public CharacteristicManagerListener Delegate =  new CharacteristicManagerListener() {
		
		@Override
		public void disconnectPeripheral() {
			Utils.connectionLostalerbox(getActivity(), alert);
	    	
		}
		
		@Override
		public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {
			
		}
		
		@Override
		public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
			
		}
		
		@Override
		public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {
			
			
		}
		
		@Override
		public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			// Only non-null values from the distance characteristic are taken; other UUIDs leave
			// mDistance unchanged.
			if(value != null && (characteristic.getUuid().toString()
                    .equalsIgnoreCase(GattAttributes.EWHEEL_DISTANCE))) {
				mDistance = Utils.getFloat(value);
			}
			
		}
	};

	
	public DriverVersionFragment create() {
		return new DriverVersionFragment();
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The creating code must supply arguments with this key, or getArguments() is null and
		// this throws; the value is sent to the web service and shown when no update exists.
		mDriverVersion=getArguments().getString("com.tordeza.ipsapp.EXTRA_DRIVER_VERSION");
		
	    mContext = getActivity();
		mRootView=inflater.inflate(R.layout.fragment_driver_version, container, false);
		mRootView.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				getActivity().onBackPressed();
			}
		});
		View back = mRootView.findViewById(R.id.setting_back);
		back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				getActivity().onBackPressed();
			}
		});
		
		
		mRootView.findViewById(R.id.btnUpgrade).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				Fragment fragment=new UpgradeFragment().create();
				Bundle arg=new Bundle();
				// newVersion is still null here unless case 1 saw a distance below 0.001 or the
				// background was tapped ten times.
				arg.putString("com.tordeza.ipsapp.EXTRA_DRIVER_VERSION", newVersion);
				fragment.setArguments(arg);
				FragmentManager fm = getFragmentManager();
				fm.beginTransaction().add(R.id.container, fragment).addToBackStack(null).commit();

			}
		});
		
		mRootView.findViewById(R.id.txtInfo).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
			}
		});
		View parent=mRootView.findViewById(R.id.parent);
		parent.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// ten taps on the background unlock the upgrade button with version 0.0.0
				infoclicks++;
				if(infoclicks>=10){
					mRootView.findViewById(R.id.btnUpgrade).setVisibility(View.VISIBLE);
					mRootView.findViewById(R.id.btnBack).setVisibility(View.INVISIBLE);
					mRootView.findViewById(R.id.txtRestartDoOperation).setVisibility(View.INVISIBLE);
					newVersion="0.0.0";
				}
				
			}
		});
		
		// The reply arrives through Delegate and refreshes mDistance, which case 1 of the handler
		// reads.
		BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_DISTANCE);
		// The task posts exactly one Message to handler, from its finally block.
		new WSAsyncTask().execute();
		return mRootView;
		
	}
	@Override
	public void onResume() {
		super.onResume();
		
		BLEService.registerCharacteristicListener(Delegate);
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}
	@Override
	public void onDestroy() {
		BLEService.unregisterCharacteristicListener(Delegate);
		super.onDestroy();
	}

	
	 /**
	  * A Handler built with no arguments uses the looper of the thread that constructs the
	  * fragment, so the view changes below run there rather than on the AsyncTask thread. The code
	  * in msg.what is -1 for no response or an error, 0 for no update, and 1 for an update whose
	  * version string is in msg.obj.
	  */
	 private Handler handler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	            switch (msg.what) {
	                case -1:
	                	((TextView)mRootView.findViewById(R.id.txtInfo)).setText(mContext.getString(R.string.check_no_response));
	                	mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
	                	mRootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);	
	                    break;
	                case 0:
	                	((TextView)mRootView.findViewById(R.id.txtInfo)).setText(mContext.getString(R.string.check_no_update));
	                	TextView txtVersion=(TextView)mRootView.findViewById(R.id.txtVersion);
	                	txtVersion.setVisibility(View.VISIBLE);
	                	txtVersion.setText(mDriverVersion);
	                	mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
	                	mRootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);	
	                    break;
	                    
	                case 1:
	                	((TextView)mRootView.findViewById(R.id.txtInfo)).setText(String.format(mContext.getString(R.string.check_have_update), msg.obj));
	                	mRootView.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
	                	
	                	// For example, a distance of 0.0 shows Upgrade, while the default 9999 or
	                	// a reading of 12.5 shows Back and the restart text.
	                	if(mDistance<.001){
	                		mRootView.findViewById(R.id.btnUpgrade).setVisibility(View.VISIBLE);
	                		newVersion=(String) msg.obj;
	                	}else{
	                		mRootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
	                		mRootView.findViewById(R.id.txtRestartDoOperation).setVisibility(View.VISIBLE);
	                	}
	                    break;
	                

	            }
	        }
	    };
	    int infoclicks=0;
	/**
	 * The raw AsyncTask does network work in doInBackground off the main thread and reaches the UI
	 * only through handler.
	 */
	class WSAsyncTask extends AsyncTask{

		@Override
		protected Object doInBackground(Object... args) {
			Message msg=new Message();
			try {
			 HttpTransportSE ht = new HttpTransportSE(mContext.getString(R.string.webservice_url));
			 SoapObject so = new SoapObject(mContext.getString(R.string.webservice_namespace), "CheckVersion");
			 
			 so.addProperty("version", mDriverVersion);
			 SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	         envelope.bodyOut = ht;
	         envelope.setOutputSoapObject(so);
	         // Makes ksoap2 use the .NET-style encoding of the request.
	         envelope.dotNet = true;
	         ht.call("http://tempuri.org/CheckVersion", envelope);
	         
			// A null response is reported as -1, the same as a failure.
			if(envelope.getResponse()!=null){
				String result= ((SoapObject)envelope.bodyIn).getPropertyAsString("CheckVersionResult");
				// The string NONE, in any case, means no newer version; any other string is
				// treated as the new version.
				if(result.equalsIgnoreCase("NONE")){
					
						msg.what=0;
				}else{
					msg.obj =result;
					msg.what=1;
				}
				
			}else{
				msg.obj ="null";
				msg.what=-1;
			}
			
		} catch (Exception ex) {
			// Any exception, including network errors, becomes -1; case -1 does not display
			// msg.obj.
			msg.obj =ex.getMessage();
			msg.what=-1;
			
		} finally {
			 // Sending from finally means the handler gets a message on each path, so the progress
			 // bar is hidden whatever happens.
			 handler.sendMessage(msg);
        }
			 
			return null;
		}
		
		
	}
	
}
