/*
 * Samples a wheel power characteristic once a second while the fragment is showing, displays each
 * value and keeps every sample in a list until the user writes them out. onResume registers the
 * listener and starts a daemon timer whose task only issues the read. The reply comes back through
 * the listener, which posts to the handler to update the label and append to the list. The Write
 * button saves the list to a timestamped text file, one value per line, and empties it on success.
 * onPause stops the timer and onDestroy removes the listener.
 */
package com.tordeza.ipsapp.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tordeza.ipsapp.R;
import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.tordeza.ipsapp.utils.GattAttributes;
import com.tordeza.ipsapp.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CurrentFragment extends Fragment {
    private TextView lblCurrent;
    /**
     * Samples gathered between writes accumulate here; a failed write leaves them in place for the
     * next attempt.
     */
    private ArrayList<Float> currentList = new ArrayList<Float>();
    View mRootView;
    ViewGroup mContainer;
    AlertDialog alert;
    Handler handler = new Handler();

    public CurrentFragment create() {
        return new CurrentFragment();
    }

    public CurrentFragment() {
        // Empty constructor required for fragment subclasses
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_current, container, false);
        mRootView = rootView;
        lblCurrent = (TextView) rootView.findViewById(R.id.lblCurrent);
        final View btnWrite = rootView.findViewById(R.id.btnWrite);
        // The write runs synchronously in the click handler, and the button stays disabled until
        // it finishes or fails.
        btnWrite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                btnWrite.setEnabled(false);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                // The file name is the current time to the second plus .txt, inside an IamIPS
                // folder under external storage.
                String path = Environment.getExternalStorageDirectory()+ File.separator + "IamIPS" + File.separator + simpleDateFormat.format(new Date())+".txt";
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(path))) {
                    for (int i = 0; i < currentList.size(); i++) {
                        bw.write(Utils.getFloatString(currentList.get(i)));
                        bw.newLine();
                    }
                    bw.flush();
                    // Cleared only after a successful flush, so the next file holds just the
                    // samples taken afterwards.
                    currentList.clear();
                    Toast.makeText(getActivity(),"File write succeed at"+path,Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(),e.toString(),Toast.LENGTH_LONG).show();
                }
                btnWrite.setEnabled(true);
            }
        });
        return rootView;
    }

    public void onResume() {
        super.onResume();
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        if(fragment instanceof CurrentFragment) {
            BLEService.registerCharacteristicListener(Listener);
            // A cancelled Timer cannot be scheduled again, so each resume builds a new timer and a
            // new task.
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_POWER);
                }
            };
            mTimer = new Timer(true);
            // The first read comes after 10 ms, then one every 1000 ms; the true flag makes the
            // timer thread a daemon.
            mTimer.schedule(mTimerTask, 10, 1000);
        }
    }

    public void onPause() {
        super.onPause();
        // The timer only exists if onResume found this fragment in the container
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    public void onDestroy(){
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
                if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_POWER)) {
                    // Passes offset 1 to the float reader, so the float is read starting at the
                    // value's second byte.
                    final float current = Utils.getFloat(value, 1);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentList.add(current);       // on the main thread, as the Write button reads it
                            lblCurrent.setText(Utils.getFloatString(current));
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
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Utils.connectionLostalerbox(getActivity(),alert);
                }
            });
        }
    };

    /**
     * Static, so the timer is shared by every instance of the class; onPause cancels whichever
     * timer was created last.
     */
    private static Timer mTimer;
    private static TimerTask mTimerTask;
}
