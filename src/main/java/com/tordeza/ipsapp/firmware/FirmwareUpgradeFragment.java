/*
 * Runs a firmware upgrade over Bluetooth LE: a button asks the device to restart, the following
 * disconnect triggers a reconnect, and the transfer then parses a firmware file with CyadParser
 * and feeds it to the bootloader characteristic one command at a time. commandArray is a queue
 * whose head is the command awaiting a reply; each successful notification is matched against that
 * head, the next packet is written and queued, and the head is dropped. Rows go out in order
 * through currentIndex, which advances only when the device's row checksum matches. Progress shows
 * on a text progress bar and an ongoing notification.
 */
package com.tordeza.ipsapp.firmware;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordeza.ipsapp.R;
import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.tordeza.ipsapp.backgroundservices.CompletionBlock;
import com.tordeza.ipsapp.utils.GattAttributes;
import com.tordeza.ipsapp.utils.Utils;
import com.tordeza.ipsapp.view.TextProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FirmwareUpgradeFragment extends Fragment {

    public static final int mApplicationUpgrade = 101;
    /**
     * Made in the constructor, so it is bound to the looper of the thread that builds the
     * fragment; status text, the delayed reconnect and the connection-lost alert run on it.
     */
    Handler handler;

    /**
     * Status values for byte 1 of a bootloader reply; only SUCCESS is compared, and a reply with
     * any other status gets no follow-up.
     */
    final int SUCCESS = 0x00;
    final int ERROR_FILE = 0x01;
    final int ERROR_EOF = 0x02;
    final int ERROR_LENGTH = 0x03;
    final int ERROR_DATA = 0x04;
    final int ERROR_COMMAND = 0x05;
    final int ERROR_DEVICE = 0x06;
    final int ERROR_VERSION = 0x07;
    final int ERROR_CHECKSUM = 0x08;
    final int ERROR_ARRAY = 0x09;
    final int ERROR_ROW = 0x0a;
    final int ERROR_BOOTLOADER = 0x0b;
    final int ERROR_APPLICATION = 0x0c;
    final int ERROR_ACTIVE = 0x0d;
    final int ERROR_UNKNOW = 0x0f;
    final int ERROR_ABORT = 0xff;

    /**
     * Queue of command codes; its head is the command whose reply the listener expects next, and
     * the listener appends the follow-up command before removing the answered head.
     */
    ArrayList<Integer> commandArray;

    private CyadParser mCyad;

    /**
     * Row of mCyad being programmed; it moves forward only after that row's checksum matches.
     */
    int currentIndex = 0;

    NotificationManager mNotificationManager;
    NotificationCompat.Builder mBuilder;
    int mNotificationId = 1;
    private View mView;

    private Button appDownload;

    public CharacteristicManagerListener Listener;

    private String deviceAddress;

    /**
     * Set by startUpgrade; while true, the next disconnect counts as the planned restart and leads
     * to a reconnect instead of the lost-connection alert.
     */
    private boolean reconnect = false;

    AlertDialog alert;

    private boolean HANDLER_FLAG = true;
    //store handle references to GUI components

    private TextView mProgressText;
    private ProgressDialog mProgressDialog;
    private TextProgressBar mProgressTop;
    private Button mStopUpgradeButton;

    private RelativeLayout progBarLayoutTop;
    private TextView mFileNameTop;
    private int mProgressBarPosition =0;

    /**
     * Sets up the queue, the handler and the listener that runs the whole bootloader exchange; the
     * listener acts only once onResume registers it with BLEService.
     */
    public FirmwareUpgradeFragment(){
        commandArray = new ArrayList<Integer>();
        handler = new Handler();

        Listener = new CharacteristicManagerListener() {
            @Override
            public void didUpdateValueForCharacteristic(BluetoothGattCharacteristic characteristic) {
                // Replies on other characteristics are ignored; byte 1 of a bootloader reply is
                // its status.
                if (characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.BOOTLOADER_CHARACTERISTIC)) {
                    byte[] value = characteristic.getValue();

                    if (null != value) {
                        // On any non-SUCCESS status nothing is written and the head is not
                        // removed, so the exchange stops here.
                        if (value[1] == SUCCESS) {
                            if (commandArray.get(0) == 0x38) {
                                // Bytes 7 down to 4 are printed as unsigned hex pairs, so reply
                                // bytes 0x11 0x22 0x33 0x44 give "44332211", compared with the
                                // first 8 header characters.
                                String siliconIds = "";
                                for (int i=3; i>=0; i--)
                                {
                                    siliconIds += String.format("%02x", value[i+4]);
                                }
                                String siliconRev =String.format("%02x", value[8]);
                                // Programming starts only when both id and revision match the
                                // image; on a mismatch nothing is queued, so once the head is
                                // removed the exchange ends.
                                if (mCyad.SiliconId.equalsIgnoreCase(siliconIds) && mCyad.SiliconRev.equalsIgnoreCase(siliconRev)) {
                                    commandArray.add(0x32);
                                    byte[] packet =  BootLoaderCommands.createCommandPacket(0x32, 0x01, mCyad.Rows.get(0).ArrayId, null);
                                    BLEService.writeCharacteristic(GattAttributes.BOOTLOADER_SERVICE,GattAttributes.BOOTLOADER_CHARACTERISTIC,packet);
                                    showProgress("Get flash size...");
                                } else {
                                    showProgress("silicon compare failed!");
                                }

                            } else if (commandArray.get(0) == 0x32) {
                                // The reply to 0x32 is not read further; the row at currentIndex
                                // is sent with a length of its data bytes plus 3.
                                commandArray.add(0x39);
                                byte[] packet =  BootLoaderCommands.createCommandPacket(0x39, mCyad.Rows.get(currentIndex).Bytes.length+3, mCyad.Rows.get(0).ArrayId, mCyad.Rows.get(currentIndex));
                                BLEService.writeCharacteristic(GattAttributes.BOOTLOADER_SERVICE,GattAttributes.BOOTLOADER_CHARACTERISTIC,packet);
                            } else if (commandArray.get(0) == 0x39) {
                                // After a row is sent, 0x3a is sent for the same row and its reply
                                // carries the device's checksum for that row.
                                commandArray.add(0x3a);
                                byte[] packet =  BootLoaderCommands.createCommandPacket(0x3a, 3, mCyad.Rows.get(currentIndex).ArrayId, mCyad.Rows.get(currentIndex));
                                BLEService.writeCharacteristic(GattAttributes.BOOTLOADER_SERVICE,GattAttributes.BOOTLOADER_CHARACTERISTIC,packet);
                            } else if (commandArray.get(0) == 0x3a) {
                                byte rowchecksum = value[4];
                                CyadRow r = mCyad.Rows.get(currentIndex);
                                // expected row checksum: data checksum plus the row header bytes
                                byte rcs = (byte)(r.ChecksumData + r.ArrayId + r.RowNumber + (r.RowNumber>>8) +r.DataLength + (r.DataLength>>8));
                                // Only the low 8 bits count: checksum 0x5F, array 0, row 0x0012
                                // and length 0x0080 give 0x5F+0x12+0x80 = 0xF1, both sides
                                // compared as signed bytes.
                                if (rcs == rowchecksum) {
                                    currentIndex++;
                                    // While rows remain, the next one is sent with 0x39; after the
                                    // last row 0x31 is sent with no data, logged as the checksum
                                    // verification.
                                    if (currentIndex < mCyad.Rows.size()){
                                        commandArray.add(0x39);
                                        byte[] packet =  BootLoaderCommands.createCommandPacket(0x39, mCyad.Rows.get(currentIndex).Bytes.length+3, mCyad.Rows.get(0).ArrayId, mCyad.Rows.get(currentIndex));
                                        BLEService.writeCharacteristic(GattAttributes.BOOTLOADER_SERVICE,GattAttributes.BOOTLOADER_CHARACTERISTIC,packet);

                                        Log.v("IamIPS","Program row" + currentIndex);
                                    }
                                    else
                                    {
                                        commandArray.add(0x31);
                                        byte[] packet =  BootLoaderCommands.createCommandPacket(0x31, 0, mCyad.Rows.get(0).ArrayId, null);
                                        BLEService.writeCharacteristic(GattAttributes.BOOTLOADER_SERVICE,GattAttributes.BOOTLOADER_CHARACTERISTIC,packet);
                                        Log.v("IamIPS","verify check sum");
                                    }
                                }
                                else
                                {
                                    // On a mismatch nothing is queued, so the exchange stops at
                                    // this row and currentIndex keeps pointing at it.
                                    Log.v("IamIPS","check sum failed");
                                    showProgress("row checksum failed!");
                                }

                                // Runs on both branches, so after a failed row the bar still shows
                                // the count of confirmed rows.
                                showProgress(currentIndex, mCyad.Rows.size());
                            } else if (commandArray.get(0) == 0x31) {
                                commandArray.add(0x31);
                                byte[] packet =  BootLoaderCommands.createCommandPacket(0x3b, 0, 0, null);
                                BLEService.writeCharacteristic(GattAttributes.BOOTLOADER_SERVICE,GattAttributes.BOOTLOADER_CHARACTERISTIC,packet);

                                Log.v("IamIPS","Verify application");
                            }
                            // Dropping the answered head leaves the just-queued command as the one
                            // the next reply is matched against.
                            commandArray.remove(0);
                        }
                    }
                }
            }

            @Override
            public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {

            }

            @Override
            public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {

            }

            @Override
            public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {

            }

            @Override
            public void disconnectPeripheral() {

                // Planned restart: after 100 ms on the handler, reconnect to the address saved by
                // startUpgrade and, on success, start the transfer; a failed reconnect is only
                // logged.
                if (reconnect)
                {
                    Log.v("IamIPS","Reconnect...delay...");

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("IamIPS","Reconnect...");
                            showProgress("Reconnecting...");
                            BLEService.connectDevice(deviceAddress, getActivity(), new CompletionBlock() {
                                @Override
                                public void Completion(boolean status, Exception e) {
                                    if (status)
                                    {
                                        Log.v("IamIPS","Reconnect Succeed, start transfer");
                                        startTransfer();
                                    }
                                    else
                                        Log.v("IamIPS","Reconnect failed");
                                }
                            });
                        }
                    }, 100);

                    reconnect = false;
                }
                else {

                    // Unplanned disconnect: pending BLE operations are cleared and a
                    // connection-lost alert is shown, both on the handler thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BLEService.clearQueue();
                            Utils.connectionLostalerbox(getActivity(), alert);
                        }
                    });
                }

            }
        };
    }

    private static BluetoothGattService mservice;
    public FirmwareUpgradeFragment create (BluetoothGattService service){
        mservice = service;
        return new FirmwareUpgradeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_ble_upgrade, container, false);
        // Runs first because showProgress uses the notification manager and builder it creates.
        initializeNotification();
        mProgressTop = (TextProgressBar) mView.findViewById(R.id.upgrade_progress_bar_top);

        mView.findViewById(R.id.ota_app_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUpgrade();
            }
        });
        return mView;
    }

    private void startUpgrade(){
        deviceAddress = BLEService.mBluetoothDeviceAddress;

        // ask the device to restart; the transfer starts after it reconnects
        BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_FACTORY_CHANNEL,new byte[]{GattAttributes.FACTORY_HEAD, GattAttributes.FACTORY_KEY});
        BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_FACTORY_CHANNEL,new byte[]{GattAttributes.FACTORY_BLE_UPDATE});

        showProgress("Restarting Device...");
        reconnect = true;
    }

    private void startTransfer(){
        // Notifications are enabled before any command, since every reply is handled in
        // didUpdateValueForCharacteristic.
        BLEService.setNotification(GattAttributes.BOOTLOADER_SERVICE,GattAttributes.BOOTLOADER_CHARACTERISTIC,true);
        // Firmware is read from blue_ips_bootloadable.cyacd in an IamIPS folder at the top of
        // external storage.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "IamIPS" + File.separator + "blue_ips_bootloadable.cyacd" );
        try {
            mCyad = new CyadParser(file);
        } catch (IOException e) {
            // A read failure returns before anything is queued or written, so no bootloader
            // command is sent.
            showProgress("firmware file read failed!");
            return;
        }

        // enter the bootloader; its reply carries the silicon id and revision
        commandArray.add(0x38);
        // 0x38 was queued just before this write, so the head is already set when the reply comes
        // back.
        byte[] packet =  BootLoaderCommands.createCommandPacket(0x38, 0, 0, null);
        BLEService.writeCharacteristic(GattAttributes.BOOTLOADER_SERVICE,GattAttributes.BOOTLOADER_CHARACTERISTIC,packet);

        showProgress("Enter bootloader...");

    }

    /**
     * Uses fields set by initializeGUIElements, so that must run first or these calls hit null
     * references.
     */
    private void updateGUI(int updateOption){
        switch (updateOption){
            case mApplicationUpgrade:
                appDownload.setSelected(true);
                appDownload.setPressed(true);
                appDownload.setEnabled(false);
                mProgressText.setVisibility(View.VISIBLE);
                mProgressText.setEnabled(false);
                mStopUpgradeButton.setVisibility(View.VISIBLE);
                progBarLayoutTop.setVisibility(View.VISIBLE);
                progBarLayoutTop.setEnabled(false);
                mProgressText.setText(getActivity().getResources().getText(R.string.ota_file_read));
                mProgressBarPosition = 1;
                break;
        }

    }

    @Override
    public void onDestroy() {

        HANDLER_FLAG = false;
        // Registered again in every onResume, so replies drive this fragment from its first resume
        // until it is destroyed.
        BLEService.unregisterCharacteristicListener(Listener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        BLEService.registerCharacteristicListener(Listener);
    }


    private void initializeGUIElements(){
        // Needs mView from onCreateView; the progress text, stop button and progress layout start
        // hidden and disabled.
        LinearLayout parentProgress = (LinearLayout)mView.findViewById(R.id.parent_ota_type);
        appDownload = (Button)mView.findViewById(R.id.ota_app_download);
        mProgressText = (TextView) mView.findViewById(R.id.file_status);
        mProgressTop = (TextProgressBar) mView.findViewById(R.id.upgrade_progress_bar_top);
        mFileNameTop = (TextView) mView.findViewById(R.id.upgrade_progress_bar_top_filename);
        mStopUpgradeButton = (Button)mView.findViewById(R.id.stop_upgrade_button);
        mProgressDialog = new ProgressDialog(getActivity());

        progBarLayoutTop = (RelativeLayout) mView.findViewById(R.id.progress_bar_top_rel_lay);

        mProgressText.setVisibility(View.INVISIBLE);
        mStopUpgradeButton.setVisibility(View.INVISIBLE);
        progBarLayoutTop.setVisibility(View.INVISIBLE);

        mProgressText.setEnabled(false);
        mProgressText.setClickable(false);
        progBarLayoutTop.setEnabled(false);
        progBarLayoutTop.setClickable(false);
    }

    private void initializeNotification(){
        // Needs the fragment to be attached, since it reads the activity for the system service
        // and builder.
        mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(getActivity());

        mBuilder.setSmallIcon(R.drawable.settings).setContentTitle(getResources().getString(R.string.ota_notification_title))
                .setAutoCancel(false).setContentText(getResources().getString(R.string.ota_notification_ongoing));

    }

    /**
     * Updates the progress shown in the upgrade notification.
     * @param limit
     * @param progress
     */
    public void setProgress(NotificationManager mNotificationManager, NotificationCompat.Builder mBuilder, int limit, int progress, boolean finish, int mNotificationId){
        // The boolean is passed as setProgress's indeterminate flag; notify with the same id
        // replaces the earlier notification.
        mBuilder.setProgress(limit, progress, finish);
        mNotificationManager.notify(mNotificationId, mBuilder.build());
    }

    /**
     * Sets the bar from row counts and the notification as a percentage; for i = 3 and max = 8,
     * 3/8*100 = 37.5 becomes 37 and the text shows "37%".
     */
    private void showProgress(float i, float max){
        mProgressTop.setProgress((int)i);
        mProgressTop.setMax((int)max);
        mProgressTop.setProgressText(((int)(i/max * 100)) + "%");
        setProgress(mNotificationManager, mBuilder, 100, (int)(i / max *100f), false, mNotificationId);
    }

    private void showProgress(final String input){
        // The text update is posted to handler; the notification bar is reset to 0 of 100
        // directly.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mProgressTop.setProgressText(input);
            }
        });
        setProgress(mNotificationManager, mBuilder, 100, 0, false, mNotificationId);
    }
}
