/*
 * Edits the colors of four lights with four ColorPickers and keeps them in step with the wheel's
 * lights-mode BLE characteristic. On resume it registers Listener and requests the characteristic.
 * A reply of at least 13 bytes fills the pickers from bytes 1 to 12 as RGB triples and is kept as
 * mParameters. Picker changes are debounced through handler and mrun, which copies the current
 * picker colors into mParameters and writes the whole array back. Byte 0 is sent as it was read.
 */
package com.tordeza.ipsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordeza.ipsapp.R;
import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.tordeza.ipsapp.utils.GattAttributes;
import com.tordeza.ipsapp.utils.Utils;

public class LightColorFragment  extends Fragment{
	Activity mContext;
	View mRootView;
	/**
	 * True while a delayed write is pending on handler.
	 */
	boolean HandleFlag=false;
	AlertDialog alert;
	ColorPicker[] mPicker;
	
	/**
	 * Null until the first read reply; until then mrun writes nothing and leaves HandleFlag true.
	 */
	byte[] mParameters;
	Handler handler = new Handler();
	Runnable mrun=new Runnable(){
    	public void run(){
    		if(mParameters!=null){
    			for(int i=0;i<4;i++){
    				// Picker i maps to bytes 3i+1 to 3i+3, for example picker 2 to bytes 7, 8 and
    				// 9; the int cast to byte keeps the low 8 bits of each 0 to 255 channel.
    				mParameters[i*3+1]=(byte)Color.red(mPicker[i].getColor());
    				mParameters[i*3+2]=(byte)Color.green(mPicker[i].getColor());
    				mParameters[i*3+3]=(byte)Color.blue(mPicker[i].getColor());
    			}
    			BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_LIGHTS_MODE, mParameters);
				 HandleFlag=false;
    		}
			
    	   
       }
    };
	
	public CharacteristicManagerListener Listener=new CharacteristicManagerListener() {
		
		
		
		@Override
		public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {
			
		}
		
		@Override
		public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
			final byte[] value = characteristic.getValue();
			// 13 is one leading byte plus four colors of three bytes each.
			if(value != null && value.length >= 13 && (characteristic.getUuid().toString()
                    .equalsIgnoreCase(GattAttributes.EWHEEL_LIGHTS_MODE))) {
				// Posting to handler moves the picker updates onto the thread that owns handler
				// instead of the BLE callback thread.
				handler.post(new Runnable() {									
					@Override
					public void run() {
						int r,g,b;
						for(int i=0;i<4;i++){
							// Masking with 0xff turns each signed byte back into a channel value
							// from 0 to 255.
							r= value[i*3+1] & 0xff;
							g= value[i*3+2] & 0xff;
							b= value[i*3+3] & 0xff;
							int color=Color.argb(0xff,r,g,b);
							mPicker[i].setColor(color);
							mPicker[i].setOldCenterColor(color);
							
						}
						// Later writes start from this reply, so byte 0 keeps the value the device
						// reported.
						mParameters=value;
					}					
				});
				
			}
		}
		
		@Override
		public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {
			
		}
		
		@Override
		public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
			
		}

		@Override
		public void disconnectPeripheral() {
			Utils.connectionLostalerbox(getActivity(), alert);
	    	
		}
	};

	// debounces color changes so the lights are written 500 ms after the last change
	ColorPicker.OnColorChangedListener ccl = new ColorPicker.OnColorChangedListener() {
		
		@Override
		public void onColorChanged(int color) {
			// The first change only sets the flag; each later change within the window cancels the
			// pending run, so a continuous drag produces a single write.
			if(!HandleFlag) HandleFlag=true;
			else handler.removeCallbacks(mrun);
			handler.postDelayed(mrun, 500);
			
				
		}
	};
	
	
	public LightColorFragment create() {
		return new LightColorFragment();
	}
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext=getActivity();
		mRootView=inflater.inflate(R.layout.fragment_light_color, container, false);
				
		// Tapping the background leaves the screen.
		View parent=mRootView.findViewById(R.id.parent);
		parent.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				getActivity().onBackPressed();
			}
		});
		
		mPicker=new ColorPicker[]{
				(ColorPicker)mRootView.findViewById(R.id.picker1),
				(ColorPicker)mRootView.findViewById(R.id.picker2),
				(ColorPicker)mRootView.findViewById(R.id.picker3),
				(ColorPicker)mRootView.findViewById(R.id.picker4),
		};
			
		for(ColorPicker picker:mPicker){
			picker.setOnColorChangedListener(ccl);
		}
		
		
		return mRootView;
		
	}
	@Override
	public void onResume() {
		super.onResume();
		BLEService.registerCharacteristicListener(Listener);
		// The read is requested after registering, so the reply reaches Listener.
		BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_LIGHTS_MODE);
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
	}
	@Override
	public void onDestroy() {
		BLEService.unregisterCharacteristicListener(Listener);
		super.onDestroy();
	}

	
	
}
