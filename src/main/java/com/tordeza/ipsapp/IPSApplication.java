/*
 * Keeps Bluetooth GATT data that screens share: two lists of service maps, a list of
 * characteristics and one selected characteristic. Because the Application object lives as long as
 * the process, whatever one activity stores here can be read by the next. Callers store with a
 * setter and read back with the matching getter; there is no other logic.
 */
package com.tordeza.ipsapp;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IPSApplication extends Application{

	/**
	 * Both service lists start empty rather than null, so they can be read before any setter has
	 * run.
	 */
	ArrayList<HashMap<String, BluetoothGattService>> mgattServiceData=new ArrayList<HashMap<String,BluetoothGattService>>();
	ArrayList<HashMap<String, BluetoothGattService>> mgattServiceMasterData = new ArrayList<HashMap<String,BluetoothGattService>>();
	/**
	 * Stays null until setGattCharacteristics is called; readers must allow for that.
	 */
	List<BluetoothGattCharacteristic> mgattCharacteristics;
	BluetoothGattCharacteristic mbluetoothgattcharacteristic;
	public BluetoothGattCharacteristic getBluetoothgattcharacteristic() {
		return mbluetoothgattcharacteristic;
	}

	public void setBluetoothgattcharacteristic(BluetoothGattCharacteristic bluetoothgattcharacteristic) {
		this.mbluetoothgattcharacteristic = bluetoothgattcharacteristic;
	}

	public List<BluetoothGattCharacteristic> getGattCharacteristics() {
		return mgattCharacteristics;
	}

	public void setGattCharacteristics(List<BluetoothGattCharacteristic> gattCharacteristics) {
		this.mgattCharacteristics = gattCharacteristics;
	}

	public ArrayList<HashMap<String, BluetoothGattService>> getGattServiceData() {
		return mgattServiceData;
	}

	/**
	 * Replaces the list reference instead of copying its contents, so later changes the caller
	 * makes to its list show up here too.
	 */
	public void setGattServiceData(ArrayList<HashMap<String, BluetoothGattService>> gattServiceData) {
		this.mgattServiceData = gattServiceData;
	}

	public void setGattServiceMasterData(ArrayList<HashMap<String, BluetoothGattService>> gattServiceMasterData){
		this.mgattServiceMasterData = gattServiceMasterData;
	}

	public ArrayList<HashMap<String, BluetoothGattService>> getGattServiceMasterData(){
		return this.mgattServiceMasterData;
	}
}
