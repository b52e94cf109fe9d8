/*
 * Replaces the binder object in PowerManager's private mService field with a dynamic proxy. From
 * then on, calls through that manager pass through PowerManagerProxy, which wraps the original
 * service object.
 */
package com.taobao.monitor.olympic.plugins.wakelock;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.logger.Logger;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import java.lang.reflect.Proxy;

public class PowerManagerHook {
    private static final String TAG = "PowerManagerHook";

    public void start() {
        Log.d(TAG, "start Hook PowerManagerHook...");
        try {
            Context context = Global.instance().context();
            PowerManager manager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            ObjectInvoker invoker = ObjectInvoker.wrap(manager);
            // The original service object has to be read before the field is overwritten below.
            // Otherwise the proxy would have nothing to delegate to.
            Object oriService = invoker.get("mService").toObject();
            PowerManagerProxy proxy = new PowerManagerProxy(oriService);
            // The proxy implements the hidden IPowerManager interface, which is looked up by name
            // at run time.
            Object mService = Proxy.newProxyInstance(
                    getClass().getClassLoader(),
                    new Class[]{Class.forName("android.os.IPowerManager")},
                    proxy);
            invoker.set("mService", mService);
            Logger.d(TAG, "Hook IPowerManager success");
        } catch (Exception e) {
            Logger.d(TAG, "Hook IPowerManager failed");
            Logger.throwException(e);
        }
    }
}
