/*
 * Fetches a firmware file for the version passed in the fragment arguments and sends it to the
 * connected wheel over BLE, showing progress and the result. onCreateView starts WSAsyncTask,
 * which asks a SOAP service for the file URL, reads the expected checksum from the text after the
 * '?', and downloads the file in chunks through downloadFile. It tries the download up to three
 * times. On success the chunks go into mList and DLAsyncTask sends one characteristic write per
 * chunk, then a descriptor write carrying the checksum. Listener turns write confirmations into
 * progress steps and the final descriptor confirmation into the finished state.
 */
package com.tordeza.ipsapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordeza.ipsapp.R;
import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.tordeza.ipsapp.utils.GattAttributes;
import com.tordeza.ipsapp.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class UpgradeFragment extends Fragment {

    View mRootView;
    Activity mContext;
    String mNewVersion;
    ArrayList<byte[]> mList;
    /**
     * Number of confirmed upgrade writes; it is changed only inside runnables posted to handler
     * and drives the bar, whose maximum is the chunk count.
     */
    int writeCount = 0;
    ProgressBar progressBar;
    /**
     * Created along with the fragment, so it posts to the looper of the thread that built it; BLE
     * callbacks and the background task use it to update views.
     */
    Handler handler = new Handler();
    AlertDialog alert;

    public UpgradeFragment() {
    }

    /**
     * Expected byte sum of the whole file, taken from the service reply; being a byte, it and the
     * running sum in downloadFile both wrap modulo 256.
     */
    byte mCheckSum = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_upgrade, container, false);
        mContext = getActivity();
        // Arguments must be set before the view is created; the version string is sent unchanged
        // to the web service.
        mNewVersion = getArguments().getString("com.tordeza.ipsapp.EXTRA_DRIVER_VERSION");
        progressBar = (ProgressBar) mRootView.findViewById(R.id.barDownload);
        mRootView.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity context = getActivity();
                // Clears the stored device address and name to empty strings, then restarts the
                // hosting activity with its own intent.
                BLEService.disconnect();                            //Disconnect
                SharedPreferences.Editor editor = context.getSharedPreferences("BLE_Device", Context.MODE_PRIVATE).edit();
                editor.putString("DeviceAddress", "");
                editor.putString("DeviceName", "");
                editor.commit();                                    //Clear the last device Name and address

                Intent intentActivity = context.getIntent();
                // finish followed by startActivity with the same intent relaunches the activity;
                // the overridePendingTransition after each call sets that step's animation.
                context.finish();
                context.overridePendingTransition(R.anim.slide_left, R.anim.push_left);
                context.startActivity(intentActivity);              //Restarting the activity
                context.overridePendingTransition(R.anim.slide_left, R.anim.push_right);
            }
        });
        // The download starts as soon as the view is built, and every recreation of the view
        // starts a new one.
        new WSAsyncTask().execute();
        return mRootView;
    }

    /**
     * Returns a fresh instance with no arguments, so they must be set on it before onCreateView
     * reads the version.
     */
    public UpgradeFragment create() {
        return new UpgradeFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers only while this fragment occupies the container; onDestroy removes the
        // listener again.
        Fragment currentF = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentF instanceof UpgradeFragment)
            BLEService.registerCharacteristicListener(Listener);
    }

    @Override
    public void onDestroy() {
        BLEService.unregisterCharacteristicListener(Listener);
        super.onDestroy();
    }

    public CharacteristicManagerListener Listener = new CharacteristicManagerListener() {
        @Override
        public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
            // UUID.toString yields lower-case hex, so the match ignores case.
            if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_UPGRADE)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // One step per confirmed chunk: with 120 chunks the bar reaches its
                        // maximum of 120 after the last write is confirmed.
                        writeCount++;
                        progressBar.setProgress(writeCount);
                    }
                });
            }
        }

        @Override
        public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {
            // This descriptor is written last by DLAsyncTask with the checksum, so its
            // confirmation marks the upgrade as finished on screen.
            if (descriptor.getUuid().toString().equalsIgnoreCase(GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRootView.findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
                        TextView txtStatus = (TextView) mRootView.findViewById(R.id.txtStatus);
                        txtStatus.setText(getString(R.string.upgrade_finished));
                    }
                });
            }
        }

        @Override
        public void disconnectPeripheral() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BLEService.clearQueue();
                    Utils.connectionLostalerbox(getActivity(), alert);
                }
            });
        }
    };

    class WSAsyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                HttpTransportSE ht = new HttpTransportSE(mContext.getString(R.string.webservice_url));
                SoapObject so = new SoapObject(mContext.getString(R.string.webservice_namespace), "GetVersionFile");
                so.addProperty("version", mNewVersion);
                SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                soapEnvelope.bodyOut = ht;
                soapEnvelope.setOutputSoapObject(so);
                soapEnvelope.dotNet = true;
                ht.call("http://tempuri.org/GetVersionFile", soapEnvelope);
                if (soapEnvelope.getResponse() != null) {
                    SoapObject result = (SoapObject) soapEnvelope.bodyIn;
                    String str = result.getPropertyAsString("GetVersionFileResult");
                    // The expected checksum follows the '?' in the returned file URL
                    String[] newStr = str.split("\\?");
                    // The number is narrowed to a byte to match the wrapped sum: "?300" gives 44
                    // and "?200" gives -56. A reply without a '?' throws here, the exception is
                    // caught below, and the no-response text is shown.
                    mCheckSum = (byte) Integer.parseInt(newStr[1]);
                    ArrayList<byte[]> list;
                    int tries = 0;
                    // downloadFile returns null on an error or a checksum mismatch; tries goes 1,
                    // 2, 3, so at most three attempts are made.
                    do {
                        list = downloadFile(str);
                    } while (list == null && ++tries < 3);      // three tries, then the failure is shown
                    if (list != null) {
                        mList = list;
                        new DLAsyncTask().execute();
                    }
                }
            } catch (Exception e) {
                Log.v("ERR", e.toString());
            }
            // mList is set before DLAsyncTask starts, so this message appears only when no file
            // passed the checksum or the request failed.
            if (mList == null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) mRootView.findViewById(R.id.txtStatus)).setText(mContext.getString(R.string.check_no_response));
                    }
                });
            }
            return null;
        }
    }

    class DLAsyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Chunks are passed to BLEService in the order they were read, one call per chunk.
                for (int i = 0; i < mList.size(); i++) {
                    BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_UPGRADE, mList.get(i));
                }
                // The payload is two bytes, the checksum followed by a zero.
                byte[] checkSum = new byte[2];
                checkSum[0] = mCheckSum;
                BLEService.writeDescriptor(GattAttributes.EWHEEL_SERVICE, GattAttributes.EWHEEL_UPGRADE,
                        GattAttributes.CLIENT_UPGRADE_CHARACTERISTIC_CONFIG, checkSum);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Runs before any write and sets one bar step per chunk, matching the per-write
            // increments in Listener.
            progressBar.setMax(mList.size());
        }
    }

    private ArrayList<byte[]> downloadFile(String url) {
        ArrayList<byte[]> list = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            // The 20-byte buffer caps each chunk. read may return fewer bytes, so a 45-byte file
            // gives at least three chunks, for example 20, 20 and 5.
            byte[] buffer = new byte[20];
            byte sum = 0;
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            InputStream is = conn.getInputStream();
            int maxRead;
            while ((maxRead = is.read(buffer)) > 0) {
                // The buffer is reused on the next read, so each chunk keeps its own copy trimmed
                // to the bytes actually read.
                byte[] buff = Arrays.copyOfRange(buffer, 0, maxRead);
                sum += Utils.checkSum(buff);
                list.add(buff);
            }
            is.close();
            // A mismatch discards every chunk and returns null, which counts as a failed attempt
            // in WSAsyncTask.
            if (mCheckSum != sum)
                list = null;
        } catch (Exception e) {
            list = null;
        } finally {
            if (conn != null)
                conn.disconnect();                          // releases the stream and socket on error too
        }
        return list;
    }
}
