/*
 * Covers both firmware paths. The driver upgrade asks a local UpdateServer, which serves files
 * from a per-test temporary folder, for a newer version, then downloads it and writes it to the
 * wheel in chunks. The BLE upgrade reads a .cyacd file from external storage and programs it row
 * by row through the bootloader. addFirmware writes a file and starts the server on first use,
 * stopServer shuts it after each test, and checkVersion waits until the version screen's progress
 * bar is gone before results are read.
 */
package com.tordeza.ipsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import com.tordeza.ipsapp.firmware.FirmwareUpgradeFragment;
import com.tordeza.ipsapp.fragments.DriverVersionFragment;
import com.tordeza.ipsapp.fragments.UpgradeFragment;
import com.tordeza.ipsapp.stubs.UpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

public class UpgradeTest extends AppHost {
    @Rule
    public TemporaryFolder firmware = new TemporaryFolder();
    /**
     * Stays null until addFirmware runs, so a test that adds no file checks against no server at
     * all.
     */
    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void addFirmware(String name, byte[] data) throws Exception {
        Files.write(new File(firmware.getRoot(), name).toPath(), data);
        if (server == null) {
            server = new UpdateServer(RuntimeEnvironment.getApplication(), firmware.getRoot());
        }
    }

    private void checkVersion() {
        click(R.id.rowDriverVersion);
        until(() -> top() instanceof DriverVersionFragment && view(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void versionCheckTellsNoAnswerUpToDateOrTheUpdateOffered() throws Exception {
        openSettings();
        checkVersion();
        // With no server the check gets no answer.
        assertEquals(home.getString(R.string.check_no_response), text(R.id.txtInfo));
        home.onBackPressed();

        addFirmware("driver_1.2.0.7.bin", new byte[]{1});
        checkVersion();
        assertEquals(home.getString(R.string.check_no_update), text(R.id.txtInfo));
        assertEquals("1.2.0.7", text(R.id.txtVersion));
        home.onBackPressed();

        // moving: the restart hint instead of the upgrade, until ten taps unlock it
        addFirmware("driver_1.2.0.9.bin", new byte[]{1});
        checkVersion();
        assertEquals(home.getString(R.string.check_have_update, "1.2.0.9"), text(R.id.txtInfo));
        assertEquals(View.VISIBLE, view(R.id.txtRestartDoOperation).getVisibility());
        // The button stays hidden before each of the ten taps and appears after the tenth.
        for (int i = 0; i < 10; i++) {
            assertEquals(View.GONE, view(R.id.btnUpgrade).getVisibility());
            view(R.id.parent).performClick();
        }
        assertEquals(View.VISIBLE, view(R.id.btnUpgrade).getVisibility());
    }

    @Test
    public void driverUpgradeWritesTheCheckedFileThenItsChecksumAndRestarts() throws Exception {
        byte[] data = new byte[95];
        // Each byte differs from its neighbours (3, 10, 17, ...), so a lost, doubled or reordered
        // chunk changes the joined writes.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7 + 3);
        }
        addFirmware("driver_1.2.0.9.bin", data);
        // Distance 0 makes the wheel still, so the upgrade button is available without the ten
        // taps.
        wheel.set("distance", "0");
        openSettings();
        checkVersion();
        click(R.id.btnUpgrade);
        until(() -> top() instanceof UpgradeFragment && view(R.id.btnOK).getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.upgrade_finished), text(R.id.txtStatus));
        ProgressBar bar = (ProgressBar) view(R.id.barDownload);
        // The bar counts five steps for the 95 bytes, and the wheel reports the checksum of the
        // joined chunks as good.
        assertEquals(5, bar.getMax());
        assertEquals(5, bar.getProgress());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (byte[] chunk : wheel.written("900f")) {
            received.write(chunk);
        }
        assertArrayEquals(data, received.toByteArray());
        assertEquals("95 bytes, checksum good", wheel.get("upgrade"));

        click(R.id.btnOK);
        assertTrue(home.isFinishing());
        // OK clears the stored device address to "" and restarts HomePageActivity.
        assertEquals("", home.getSharedPreferences("BLE_Device", 0).getString("DeviceAddress", null));
        assertEquals(HomePageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void driverUpgradeTellsWhenTheFileCannotBeFetched() throws Exception {
        // the service hands back the file's URL with the space unencoded: every download gets a 404
        addFirmware("driver 1.2.0.9.bin", new byte[]{1, 2, 3});
        wheel.set("distance", "0");
        openSettings();
        checkVersion();
        click(R.id.btnUpgrade);
        until(() -> top() instanceof UpgradeFragment && text(R.id.txtStatus).equals(home.getString(R.string.check_no_response)));
        // A failed download leaves nothing written on "900f".
        assertTrue(wheel.written("900f").isEmpty());
    }

    /** A three-row firmware file for the bootloader; row badRow carries a wrong checksum. */
    private static String cyacd(int badRow) {
        StringBuilder cyacd = new StringBuilder("1E9602AA0000\n");
        for (int row = 0; row < 3; row++) {
            // Each line holds array id 01, a row number, length 0x0010 and sixteen data bytes. The
            // checksum is the two's complement of their byte sum: for row 0, 1 + 0 + 16 + 120 (the
            // bytes 0 to 15) = 137, written as -137 & 0xff = 0x77. badRow adds 1 to the sum, so
            // its checksum comes out one lower.
            int sum = 1 + row + 16 + (row == badRow ? 1 : 0);
            StringBuilder line = new StringBuilder(String.format(":01%04X0010", row));
            for (int i = 0; i < 16; i++) {
                line.append(String.format("%02X", row * 16 + i));
                sum += row * 16 + i;
            }
            cyacd.append(line).append(String.format("%02X\n", -sum & 0xff));
        }
        return cyacd.toString();
    }

    /** Puts the firmware file in place (none for null), starts the BLE upgrade and returns its progress bar. */
    private ProgressBar startBleUpgrade(String cyacd) throws Exception {
        openSettings();
        File file = new File(Environment.getExternalStorageDirectory(), "IamIPS/blue_ips_bootloadable.cyacd");
        if (cyacd != null) {
            Files.write(file.toPath(), cyacd.getBytes());
        } else {
            file.delete();
        }
        click(R.id.rowBleVersion);
        assertTrue(top() instanceof FirmwareUpgradeFragment);
        click(R.id.ota_app_download);
        return (ProgressBar) view(R.id.upgrade_progress_bar_top);
    }

    @Test
    public void bleFirmwareIsProgrammedRowByRowThroughTheBootloader() throws Exception {
        ProgressBar bar = startBleUpgrade(cyacd(-1));
        // The bar moves one step per row, so both it and the wheel's row count reach 3.
        until(() -> bar.getProgress() == 3);
        assertEquals(3, bar.getMax());
        assertEquals("3", wheel.get("rows"));
        // the last packet leaves the bootloader
        run(500);
        // Index 1 is the command byte that follows the start byte, as in FirmwareTest's packet
        // layout.
        assertEquals(0x3b, last("0001")[1]);
        // a device refuses to post a notification without a small icon
        NotificationManager notifications = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getAllNotifications().get(0).getSmallIcon());
    }

    @Test
    public void bleUpgradeStopsWithAMessageOnAWrongRowChecksum() throws Exception {
        ProgressBar bar = startBleUpgrade(cyacd(1));
        // The message is read from the bar's private mText field; progress stops at 1, with row 0
        // done and row 1 rejected.
        until(() -> "row checksum failed!".equals(ReflectionHelpers.getField(bar, "mText")));
        assertEquals(1, bar.getProgress());
    }

    @Test
    public void bleUpgradeStopsWithAMessageWhenTheFileIsMissing() throws Exception {
        ProgressBar bar = startBleUpgrade(null);
        until(() -> "firmware file read failed!".equals(ReflectionHelpers.getField(bar, "mText")));
        // No bootloader packet is ever written on "0001".
        assertNull(last("0001"));
    }
}
