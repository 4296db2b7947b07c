/*
 * Keeps one GATT connection in static state. connectDevice drops any earlier connection and
 * reports to its CompletionBlock once, either when services are discovered or when the attempt
 * fails. Each read, write and notification switch is wrapped as an Operation and queued. sendNext
 * takes operations out under the mQueue lock, and the GattCallback's completion callbacks call
 * operationDone to release the next one. mGatt, mCallback, mBusy and mSending are shared by every
 * calling thread. A disconnect after a successful connect clears the queue and is passed to every
 * registered listener.
 */
package com.tordeza.ipsapp.backgroundservices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.tordeza.ipsapp.utils.GattAttributes;

import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one connection to the wheel, shared by every screen through static calls.
 *
 * Android's GATT takes one operation at a time, so reads, writes, notification switches and
 * descriptor writes wait in one queue: the next goes out when the previous one's callback comes,
 * or at once when the call was refused. Callers use it from the main thread, timer threads and
 * AsyncTasks, so the queue is guarded by its own lock. Replies go to every registered listener.
 */
public class BLEService {

    private static final String TAG = "BLEService";

    /**
     * Only connectDevice writes this, and it keeps the last requested address even after a
     * disconnect or a failed attempt.
     */
    public static String mBluetoothDeviceAddress;

    /**
     * Copy-on-write lets callbacks iterate over the listeners while screens register or unregister
     * on other threads, without a ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<CharacteristicManagerListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Also serves as the lock that guards mBusy and mSending.
     */
    private static final LinkedList<Operation> mQueue = new LinkedList<>();
    /** An operation is out and its callback has not come yet. */
    private static boolean mBusy = false;
    /** A thread is sending the queued operations; others leave the work to it. */
    private static boolean mSending = false;
    /**
     * Volatile because a callback thread sets it while sendNext reads it on any thread. It is
     * stored both by connectDevice and by onConnectionStateChange.
     */
    private static volatile BluetoothGatt mGatt;
    /** Only the latest connection's callback is heard; one that was dropped or replaced is ignored. */
    private static volatile GattCallback mCallback;

    /** One queued GATT call; true when it went out and a callback will follow. */
    private interface Operation {
        boolean start(BluetoothGatt gatt);
    }

