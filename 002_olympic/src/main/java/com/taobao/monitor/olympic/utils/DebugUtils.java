/*
 * Reports whether debug behaviour applies. The "isDebuggable" switch must be on, defaulting to
 * true, and the app must be built debuggable. The package check is computed once and cached.
 */
package com.taobao.monitor.olympic.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.common.Switcher;

public class DebugUtils {

    private static Boolean sIsDebugPackage = null;

    public static boolean isDebuggable(){
        return isSwitcherOpen() && isDebugPackage();
    }

    /**
     * On the first call this reads FLAG_DEBUGGABLE from the application info. Any failure, such as
     * a null context, caches false for good.
     */
    public static boolean isDebugPackage(){
        if(sIsDebugPackage != null){
            return sIsDebugPackage;
        }
        try {
            Context context = Global.instance().context();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            sIsDebugPackage = (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (Exception e) {
            sIsDebugPackage = false;
        }
        return sIsDebugPackage;
    }

    private static boolean isSwitcherOpen(){
        return Switcher.value("isDebuggable", true);
    }
}
