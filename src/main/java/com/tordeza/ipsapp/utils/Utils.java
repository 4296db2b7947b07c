package com.tordeza.ipsapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.tordeza.ipsapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

/**
 * Decodes the wheel's little-endian values and holds the small helpers the screens share.
 */
public class Utils {

    /** The connection-lost dialog on screen, so that several screens reporting one drop show it once. */
    private static AlertDialog mConnectionLostDialog;
    private static Activity mConnectionLostActivity;

    public static float getFloat(byte[] data) {
        return getFloat(data, 0);
    }

    public static float getFloat(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static short getShort(byte[] data, int offset) {
        return ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /** Each byte as one char. */
    public static char[] getChars(byte[] data) {
        char[] chars = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            chars[i] = (char) (data[i] & 0xff);
        }
        return chars;
    }

    /** The bytes as unsigned decimals joined by dots: {1,2,0,7} gives "1.2.0.7". */
    public static String getVersion(byte[] data, int offset, int length) {
        StringBuilder version = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                version.append('.');
            }
            version.append(data[i] & 0xff);
        }
        return version.toString();
    }

    /** Two decimals with a dot, whatever the locale. */
    public static String getFloatString(float value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /** The byte sum modulo 256. */
    public static byte checkSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        return (byte) sum;
    }

    /** A new array of exactly length bytes: data at its start, zero-filled or cut. */
    public static byte[] fillBytes(byte[] data, int length) {
        return Arrays.copyOf(data, length);
    }

    /** Saves what the view shows as temporary_file.jpg at the root of external storage. */
    public static void screenShotMethod(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(Environment.getExternalStorageDirectory(), "temporary_file.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Log.w("Utils", "screenshot not saved", e);
        }
    }

    /**
     * Tells the rider that the connection to the wheel is lost; the button restarts the activity,
     * which connects again. Callers may be on Bluetooth threads.
     */
    public static void connectionLostalerbox(final Activity activity, final AlertDialog alert) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || (alert != null && alert.isShowing())
                        || (mConnectionLostActivity == activity && mConnectionLostDialog.isShowing())) {
                    return;
                }
                mConnectionLostActivity = activity;
                mConnectionLostDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.alert_message_connect_title)
                        .setMessage(R.string.alert_message_connect)
                        .setCancelable(false)
                        .setPositiveButton(R.string.alert_message_reconnect, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = activity.getIntent();
                                activity.finish();
                                activity.startActivity(intent);
                            }
                        }).show();
            }
        });
    }
}
