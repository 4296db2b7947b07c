/*
 * Checks the settings screen against the simulated wheel: the values shown, the rename, run mode
 * and top speed dialogs, the current log file, the hidden cell-voltage screen and balance
 * calibration. Tests open it with openSettings(), act through clicks and the latest AlertDialog,
 * and check both the views and the bytes the wheel recorded for each characteristic.
 */
package com.tordeza.ipsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import com.tordeza.ipsapp.fragments.BalanceAdjustFragment;
import com.tordeza.ipsapp.fragments.BattaryCellsFragment;
import com.tordeza.ipsapp.fragments.CurrentFragment;
import com.tordeza.ipsapp.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class SettingsTest extends AppHost {

    /**
     * Returns Robolectric's most recently created AlertDialog; the tests call this after each
     * click that opens one.
     */
    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsShowTheWheelsValues() {
        openSettings();
        assertEquals("EWHEEL01", text(R.id.txtDeviceName));
        assertEquals("Single wheel 14in", text(R.id.txtVehicleType));
        assertEquals("680 WH", text(R.id.txtBattaryWH));
        assertEquals("SN2016A000123", text(R.id.txtSN));
        assertEquals("1.0.3.2", text(R.id.txtBleVersion));
        assertEquals("16", text(R.id.txtBattaryCells));
        assertEquals("Mode 2", text(R.id.txtRunMode));
        assertEquals("25 km/h", text(R.id.txtTopSpeed));
        assertEquals("87", text(R.id.txtBattaryLevel));
        assertEquals("66.40", text(R.id.txtBattaryVoltage));
        assertEquals("1.2.0.7", text(R.id.txtDriverVersion));
        assertEquals("36.50", text(R.id.txtTemperature));
    }

    @Test
    public void renameRunModeAndTopSpeedAreWrittenToTheWheel() {
        openSettings();
        // "Wheel 2-go!" loses its space, dash and exclamation mark, leaving the eight characters
        // "Wheel2go"; "#- !" leaves none.
        for (String name : new String[]{"Wheel 2-go!", "#- !"}) {
            click(R.id.rowDeviceName);
            ((EditText) dialog().findViewById(R.id.txtDeviceName)).setText(name);
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            run(200);
        }
        // the name as 8 bytes; the name that filters down to nothing is not sent
        assertEquals(1, wheel.written("903a").size());
        assertArrayEquals("Wheel2go".getBytes(), last("903a"));
        assertEquals("Wheel2go", wheel.get("name"));
        assertEquals("Wheel2go", text(R.id.txtDeviceName));

        click(R.id.rowRunMode);
        // Item 2 writes byte 2 on "900b" but shows "Mode 3", because items count from zero and
        // labels from one.
        shadowOf(dialog()).clickOnItem(2);
        run(200);
        assertArrayEquals(new byte[]{2}, last("900b"));
        assertEquals("Mode 3", text(R.id.txtRunMode));

        click(R.id.rowTopSpeed);
        // Five speeds are offered by default; the last, item 4, writes 40 and shows "40 km/h".
        assertEquals(5, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(4);
        run(200);
        assertArrayEquals(new byte[]{40}, last("900a"));
        assertEquals("40 km/h", text(R.id.txtTopSpeed));
    }

    @Test
    public void topSpeedOffersTwoChoicesUpTo50km() {
        // With mileage at 50 only two speeds are offered, and the first writes 12.
        wheel.set("mileage", "50");
        openSettings();
        click(R.id.rowTopSpeed);
        assertEquals(2, dialog().getListView().getCount());
        shadowOf(dialog()).clickOnItem(0);
        run(200);
        assertArrayEquals(new byte[]{12}, last("900a"));
    }

    @Test
    public void currentLogShowsTheCurrentAndWritesItToAFile() throws Exception {
        openSettings();
        click(R.id.txtBattaryLevel);
        assertTrue(top() instanceof CurrentFragment);
        // The fragment keeps reading the current until 3.25 shows. The log then holds one file
        // named by fourteen digits, with every line "3.25".
        until(() -> text(R.id.lblCurrent).equals("3.25"));
        click(R.id.btnWrite);
        File[] logs = new File(Environment.getExternalStorageDirectory(), "IamIPS").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("\\d{14}\\.txt"));
        List<String> lines = Files.readAllLines(logs[0].toPath());
        assertTrue(!lines.isEmpty() && lines.stream().allMatch("3.25"::equals));
    }

    @Test
    public void fiveTapsOnTheVoltageShowTheCellsAndATapReadsThemAgain() {
        openSettings();
        // Four taps leave settings on top; the fifth opens the cell screen, which is ready once
        // the sixteenth cell has a value.
        for (int i = 0; i < 4; i++) {
            click(R.id.txtBattaryVoltage);
        }
        assertTrue(top() instanceof SettingsFragment);
        click(R.id.txtBattaryVoltage);
        until(() -> top() instanceof BattaryCellsFragment && !text(R.id.txtV16).isEmpty());
        assertEquals("4.15", text(R.id.txtV1));
        assertEquals("4.12", text(R.id.txtV13));
        assertEquals("4.15", text(R.id.txtV16));

        // New cell voltages show after a tap on the parent, without run(), formatted with two
        // decimals.
        wheel.set("cell_voltages", String.join(",", Collections.nCopies(16, "3.9")));
        click(R.id.parent);
        assertEquals("3.90", text(R.id.txtV1));
    }

    @Test
    public void balanceShowsTheRestartHintWhileMovingAndCalibratesWhenStill() {
        // The wheel's preset distance counts as moving, so the restart hint shows and start is
        // hidden.
        openSettings();
        click(R.id.rowBalance);
        assertTrue(top() instanceof BalanceAdjustFragment);
        assertEquals(home.getString(R.string.restart_do_operation), text(R.id.txtDesc));
        assertEquals(View.GONE, view(R.id.btnStart).getVisibility());
        home.onBackPressed();
        run(200);

        // With distance 0 the wheel is still. Start writes 1 on "900c", save writes 2 and the
        // finished text shows, and OK returns to settings.
        wheel.set("distance", "0");
        click(R.id.rowBalance);
        assertEquals(home.getString(R.string.balance_adjust_start_description), text(R.id.txtDesc));
        click(R.id.btnStart);
        assertArrayEquals(new byte[]{1}, last("900c"));
        click(R.id.btnSave);
        assertArrayEquals(new byte[]{2}, last("900c"));
        assertEquals(home.getString(R.string.balance_adjust_finished), text(R.id.txtDesc));
        click(R.id.btnOK);
        assertTrue(top() instanceof SettingsFragment);
    }
}
