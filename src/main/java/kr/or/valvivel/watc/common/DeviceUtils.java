/*
 * Holds a version-aware check of whether the screen is interactive, plus a shared date pattern
 * string.
 */
package kr.or.valvivel.watc.common;

import android.os.Build;
import android.os.PowerManager;

public class DeviceUtils {
    public static boolean isScreenInteractive(PowerManager powerManager) {
        // isInteractive exists from API 20; older versions fall back to isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return powerManager.isInteractive();
        } else {
            return powerManager.isScreenOn();
        }
    }

    public static String dateFormat = "yyyyMMdd";
}
