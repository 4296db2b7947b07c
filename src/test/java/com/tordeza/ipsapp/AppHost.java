/*
 * Base for Robolectric tests that start HomePageActivity against a fresh Wheel for each test and
 * drive it through its screens. Tests advance the paused main looper in 50 ms steps while real
 * time passes for other threads. They poll conditions until the expected fragment and its values
 * appear. After each test the activity is destroyed, SpeedFragment's monitor is stopped and the
 * static BLE connection is dropped, so no connection carries into the next test.
 */
package com.tordeza.ipsapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tordeza.ipsapp.backgroundservices.BLEService;
import com.tordeza.ipsapp.fragments.SettingsFragment;
import com.tordeza.ipsapp.fragments.SpeedFragment;
import com.tordeza.ipsapp.stubs.Wheel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app against the wheel stand-in, as a rider would start it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    protected Wheel wheel;
    protected ActivityController<HomePageActivity> controller;
    protected HomePageActivity home;

    @Before
    public void startWheel() throws Exception {
        wheel = new Wheel();
    }

    @After
    public void stopApp() {
        // A test may already have destroyed the activity, and destroying it twice is skipped.
        if (controller != null && !home.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        SpeedFragment.stopMonitor();
        // BLEService state is static and outlives the activity. Without this, a later test would
        // inherit the connection and its queue.
        BLEService.disconnect();
    }

    /** Starts HomePageActivity and runs until the dashboard shows its values. */
    protected void startHome() {
        controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        home = controller.get();
        // A non-empty run mode shows that a reply from the wheel reached the dashboard, not just
        // that the fragment was added.
        until(() -> top() instanceof SpeedFragment && !text(R.id.txtRunMode).isEmpty());
    }

    /** Opens Settings from the dashboard and runs until the wheel's values show. */
    protected void openSettings() {
        startHome();
        click(R.id.btnSettings);
        until(() -> top() instanceof SettingsFragment && !text(R.id.txtTemperature).isEmpty()
                && !text(R.id.txtSN).isEmpty() && !text(R.id.txtDriverVersion).isEmpty());
    }

    protected Fragment top() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected View view(int id) {
        return top().getView().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        // The 200 ms give the click's queued writes and their replies time to run.
        run(200);
    }

    /** The last value the app wrote to the wheel's characteristic ("9000"). */
    protected byte[] last(String id) {
        // Null means the app never wrote to that characteristic.
        List<byte[]> written = wheel.written(id);
        return written.isEmpty() ? null : written.get(written.size() - 1);
    }

    protected static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    /** Lets the app's clock run, with time for its timers, tasks and HTTP calls. */
    protected static void run(long millis) {
        // Each 50 ms step also sleeps 10 ms of real time, so threads outside the looper can
        // progress. For example, run(200) is four steps and 40 ms of real sleep.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static void until(BooleanSupplier condition) {
        // Gives up after 400 rounds of 100 ms, which is 40 s of looper time and about 8 s of
        // sleep, and then the assert fails.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            run(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
