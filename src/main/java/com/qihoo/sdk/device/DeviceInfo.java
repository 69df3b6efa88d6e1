/*
 * Reads one device identifier for each DeviceIdType from Android system services, settings or
 * Build. Every failure and every missing value becomes an empty string, so callers can join or
 * hash results without checking for null.
 */
package com.qihoo.sdk.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qihoo.channel.Md5Util;

/**
 * Device ids read from the Android APIs; "" where one is unavailable, never null.
 */
public class DeviceInfo {
    public enum DeviceIdType { IMEI, M2, AndroidID, SerialNo, MAC }

    public static String getDeviceId(Context context, DeviceIdType type) {
        String id = null;
        try {
            switch (type) {
                case IMEI:
                    id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    break;
                case M2:
                    // M2 calls this method again for IMEI, Android id and serial, then hashes the
                    // three joined together. Because no part is ever null, a missing part adds
                    // nothing to the joined text.
                    id = Md5Util.md5(getDeviceId(context, DeviceIdType.IMEI)
                            + getDeviceId(context, DeviceIdType.AndroidID) + getDeviceId(context, DeviceIdType.SerialNo));
                    break;
                case AndroidID:
                    id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    break;
                case SerialNo:
                    // A serial equal to Build.UNKNOWN is reported as empty, like any other missing
                    // id.
                    id = Build.UNKNOWN.equals(Build.SERIAL) ? "" : Build.SERIAL;
                    break;
                case MAC:
                    id = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                            .getConnectionInfo().getMacAddress();
                    break;
            }
        } catch (Exception e) {
            // Any exception, such as a missing permission or a missing system service, makes the
            // id empty.
            id = null;
        }
        return id == null ? "" : id;
    }
}
