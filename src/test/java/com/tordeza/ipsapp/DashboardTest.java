/*
 * Drives the home screen through Robolectric against the simulated wheel kept by AppHost: splash
 * timing, remembering the scanned device, values from notifications and polling, the control
 * buttons and the bytes they write, colour editing on a light page, and recovery after a lost
 * connection. Tests start HomePageActivity, advance time with run() or wait with until(), and then
 * check views, toasts, started intents and the wheel's recorded writes for each characteristic.
 */
package com.tordeza.ipsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.tordeza.ipsapp.fragments.LightColorFragment;
import com.tordeza.ipsapp.fragments.SettingsFragment;
import com.tordeza.ipsapp.fragments.SpeedFragment;
import com.tordeza.ipsapp.stubs.Wheel;
import com.tordeza.ipsapp.view.PowerBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DashboardTest extends AppHost {

    @Test
    public void splashOpensHomePageAfterThreeSecondsUnlessBackIsPressed() {
        SplashPage splash = Robolectric.buildActivity(SplashPage.class).setup().get();
        assertFalse(splash.getActionBar().isShowing());
        // At 2900 ms nothing has started; the next 200 ms pass the three-second mark,
        // HomePageActivity is started and the splash finishes.
        run(2900);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        run(200);
        assertEquals(HomePageActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        SplashPage left = Robolectric.buildActivity(SplashPage.class).setup().get();
        // Pressing back cancels the pending start, so even 3500 ms later no activity is launched.
        left.onBackPressed();
        run(3500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void firstStartScansAndRemembersTheWheelLaterStartsConnectToIt() {
        startHome();
        // The first start scans, then stores the found device's address and name under the
        // "BLE_Device" preferences.
        assertEquals(Wheel.ADDRESS, home.getSharedPreferences("BLE_Device", 0).getString("DeviceAddress", ""));
        assertEquals("EWHEEL01", home.getSharedPreferences("BLE_Device", 0).getString("DeviceName", ""));
        controller.pause().stop().destroy();

        startHome();
        // On the second start no LE scan callback is registered and SpeedFragment is on top, so
        // the stored address is used directly.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(top() instanceof SpeedFragment);
    }

    @Test
    public void dashboardShowsNotifiedAndPolledValuesAndEachNewStatusOnce() {
        // The status is set before start, so its toast appears once as the home screen opens.
        wheel.set("status", "2");
        startHome();
        assertEquals("18.5", text(R.id.spPanel));
        assertEquals("42%", text(R.id.txtPower));
        assertEquals(42, ((PowerBar) view(R.id.pgrPower)).getProgress());
        assertEquals("87%", text(R.id.txtBattary));
        assertEquals("3.75 km", text(R.id.txtCurrentMileage));
        assertEquals("123.40 km", text(R.id.txtTotalMileage));
        assertEquals("Mode 2", text(R.id.txtRunMode));
        until(() -> "002 Status 2".equals(ShadowToast.getTextOfLatestToast()));

        // After the toasts are cleared, a speed change shows within 100 ms and the distance waits
        // for polling; no toast returns because the status is unchanged. Distances show two
        // decimals, so 4.5 becomes "4.50 km".
        ShadowToast.reset();
        wheel.set("speed", "31.5");
        run(100);
        assertEquals("31.5", text(R.id.spPanel));
        wheel.set("distance", "4.5");
        until(() -> text(R.id.txtCurrentMileage).equals("4.50 km"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void controlsWriteBeepLampAndLightModeAndOpenTheirScreens() {
        startHome();
        View beep = view(R.id.btnBeep);
        // Holding beep down writes 3 on "9000", and releasing it writes 2.
        touch(beep, MotionEvent.ACTION_DOWN);
        run(100);
        assertArrayEquals(new byte[]{3}, last("9000"));
        touch(beep, MotionEvent.ACTION_UP);
        run(100);
        assertArrayEquals(new byte[]{2}, last("9000"));

        View lamp = view(R.id.btnLamp);
        // Each lamp tap toggles: the first writes 0x0c and the second 0x08.
        for (byte expected : new byte[]{0x0c, 0x08}) {
            touch(lamp, MotionEvent.ACTION_DOWN);
            touch(lamp, MotionEvent.ACTION_UP);
            run(100);
            assertArrayEquals(new byte[]{expected}, last("9000"));
        }

        ViewPager lights = (ViewPager) view(R.id.btnLights);
        // The pager opens on item 1; tapping its child 1 moves it to item 2 and writes 2 on
        // "9009", which the wheel stores as light_mode.
        assertEquals(1, lights.getCurrentItem());
        View page = ((ViewGroup) lights).getChildAt(1);
        touch(page, MotionEvent.ACTION_DOWN);
        touch(page, MotionEvent.ACTION_UP);
        run(100);
        assertEquals(2, lights.getCurrentItem());
        assertArrayEquals(new byte[]{2}, last("9009"));
        assertEquals("2", wheel.get("light_mode"));

        click(R.id.btnMember);
        assertEquals(home.getString(R.string.feature_not_supported), ShadowToast.getTextOfLatestToast());

        // Share saves a screenshot as temporary_file.jpg in external storage before opening a
        // chooser.
        File shot = new File(Environment.getExternalStorageDirectory(), "temporary_file.jpg");
        click(R.id.btnShare);
        assertTrue(shot.length() > 0);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());

        click(R.id.btnSettings);
        assertTrue(top() instanceof SettingsFragment);
    }

    @Test
    public void longPressOnALightPageEditsItsColours() {
        startHome();
        ViewPager lights = (ViewPager) view(R.id.btnLights);
        // Holding a page for 1100 ms, past one second, opens the colour editor, whose first picker
        // starts at red.
        touch(lights.getChildAt(lights.getCurrentItem()), MotionEvent.ACTION_DOWN);
        run(1100);
        assertTrue(top() instanceof LightColorFragment);
        run(200);
        ColorPicker picker = (ColorPicker) view(R.id.picker1);
        assertEquals(Color.RED, picker.getColor());

        // drags the pointer a quarter turn round the wheel
        float centre = picker.getWidth() / 2f, radius = centre - picker.getResources().getDisplayMetrics().density * 18;
        // The drag starts to the right of the centre and ends below it, both points 18 dp in from
        // the view's edge.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, centre + radius, centre, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, centre, centre + radius, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, centre, centre + radius, 0));
        int colour = picker.getColor();
        assertTrue(colour != Color.RED);
        // After 600 ms the new colour is written on "9009" as 13 bytes led by 1. The & 0xff reads
        // each signed byte as 0–255, so a 200 held as -56 compares equal to Color.red's 200.
        run(600);
        byte[] written = last("9009");
        assertEquals(13, written.length);
        assertEquals(1, written[0]);
        assertEquals(Color.red(colour), written[1] & 0xff);
        assertEquals(Color.green(colour), written[2] & 0xff);
        assertEquals(Color.blue(colour), written[3] & 0xff);
        // The fourth entry of the wheel's stored colours is still ffffff.
        assertEquals("ffffff", wheel.get("colours").split(",")[3]);
    }

    @Test
    public void lostConnectionShowsOneDialogWhoseButtonRestartsAndReconnects() {
        startHome();
        click(R.id.btnSettings);
        // The link drops while settings are on top, and after 300 ms exactly one dialog is shown.
        wheel.drop();
        run(300);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The dialog's positive button finishes the activity. The intent it starts is fed to a new
        // HomePageActivity, which counts as reconnected once SpeedFragment is on top with a run
        // mode shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        assertTrue(home.isFinishing());

        Intent restart = shadowOf(home).getNextStartedActivity();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(HomePageActivity.class, restart).setup();
        home = controller.get();
        until(() -> top() instanceof SpeedFragment && !text(R.id.txtRunMode).isEmpty());
    }

}