    public static void connectDevice(String address, Context context, CompletionBlock block) {
        // Closes the previous connection and empties its queue first, so operations meant for the
        // old wheel never reach the new one.
        disconnect();
        mBluetoothDeviceAddress = address;
        GattCallback callback = new GattCallback(block);
        // Set before connectGatt, so callbacks that arrive during that call already pass the
        // mCallback == this check.
        mCallback = callback;
        try {
            BluetoothGatt gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, callback);
            if (gatt == null) {
                throw new IllegalStateException("connectGatt refused " + address);
            }
            // A callback may set mGatt before connectGatt returns. A failure or a newer
            // connectDevice may also replace mCallback. In either case the returned object is not
            // stored.
            if (mCallback == callback && mGatt == null) {
                mGatt = gatt;
            }
        } catch (Exception e) {
            // Any later callback from this attempt is then ignored, so the block hears only this
            // one result.
            mCallback = null;
            block.Completion(false, e);
        }
    }

    public static void disconnect() {
        // Read once, so the close below acts on the connection being dropped even if mGatt changes
        // meanwhile.
        BluetoothGatt gatt = mGatt;
        // Cleared first, so the dropped connection's own disconnect callback, and any reply still
        // in flight, is ignored.
        mCallback = null;
        mGatt = null;
        synchronized (mQueue) {
            mQueue.clear();
            // The operation that was out will never report back, so mBusy is reset here, or the
            // queue would stall after reconnecting. A thread still in the sendNext loop will find
            // the queue empty and stop.
            mBusy = false;
        }
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public static void registerCharacteristicListener(CharacteristicManagerListener listener) {
        // Registering the same listener twice still delivers each event to it once.
        mListeners.addIfAbsent(listener);
    }

    public static void unregisterCharacteristicListener(CharacteristicManagerListener listener) {
        mListeners.remove(listener);
    }

    public static void readCharacteristic(final String service, final String characteristic) {
        enqueue(new Operation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = find(gatt, service, characteristic);
                // Returns false when the service or characteristic is absent, for example before
                // discovery, so sendNext moves on without waiting for a callback.
                return c != null && gatt.readCharacteristic(c);
            }
        }, false);
    }

    public static void writeCharacteristic(String service, String characteristic, byte value) {
        writeCharacteristic(service, characteristic, new byte[]{value});
    }

    public static void writeCharacteristic(String service, String characteristic, byte[] value) {
        enqueue(write(service, characteristic, value), false);
    }

    /** Goes ahead of everything queued, for taps that must not wait behind polling. */
    public static void writeCharacteristicImmed(String service, String characteristic, byte value) {
        // Several immediate writes come out newest first. With [A, B] queued, immediate X and then
        // Y give [Y, X, A, B].
        enqueue(write(service, characteristic, new byte[]{value}), true);
    }

    public static void setNotification(final String service, final String characteristic, final boolean enable) {
        enqueue(new Operation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = find(gatt, service, characteristic);
                // Enabling locally only routes incoming notifications to this client. The
                // descriptor write asks the wheel to send them, so both steps form one operation,
                // and the descriptor write's callback releases the queue.
                if (c == null || !gatt.setCharacteristicNotification(c, enable)) {
                    return false;
                }
                BluetoothGattDescriptor d = c.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                if (d == null) {
                    return false;
                }
                d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(d);
            }
        }, false);
    }

    public static void writeDescriptor(final String service, final String characteristic, final String descriptor, final byte[] value) {
        enqueue(new Operation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = find(gatt, service, characteristic);
                // The descriptor string goes through UUID.fromString, which throws
                // IllegalArgumentException if it is malformed. sendNext catches that and treats
                // the operation as not started.
                BluetoothGattDescriptor d = c == null ? null : c.getDescriptor(UUID.fromString(descriptor));
                if (d == null) {
                    return false;
                }
                d.setValue(value);
                return gatt.writeDescriptor(d);
            }
        }, false);
    }

    /** Drops what waits; an operation already out still gets its callback. */
    public static void clearQueue() {
        synchronized (mQueue) {
            // Unlike disconnect, this leaves mBusy set, because the operation already out will
            // still clear it in its callback.
            mQueue.clear();
        }
    }

    private static Operation write(final String service, final String characteristic, final byte[] value) {
        return new Operation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = find(gatt, service, characteristic);
                if (c == null) {
                    return false;
                }
                // The value sits in this closure until the operation's turn comes. Two queued
                // writes to the same characteristic object therefore each send their own value.
                c.setValue(value);
                return gatt.writeCharacteristic(c);
            }
        };
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, String service, String characteristic) {
        BluetoothGattService s = gatt.getService(UUID.fromString(service));
        return s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
    }

    private static void enqueue(Operation operation, boolean first) {
        synchronized (mQueue) {
            if (first) {
                mQueue.addFirst(operation);
            } else {
                mQueue.add(operation);
            }
        }
        // Called outside the lock. If another thread is already sending, this returns at once, and
        // that thread's loop picks up the new operation.
        sendNext();
    }

    /** The previous operation's callback came: the next one may go. */
    private static void operationDone() {
        synchronized (mQueue) {
            mBusy = false;
        }
        sendNext();
    }

    /**
     * Sends queued operations one at a time. A callback that comes inside the call only marks the
     * operation done, and this loop sends the next, so the stack does not grow with the queue.
     */
    private static void sendNext() {
        synchronized (mQueue) {
            // Only one thread runs the loop at a time. Others return here and rely on the loop's
            // next pass to see what they added.
            if (mSending) {
                return;
            }
            mSending = true;
        }
        while (true) {
            Operation operation;
            BluetoothGatt gatt;
            synchronized (mQueue) {
                // The empty check and the clearing of mSending happen under one hold of the lock.
                // An operation enqueued at the same moment is either seen here, or its thread
                // finds mSending false and starts its own loop.
                if (mBusy || mQueue.isEmpty()) {
                    mSending = false;
                    return;
                }
                operation = mQueue.poll();
                // If mGatt is null (no connection yet, or disconnected), the polled operation is
                // dropped, not kept for later.
                gatt = mGatt;
                // Set before start, because the callback can arrive on another thread while start
                // is still running. That callback's operationDone clears mBusy, and this loop then
                // sends the next operation.
                mBusy = true;
            }
            boolean started = false;
            try {
                started = gatt != null && operation.start(gatt);
            } catch (RuntimeException e) {
                Log.w(TAG, "GATT call failed", e);
            }
            // A refused or throwing call brings no callback. mBusy is cleared here so the loop
            // goes on to the next operation.
            if (!started) {
                synchronized (mQueue) {
                    mBusy = false;
                }
            }
        }
    }

    private static class GattCallback extends BluetoothGattCallback {
        /**
         * Non-null only until the connection attempt has been reported. After that, disconnects go
         * to the listeners instead.
         */
        private CompletionBlock mBlock;

        GattCallback(CompletionBlock block) {
            mBlock = block;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (mCallback != this) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // Stored here too, because connectGatt can call back before it returns, and
                // connectDevice then skips storing it.
                mGatt = gatt;
                if (!gatt.discoverServices()) {
                    failed(gatt, new IllegalStateException("service discovery refused"));
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A drop before service discovery counts as a failed connect and goes to the
                // block. Listeners hear only about drops after a successful connect.
                if (mBlock != null) {
                    failed(gatt, new IllegalStateException("connection failed, status " + status));
                    return;
                }
                disconnect();
                for (CharacteristicManagerListener listener : mListeners) {
                    listener.disconnectPeripheral();
                }
            }
        }

        /**
         * mBlock is taken and cleared before the call, and disconnect clears mCallback, so later
         * events cannot report a second time. The explicit close covers a gatt that was never
         * stored in mGatt.
         */
        private void failed(BluetoothGatt gatt, Exception e) {
            CompletionBlock block = mBlock;
            mBlock = null;
            disconnect();
            gatt.close();
            block.Completion(false, e);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A null mBlock means the result was already reported, so a repeated discovery does
            // nothing.
            if (mCallback != this || mBlock == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failed(gatt, new IllegalStateException("service discovery failed, status " + status));
                return;
            }
            CompletionBlock block = mBlock;
            mBlock = null;
            block.Completion(true, null);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mCallback != this) {
                return;
            }
            // A failed read reaches no listener, but the queue still moves on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (CharacteristicManagerListener listener : mListeners) {
                    listener.didUpdateValueForCharacteristic(characteristic);
                }
            }
            operationDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not queued operations, so they never call operationDone or release
            // the queue.
            if (mCallback != this) {
                return;
            }
            for (CharacteristicManagerListener listener : mListeners) {
                listener.didUpdateValueForCharacteristic(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mCallback != this) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (CharacteristicManagerListener listener : mListeners) {
                    listener.didWriteValueForCharacteristic(characteristic);
                }
            }
            operationDone();
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mCallback != this) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (CharacteristicManagerListener listener : mListeners) {
                    listener.didUpdateValueForDescriptor(descriptor);
                }
            }
            operationDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mCallback != this) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (CharacteristicManagerListener listener : mListeners) {
                    listener.didWriteValueForDescriptor(descriptor);
                }
            }
            operationDone();
        }
    }
}
