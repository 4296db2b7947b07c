/*
 * Shows and edits the connected vehicle's settings over Bluetooth LE through the static BLEService
 * calls. onCreateView inflates the layout and wires the row clicks, either to dialogs that write a
 * characteristic or to sub-fragments added on top of R.id.container. onResume registers Delegate
 * and asks for a batch of characteristic reads. The replies come back through Delegate and are
 * posted onto handler, which fills the views and caches run mode, top speed and driver version in
 * fields that the dialogs later read back. The top-speed row gets its click listener only after
 * the mileage reply arrives.
 */
package com.tordeza.ipsapp.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordeza.ipsapp.R;
import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.backgroundservices.CharacteristicManagerListener;
import com.tordeza.ipsapp.firmware.FirmwareUpgradeFragment;
import com.tordeza.ipsapp.utils.GattAttributes;
import com.tordeza.ipsapp.utils.Utils;
import com.tordeza.ipsapp.utils.VehicleInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Fragment for the settings screen; its own state is the cached view references plus the last run
 * mode and top speed reported by the device.
 */
public class SettingsFragment extends Fragment {

    /**
     * Kept so the Delegate runnables can look up rows (vehicle type, temperature, versions) that
     * have no field of their own.
     */
    View mRootView;
    ViewGroup mContainer;
    TextView mRunMode;
    TextView mMaxSpeed;
    TextView mDeviceName;
    TextView mBattaryLevel;
    TextView mBattaryVoltage;
    /**
     * Set only by the 900e reply and handed to DriverVersionFragment as an argument, so it stays
     * null until that read has answered.
     */
    String mDriverVersion;

    /**
     * Zero-based index into R.array.run_mode, used both as the checked item in the run-mode dialog
     * and as the byte written back.
     */
    byte bRunMode;
    /**
     * Holds a speed value (12, 20, 25, 30 or 40 when known), not a list index; speedToOption turns
     * it into the dialog's checked position.
     */
    byte bMaxSpeed;

    /**
     * Counts taps on the voltage label; it only grows, so the fifth tap and every tap after it
     * opens the battery cells screen.
     */
    int bCellsClick = 0;

    /**
     * Passed to Utils.connectionLostalerbox when the peripheral disconnects.
     */
    AlertDialog alert;
    /**
     * Created together with the fragment; every Delegate callback posts its view work here instead
     * of touching views on the Bluetooth callback thread.
     */
    Handler handler = new Handler();

    /**
     * Builds the top-speed choices; only a mileage above 50 yields the full R.array.top_speed
     * list, and otherwise just its first two entries. For example, a mileage of 30 gives options 0
     * and 1, which optionToSpeed maps to 12 and 20.
     */
    private String [] getSpeedOptions(float mileage)
    {
        String [] opts = getResources().getStringArray(R.array.top_speed);
        if(mileage > 50 ) {

        } else {
            // Copies by index, so R.array.top_speed must hold at least two entries or this loop
            // throws.
            String [] filteredOpts = new String[2];
            for(int i=0;i<filteredOpts.length;i++) {
                filteredOpts[i]=opts[i];
            }
            opts = filteredOpts;
        }

        return opts;
    }

    /**
     * Maps a speed byte to its position in R.array.top_speed, e.g. 25 gives 2 and 40 gives 4; this
     * must stay the inverse of optionToSpeed.
     */
    private int speedToOption(int speed)
    {
        switch (speed)
        {
            case 12:
                return 0;
            case 20:
                return 1;
            case 25:
                return 2;
            case 30:
                return 3;
            case 40:
                return 4;
        }
        // Any speed not listed, including 0 before a read, falls back to position 1, so the dialog
        // and the label then show the 20 entry.
        return 1;
    }

