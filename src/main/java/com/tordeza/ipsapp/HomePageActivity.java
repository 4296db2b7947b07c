/*
 * Finds the wheel and connects to it, then shows the dashboard. The first start scans for a device
 * offering the wheel service and remembers the first one in SharedPreferences "BLE_Device"; later
 * starts connect to the remembered one. The screens are fragments in R.id.container.
 */
package com.tordeza.ipsapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.backgroundservices.CompletionBlock;
import com.tordeza.ipsapp.fragments.SpeedFragment;
import com.tordeza.ipsapp.utils.UUIDDatabase;

import java.io.File;
import java.util.UUID;

public class HomePageActivity extends FragmentActivity {
	private static final int REQUEST_ENABLE_BT = 1;
	private BluetoothAdapter mBluetoothAdapter;
	private SharedPreferences mPreferences;
	private boolean mScanning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page);
		// The app's folder, where the current log is written and the BLE firmware is read from
		new File(Environment.getExternalStorageDirectory(), "IamIPS").mkdirs();
		mPreferences = getSharedPreferences("BLE_Device", Context.MODE_PRIVATE);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If Bluetooth is off, the search waits for onActivityResult. A refusal leaves the
		// container empty, because nothing else calls findDevice.
		if (mBluetoothAdapter.isEnabled()) {
			findDevice();
		} else {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
			findDevice();
		}
	}

	@Override
	protected void onDestroy() {
		// The flag is cleared before stopping, so a scan result that is already posted to the UI
		// thread is dropped by the check in the callback.
		if (mScanning) {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mScanCallback);
		}
		super.onDestroy();
	}

	private void findDevice() {
		String address = mPreferences.getString("DeviceAddress", "");
		// An empty address means no device has been remembered yet. The scan only reports devices
		// that advertise the wheel service UUID.
		if (address.isEmpty()) {
			mScanning = true;
			mBluetoothAdapter.startLeScan(new UUID[]{UUIDDatabase.UUID_EWHEEL_SERVICE}, mScanCallback);
		} else {
			connect(address);
		}
	}

	// Takes the first wheel found
	private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results may come on another thread. Posting them makes mScanning read and
			// written on the UI thread only.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Several results can be posted before stopLeScan takes effect. Only the first
					// one saves the device and connects.
					if (!mScanning) {
						return;
					}
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mScanCallback);
					// commit writes synchronously, so the address is stored before the connection
					// starts. Later launches go straight to connect.
					mPreferences.edit().putString("DeviceAddress", device.getAddress())
							.putString("DeviceName", device.getName()).commit();
					connect(device.getAddress());
				}
			});
		}
	};

	private void connect(String address) {
		BLEService.connectDevice(address, this, new CompletionBlock() {
			@Override
			public void Completion(boolean status, Exception e) {
				// A failure is only logged, and nothing retries.
				if (!status) {
					Log.w("HomePageActivity", "connection failed", e);
					return;
				}
				// Completion may come on a Bluetooth callback thread, and fragment transactions
				// need the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The state may already be saved when the callback comes, hence
						// commitAllowingStateLoss. A finishing activity is skipped.
						if (!isFinishing()) {
							getSupportFragmentManager().beginTransaction()
									.replace(R.id.container, new SpeedFragment().create()).commitAllowingStateLoss();
						}
					}
				});
			}
		});
	}
}
