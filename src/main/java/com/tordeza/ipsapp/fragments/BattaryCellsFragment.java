/*
 * Shows sixteen battery cell voltages read from one wheel characteristic. A read is started when
 * the fragment resumes while it is the one in the container, and again on each tap of the
 * background, so the user refreshes by tapping. Each reply is split into sixteen floats at
 * four-byte steps and written to the matching text views on the handler's thread. The listener is
 * registered in onResume and removed only in onDestroy, so it stays attached while the fragment is
 * paused.
 */
package com.tordeza.ipsapp.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordeza.ipsapp.R;
import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.tordeza.ipsapp.utils.GattAttributes;
import com.tordeza.ipsapp.utils.Utils;

public class BattaryCellsFragment extends Fragment {

    View mRootView;
    ViewGroup mContainer;
    AlertDialog alert;
    /**
     * Binds to the Looper of the thread constructing the fragment; the listener posts its view
     * updates here.
     */
    Handler handler = new Handler();

    public BattaryCellsFragment create() {
        return new BattaryCellsFragment();
    }

    public BattaryCellsFragment() {
        // Empty constructor required for fragment subclasses
    }

    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.battary_cells_fragment, container, false);
        mRootView = rootView;
        mContainer = container;
        // Tapping anywhere on the background requests a fresh reading, and the reply updates the
        // cells through Listener.
        rootView.findViewById(R.id.parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_BATTERIES_VOLTAGE);
            }
        });

        View im_back = rootView.findViewById(R.id.battary_cells_back);
        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    /**
     * Registration and the first read happen only when this fragment is the one in R.id.container;
     * if another fragment is there, resuming does neither.
     */
    public void onResume() {
        super.onResume();
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        if(fragment instanceof BattaryCellsFragment) {
            BLEService.registerCharacteristicListener(Listener);
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_BATTERIES_VOLTAGE);
        }
    }

    /**
     * The listener is not removed here, so replies still update the views while the fragment is
     * paused.
     */
    public void onPause() {
        super.onPause();
    }

    public void onDestroy() {
        BLEService.unregisterCharacteristicListener(Listener);
        super.onDestroy();
    }

    public CharacteristicManagerListener Listener = new CharacteristicManagerListener() {
        @Override
        public void didWriteValueForCharacteristic(final BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void didUpdateValueForCharacteristic(final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            if (value != null) {
                if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_BATTERIES_VOLTAGE)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Float i is read from byte offset i*4, so cell 1 starts at offset 0
                            // and cell 16 at offset 60.
                            float[] fl = new float[16];
                            for (int i = 0; i < 16; i++) {
                                fl[i] = Utils.getFloat(value, i * 4);
                            }
                            // Views are looked up through mRootView on every update, and fl[k]
                            // goes to txtV(k+1), so each array index is one less than its label
                            // number.
                            TextView txt1 = (TextView) mRootView.findViewById(R.id.txtV1);
                            txt1.setText(Utils.getFloatString(fl[0]));
                            TextView txt2 = (TextView) mRootView.findViewById(R.id.txtV2);
                            txt2.setText(Utils.getFloatString(fl[1]));
                            TextView txt3 = (TextView) mRootView.findViewById(R.id.txtV3);
                            txt3.setText(Utils.getFloatString(fl[2]));
                            TextView txt4 = (TextView) mRootView.findViewById(R.id.txtV4);
                            txt4.setText(Utils.getFloatString(fl[3]));
                            TextView txt5 = (TextView) mRootView.findViewById(R.id.txtV5);
                            txt5.setText(Utils.getFloatString(fl[4]));
                            TextView txt6 = (TextView) mRootView.findViewById(R.id.txtV6);
                            txt6.setText(Utils.getFloatString(fl[5]));
                            TextView txt7 = (TextView) mRootView.findViewById(R.id.txtV7);
                            txt7.setText(Utils.getFloatString(fl[6]));
                            TextView txt8 = (TextView) mRootView.findViewById(R.id.txtV8);
                            txt8.setText(Utils.getFloatString(fl[7]));
                            TextView txt9 = (TextView) mRootView.findViewById(R.id.txtV9);
                            txt9.setText(Utils.getFloatString(fl[8]));
                            TextView txt10 = (TextView) mRootView.findViewById(R.id.txtV10);
                            txt10.setText(Utils.getFloatString(fl[9]));
                            TextView txt11 = (TextView) mRootView.findViewById(R.id.txtV11);
                            txt11.setText(Utils.getFloatString(fl[10]));
                            TextView txt12 = (TextView) mRootView.findViewById(R.id.txtV12);
                            txt12.setText(Utils.getFloatString(fl[11]));
                            TextView txt13 = (TextView) mRootView.findViewById(R.id.txtV13);
                            txt13.setText(Utils.getFloatString(fl[12]));
                            TextView txt14 = (TextView) mRootView.findViewById(R.id.txtV14);
                            txt14.setText(Utils.getFloatString(fl[13]));
                            TextView txt15 = (TextView) mRootView.findViewById(R.id.txtV15);
                            txt15.setText(Utils.getFloatString(fl[14]));
                            TextView txt16 = (TextView) mRootView.findViewById(R.id.txtV16);
                            txt16.setText(Utils.getFloatString(fl[15]));
                        }
                    });
                }
            }
        }

        @Override
        public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void disconnectPeripheral() {
            // Pending BLE requests are cleared before the connection-lost alert is shown, both on
            // the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BLEService.clearQueue();
                    Utils.connectionLostalerbox(getActivity(),alert);
                }
            });
        }
    };
}
