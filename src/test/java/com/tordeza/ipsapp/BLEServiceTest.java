/*
 * Exercises BLEService's single operation queue against the Wheel stub from AppHost: each test
 * connects, queues reads and writes on the run-mode characteristic, and checks the order in which
 * the writes reach the wheel.
 */
package com.tordeza.ipsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.stubs.Wheel;
import com.tordeza.ipsapp.utils.GattAttributes;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class BLEServiceTest extends AppHost {
    private static final String SERVICE = GattAttributes.EWHEEL_SERVICE, RUN_MODE = GattAttributes.EWHEEL_RUN_MODE;

    private void connect() {
        boolean[] connected = {false};
        BLEService.connectDevice(Wheel.ADDRESS, RuntimeEnvironment.getApplication(), (status, e) -> connected[0] = status);
        until(() -> connected[0]);
    }

    /**
     * Joins the first byte of every write the wheel recorded on "900b", in order, so writes of 0,
     * 2 and 1 read as "021".
     */
    private String sent() {
        StringBuilder s = new StringBuilder();
        for (byte[] b : wheel.written("900b")) {
            s.append(b[0]);
        }
        return s.toString();
    }

    @Test
    public void oneOperationIsOutAtATimeAndAnImmediateWriteGoesFirst() {
        connect();
        BLEService.writeCharacteristic(SERVICE, RUN_MODE, (byte) 0);
        BLEService.readCharacteristic(SERVICE, RUN_MODE);
        BLEService.writeCharacteristic(SERVICE, RUN_MODE, (byte) 1);
        BLEService.writeCharacteristicImmed(SERVICE, RUN_MODE, (byte) 2);
        // Before run() only the first write is out; afterwards the immediate write of 2 has jumped
        // ahead of the queued 1, and the read adds no write.
        assertEquals("0", sent());
        run(100);
        assertEquals("021", sent());
    }

    @Test
    public void clearQueueDropsWhatWaitsAndARefusedCallDoesNotStall() {
        connect();
        BLEService.writeCharacteristic(SERVICE, RUN_MODE, (byte) 0);
        BLEService.writeCharacteristic(SERVICE, RUN_MODE, (byte) 1);
        BLEService.clearQueue();
        run(100);
        assertEquals("0", sent());

        // A read of a UUID the service lacks must not block the queue: the next write is out
        // before any run().
        BLEService.readCharacteristic(SERVICE, "0000ffff-0000-1000-8000-00805f9b34fb");
        BLEService.writeCharacteristic(SERVICE, RUN_MODE, (byte) 3);
        assertEquals("03", sent());
    }
}
