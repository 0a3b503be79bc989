/*
 * Tells whether a service class runs in this app by matching its class name against
 * ActivityManager's list of running services, asked for with no limit and stopping at the first
 * match.
 */
package kr.or.valvivel.watc.common;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtil {
    /**
     * Whether ActivityManager lists the service as running in this app.
     */
    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) App.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
