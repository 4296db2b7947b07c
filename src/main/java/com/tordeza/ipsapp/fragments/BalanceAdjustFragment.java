/*
 * Walks the user through a balance reset in three button steps, Start, Save and OK, driving each
 * step with a one-byte write to the reset-balance characteristic on the wheel service. On creation
 * it asks for the distance characteristic, and the listener's answer decides how the procedure
 * begins: a distance of at most 0.001 reveals Start, while anything larger shows a restart
 * instruction and a back button. The listener is attached in onResume and detached in onPause.
 * Every UI change it makes goes through the handler, so it runs on the thread that built the
 * fragment.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.tordeza.ipsapp.R;
import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.tordeza.ipsapp.utils.GattAttributes;
import com.tordeza.ipsapp.utils.Utils;

public class BalanceAdjustFragment extends Fragment {

    View mRootView;
    ViewGroup mContainer;
    TextView txtDesc;
    ImageView imgView;
    AlertDialog alert;
    /**
     * Created with no Looper argument, this binds to the thread constructing the fragment; the BLE
     * callbacks post their view updates here.
     */
    Handler handler = new Handler();

    public BalanceAdjustFragment create() {
        return new BalanceAdjustFragment();
    }

    public BalanceAdjustFragment() {
        // Empty constructor required for fragment subclasses
    }


    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.balance_adjust_fragment, container, false);
        mRootView = rootView;
        mContainer = container;
        // The empty listener makes the root clickable, so taps on the background are consumed
        // instead of reaching views behind the fragment.
        rootView.findViewById(R.id.parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        View im_back = rootView.findViewById(R.id.balance_back);
        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().onBackPressed();
            }
        });
        rootView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        txtDesc = (TextView) rootView.findViewById(R.id.txtDesc);
        imgView = (ImageView) rootView.findViewById(R.id.imgView);
        // Start writes 1 to the reset characteristic, replaces itself with Save and switches the
        // text and picture to the save stage.
        rootView.findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                txtDesc.setText(getString(R.string.balance_adjust_save_description));
                rootView.findViewById(R.id.btnStart).setVisibility(View.GONE);
                rootView.findViewById(R.id.btnSave).setVisibility(View.VISIBLE);
                imgView.setImageResource(R.drawable.balance_adjust);
                BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_RESET_BALANCE, (byte) 1);
            }
        });
        // Save writes 2, the step that follows Start's 1, then replaces itself with OK, whose
        // click only leaves the screen.
        rootView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                txtDesc.setText(getString(R.string.balance_adjust_finished));
                rootView.findViewById(R.id.btnSave).setVisibility(View.GONE);
                rootView.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
                imgView.setImageResource(R.drawable.balance_done);
                BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_RESET_BALANCE, (byte) 2);
            }
        });
        // The reply arrives through Listener, which onResume registers after this view is created;
        // its value chooses which starting button is revealed.
        BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_DISTANCE);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        BLEService.registerCharacteristicListener(Listener);
    }

    @Override
    public void onPause() {
        super.onPause();
        BLEService.unregisterCharacteristicListener(Listener);
    }

    public CharacteristicManagerListener Listener = new CharacteristicManagerListener() {
        @Override
        public void didWriteValueForCharacteristic(final BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void didUpdateValueForCharacteristic(final BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue();
            if (value != null) {
                // Only the distance reply is handled; updates for any other characteristic are
                // ignored here.
                if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_DISTANCE)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            float distance = Utils.getFloat(value);
                            // Above 0.001 the restart instruction and Back are shown, so a
                            // distance of 0.5 blocks the procedure, while 0.0 or 0.0005 reveals
                            // Start.
                            if (distance > 0.001) {
                                txtDesc.setText(getString(R.string.restart_do_operation));
                                mRootView.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
                            }else{
                                txtDesc.setText(getString(R.string.balance_adjust_start_description));
                                mRootView.findViewById(R.id.btnStart).setVisibility(View.VISIBLE);
                            }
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
            // Posted like the value updates; pending BLE requests are cleared before the
            // connection-lost alert is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BLEService.clearQueue();
                    Utils.connectionLostalerbox(getActivity(), alert);
                }
            });
        }
    };
}
