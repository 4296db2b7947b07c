/*
 * Starts the app as its users do, under Robolectric, its host here: the wheel and update-service
 * stand-ins, then SplashPage through its launcher intent. It lets the clock run through the
 * splash, the scan and the connection, prints what the dashboard shows and saves a picture of it
 * as target/dashboard.png. Run by the README's start command; it checks nothing itself.
 */
package com.tordeza.ipsapp.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tordeza.ipsapp.HomePageActivity;
import com.tordeza.ipsapp.R;
import com.tordeza.ipsapp.SplashPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Wheel();
        UpdateServer server = new UpdateServer(app, Files.createTempDirectory("firmware").toFile());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashPage.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent home = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(HomePageActivity.class, home).setup().get();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        View root = activity.findViewById(R.id.container);
        System.out.println("Dashboard of the wheel " + activity.getSharedPreferences("BLE_Device", 0).getString("DeviceName", "?"));
        int[] ids = {R.id.spPanel, R.id.txtPower, R.id.txtBattary, R.id.txtCurrentMileage, R.id.txtTotalMileage, R.id.txtRunMode};
        String[] names = {"speed (km/h)", "power", "battery", "trip", "total mileage", "run mode"};
        for (int i = 0; i < ids.length; i++) {
            System.out.printf("  %-14s %s%n", names[i], ((TextView) root.findViewById(ids[i])).getText());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/dashboard.png");
        server.stop();
    }
}