    /**
     * Inverse of speedToOption, e.g. position 3 gives 30; an out-of-range position falls back to
     * 20, which matches the fallback above.
     */
    private int optionToSpeed(int option)
    {
        switch (option)
        {
            case 0:
                return 12;
            case 1:
                return 20;
            case 2:
                return 25;
            case 3:
                return 30;
            case 4:
                return 40;
        }
        return 20;
    }
    /**
     * Ignores the instance it is called on and returns a new, argument-less fragment.
     */
    public SettingsFragment create()
    {
        return new SettingsFragment();
    }
    /**
     * Only wires views and listeners; no device values are read here, as that waits for onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);
        mRootView = rootView;

        mContainer = container;

        View parent = rootView.findViewById(R.id.parent);

        // An empty click listener on the root makes it consume taps, so touches do not fall
        // through to fragments stacked underneath in the same container.
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        View imgBack = rootView.findViewById(R.id.setting_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // One shared press effect: it dims a row's background on press and restores full opacity
        // on release or cancel.
        View.OnTouchListener tl = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.getBackground().setAlpha(0x88);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.getBackground().setAlpha(0xFF);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.getBackground().setAlpha(0xFF);
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the row's click listener still
                // fires after the alpha change.
                return false;
            }
        };

        View rowDeviceName = rootView.findViewById(R.id.rowDeviceName);
        mDeviceName = (TextView)rootView.findViewById(R.id.txtDeviceName);
        rowDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a new dialog view on every tap, so the text box never keeps text from an
                // earlier edit.
                final View EntryView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_device_name, null);

                final EditText editText = (EditText) EntryView.findViewById(R.id.txtDeviceName);
                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                        // Reads the whole current text and filters it; setText is only called when
                        // filtering changed something, which keeps the watcher from recursing
                        // without end.
                        String editable = editText.getText().toString();
                        String str = stringFilter(editable);
                        if(!editable.equals(str)){
                            editText.setText(str);
                            // Moves the cursor to the end, because setText would otherwise reset
                            // it to the start.
                            editText.setSelection(str.length());
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }

                    // Removes every character that is not an ASCII letter or digit, then trims;
                    // for example "Ab c-1" becomes "Abc1".
                    public String stringFilter(String str)throws PatternSyntaxException {
                        // 设置需要过滤的元素的正则表达式
                        String regEx = "[^a-zA-Z0-9]";//过滤除英文和数字
                        Pattern p = Pattern.compile(regEx);
                        Matcher m = p.matcher(str);
                        return m.replaceAll("").trim();
                    }

                });

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.title_change_device_name))
                        .setView(EntryView)
                        .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Trimmed again before the empty check, so an entry that filters
                                // down to nothing is neither sent nor shown.
                                String NewName = editText.getText().toString().trim();
                                if (!NewName.isEmpty()) {

                                    // The name's default-charset bytes go through Utils.fillBytes
                                    // with 8 before being written to characteristic 903a of the
                                    // vehicle service.
                                    BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE,
                                            GattAttributes.EWHEEL_DEVICE_NAME,
                                            Utils.fillBytes(NewName.getBytes(),8));

                                    // The label is updated right away instead of waiting for a
                                    // read-back, so it shows the new name even before the device
                                    // confirms the write.
                                    mDeviceName.setText(NewName);
                                }

                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.alert_message_exit_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.dismiss();

                            }
                        }).show();
            }
        });


        View rowRunMode = rootView.findViewById(R.id.rowRunMode);
        mRunMode = (TextView)rootView.findViewById(R.id.txtRunMode);
        rowRunMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The array order has to match the run-mode byte the device uses, because the
                // index is written as-is and read back as an index.
                final String [] options = getResources().getStringArray(R.array.run_mode);
                builder.setTitle(R.string.title_run_mode);
                // bRunMode is whatever the last 900b read or choice set, so before any read the
                // first entry is preselected.
                builder.setSingleChoiceItems(options, bRunMode, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mRunMode.setText(options[i]);
                        bRunMode = (byte)i;

                        // Sends the chosen index as a single byte to 900b; the label and cache
                        // change first and do not wait for the write to be acknowledged.
                        BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE,
                                GattAttributes.EWHEEL_RUN_MODE,
                                (byte)i);
                        dialogInterface.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                builder.show();
            }
        });

        // The click handler for this row is attached later by the 9005 reply, because the speed
        // options depend on the mileage.
        View rowTopSpeed = mRootView.findViewById(R.id.rowTopSpeed);
        mMaxSpeed = (TextView)mRootView.findViewById(R.id.txtTopSpeed);


        mBattaryLevel = (TextView)rootView.findViewById(R.id.txtBattaryLevel);
        mBattaryLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                // Added rather than replaced, so this fragment stays under the new one, and the
                // back stack entry lets Back pop it off again.
                CurrentFragment currentFragment = new CurrentFragment().create();
                fragmentManager.beginTransaction().add(R.id.container,currentFragment).addToBackStack(null).commit();
            }
        });
        mBattaryVoltage = (TextView)rootView.findViewById(R.id.txtBattaryVoltage);
        mBattaryVoltage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing but this counter guards the cells screen, so each tap from the fifth on
                // adds one more fragment to the stack.
                bCellsClick++;
                if(bCellsClick>=5)
                {
                    FragmentManager fragmentManager = getFragmentManager();
                    BattaryCellsFragment battaryCellsFragment = new BattaryCellsFragment().create();
                    fragmentManager.beginTransaction().add(R.id.container,battaryCellsFragment).addToBackStack(null).commit();
                }
            }
        });

        View rowDriverVersion = rootView.findViewById(R.id.rowDriverVersion);
        rowDriverVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                DriverVersionFragment driverVersionFragment = new DriverVersionFragment().create();
                Bundle bundle = new Bundle();
                // The driver version is passed under this key; if 900e has not answered yet, the
                // value is null.
                bundle.putString("com.tordeza.ipsapp.EXTRA_DRIVER_VERSION",mDriverVersion);
                driverVersionFragment.setArguments(bundle);
                fragmentManager.beginTransaction().add(R.id.container,driverVersionFragment).addToBackStack(null).commit();
            }
        });

        View rowBleVersion = rootView.findViewById(R.id.rowBleVersion);
        rowBleVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                // Built with its constructor directly, unlike the other sub-screens, which use
                // their create() methods.
                FirmwareUpgradeFragment firmwareUpgradeFragment = new FirmwareUpgradeFragment();
                fragmentManager.beginTransaction().add(R.id.container,firmwareUpgradeFragment).addToBackStack(null).commit();
            }
        });


        View rowBalance = rootView.findViewById(R.id.rowBalance);
        rowBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                BalanceAdjustFragment balanceAdjustFragment = new BalanceAdjustFragment().create();
                fragmentManager.beginTransaction().add(R.id.container,balanceAdjustFragment).addToBackStack(null).commit();
            }
        });


        // The press effect is applied to these rows only; the two battery labels react to clicks
        // but get no dimming.
        rowDeviceName.setOnTouchListener(tl);
        rowRunMode.setOnTouchListener(tl);
        rowTopSpeed.setOnTouchListener(tl);
        rowDriverVersion.setOnTouchListener(tl);
        rowBalance.setOnTouchListener(tl);

        return rootView;
    }


    /**
     * Registers Delegate and requests every value shown on this screen each time the fragment
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The reads are only issued when the fragment now in R.id.container is a SettingsFragment,
        // so resuming under another screen sends no requests.
        Fragment current = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        if(current instanceof  SettingsFragment) {
            // Registers before issuing reads, so no reply can arrive ahead of the listener.
            BLEService.registerCharacteristicListener(Delegate);
            // Device name is read from the generic access service; all the other reads use the
            // vehicle's own service.
            BLEService.readCharacteristic(GattAttributes.GENERIC_ACCESS_SERVICE,GattAttributes.DEVICE_NAME);
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_VEHICLE_INFO);
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_RUN_MODE);
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_MAX_SPEED);
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_BATTARY_LEVEL);
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_DRIVER_VERSION);
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_DRIVER_TEMPERATURE);
            BLEService.readCharacteristic(GattAttributes.EWHEEL_SERVICE,GattAttributes.EWHEEL_TOTAL_MILEAGE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistered only here, so Delegate keeps getting callbacks while a sub-screen covers
        // this fragment.
        BLEService.unregisterCharacteristicListener(Delegate);
        super.onDestroy();
    }

    /**
     * Receives BLEService callbacks, matches characteristics by UUID string without regard to
     * case, and updates views on handler's thread.
     */
    public CharacteristicManagerListener Delegate = new CharacteristicManagerListener() {

        @Override
        public void disconnectPeripheral() {

            // Clearing the queue and showing the alert both run on handler's thread, since the
            // alert needs getActivity() and the UI.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BLEService.clearQueue();
                    Utils.connectionLostalerbox(getActivity(), alert);
                }
            });
        }

        @Override
        public void didUpdateValueForCharacteristic(final BluetoothGattCharacteristic characteristic) {
            // Each runnable captures this array reference, so the bytes are read when the runnable
            // runs, not when the callback fires.
            final  byte[] value = characteristic.getValue();

            // A null value is dropped, so such a characteristic leaves the screen as it was.
            if(value!=null) {

                // The name bytes are decoded with the platform default charset and shown as they
                // are.
                if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.DEVICE_NAME)) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceName.setText(new String(value));
                        }
                    });
                } else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_VEHICLE_INFO)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // VehicleInfo parses the packed 900d payload; vehicle type, capacity
                            // in WH, serial number, BLE version and cell count are then shown from
                            // its fields.
                            VehicleInfo vehicleInfo = new VehicleInfo(value);
                            ((TextView)mRootView.findViewById(R.id.txtVehicleType)).setText(vehicleInfo.VehicleType);
                            ((TextView)mRootView.findViewById(R.id.txtBattaryWH)).setText(vehicleInfo.BattaryWH+" WH");
                            ((TextView)mRootView.findViewById(R.id.txtSN)).setText(vehicleInfo.SN);
                            ((TextView)mRootView.findViewById(R.id.txtBleVersion)).setText(vehicleInfo.BLEVersion);
                            ((TextView)mRootView.findViewById(R.id.txtBattaryCells)).setText(String.valueOf(vehicleInfo.BattaryCells));
                        }
                    });
                } else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_DRIVER_VERSION)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Utils.getVersion reads the version from offsets 0 to 4 of the reply;
                            // the text is cached for the driver-version screen and also shown in
                            // its row.
                            mDriverVersion = Utils.getVersion(value, 0, 4);
                            ((TextView) mRootView.findViewById(R.id.txtDriverVersion)).setText(mDriverVersion);
                        }
                    });
                } else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_RUN_MODE)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The first byte is used directly as an index into R.array.run_mode,
                            // so it has to lie inside that array.
                            mRunMode.setText(getResources().getStringArray(R.array.run_mode)[value[0]]);
                            bRunMode = value[0];
                        }
                    });
                } else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_MAX_SPEED)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The first byte is a speed, so it goes through speedToOption before
                            // indexing the labels; a speed of 30 shows entry 3.
                            mMaxSpeed.setText(getResources().getStringArray(R.array.top_speed)[speedToOption(value[0])]);
                            bMaxSpeed = value[0];
                        }
                    });
                } else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_DRIVER_TEMPERATURE)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView)mRootView.findViewById(R.id.txtTemperature)).setText(Utils.getFloatString(Utils.getFloat(value)));
                        }
                    });
                } else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_BATTARY_LEVEL)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // One payload holds both values: byte 0 is the battery level and a
                            // float starting at offset 1 is the voltage.
                            mBattaryLevel.setText(""+value[0]);
                            mBattaryVoltage.setText(Utils.getFloatString(Utils.getFloat(value,1)));
                        }
                    });
                } else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_BATTERIES_VOLTAGE)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 9007 is never requested in onResume, so this branch only runs if the
                            // service delivers that characteristic on its own.
                            mBattaryVoltage.setText(Utils.getFloatString(Utils.getFloat(value)));
                        }
                    });
                } else if(characteristic.getUuid().toString().equalsIgnoreCase(GattAttributes.EWHEEL_TOTAL_MILEAGE)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The mileage is captured once per reply, so each new 9005 value
                            // replaces the listener with one that uses the latest mileage.
                            final float totalMileage = Utils.getFloat(value);
                            mRootView.findViewById(R.id.rowTopSpeed).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    // Options are rebuilt on every tap from the captured mileage,
                                    // so the list length can be two or the full array.
                                    final String [] options = getSpeedOptions(totalMileage);
                                    builder.setTitle(R.string.title_max_speed);
                                    // The checked position comes from the cached speed, e.g.
                                    // bMaxSpeed 25 preselects position 2.
                                    builder.setSingleChoiceItems(options, speedToOption(bMaxSpeed), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            mMaxSpeed.setText(options[i]);
                                            // The cache holds the speed rather than the index, so
                                            // the next dialog can map it back with speedToOption.
                                            bMaxSpeed = (byte) optionToSpeed(i);

                                            BLEService.writeCharacteristic(GattAttributes.EWHEEL_SERVICE,
                                                    GattAttributes.EWHEEL_MAX_SPEED,
                                                    (byte)optionToSpeed(i));
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    builder.setNegativeButton(R.string.button_cancel, null);
                                    builder.show();
                                }
                            });
                        }
                    });

                }
            }
        }

        // Writes and descriptor events need no handling here; the screen changes its labels when
        // the user picks a value, not on write callbacks.
        @Override
        public void didWriteValueForCharacteristic(BluetoothGattCharacteristic characteristic) {

        }

        @Override
        public void didUpdateValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }

        @Override
        public void didWriteValueForDescriptor(BluetoothGattDescriptor descriptor) {

        }
    };
}
