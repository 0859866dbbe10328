/*
 * Reads the device IMEI through TelephonyManager and turns every failure into an empty string, so
 * callers never receive null.
 */
package device.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceIdentity {
    /**
     * The phone's IMEI, or an empty string when the phone state permission is missing or the
     * system keeps the IMEI from apps (Android 10 and up).
     */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing telephony service gives null here, and that null becomes the empty string
            // below.
            String imei = tm == null ? null : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }
}
