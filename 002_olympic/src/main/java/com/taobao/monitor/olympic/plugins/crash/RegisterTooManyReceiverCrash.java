/*
 * Explains the receiver-limit AssertionError by counting the app's registered broadcast receivers
 * per class name. It finds the framework's receiver table by reflection, through the application's
 * loaded-APK field. It reads the table while holding the table's own lock. It returns one entry
 * whose value is the text of the counts map; any other throwable gives null.
 */
package com.taobao.monitor.olympic.plugins.crash;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;

import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

import java.util.HashMap;
import java.util.Map;

public class RegisterTooManyReceiverCrash implements CrashInterceptor {

    @Override
    public Map<String, String> uncaughtException(Thread thread, Throwable throwable) {
        if (throwable instanceof AssertionError
                && "Register too many Broadcast Receivers".equals(throwable.getMessage())) {
            Application application = (Application) Global.instance().context();
            ObjectInvoker loadedApkInvoker = ObjectInvoker.wrap(application).get("mLoadedApk");
            ArrayMap<Context, ArrayMap<BroadcastReceiver, ?>> mReceivers = loadedApkInvoker.get("mReceivers").toObject();
            // Locking the table itself means registrations synchronized on the same object cannot
            // change it mid-scan.
            synchronized (mReceivers) {
                return analysisBroadcastReceiver(mReceivers);
            }
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Map<String, String> analysisBroadcastReceiver(ArrayMap<Context, ArrayMap<BroadcastReceiver, ?>> mReceivers) {
        HashMap<String, Integer> registerMap = new HashMap<String, Integer>();
        // Outer keys are contexts and inner keys are receivers, so one receiver class registered
        // from two contexts ends as {MyReceiver=2}.
        for (int i = 0; i < mReceivers.size(); i++) {
            ArrayMap<BroadcastReceiver, ?> rs = mReceivers.valueAt(i);
            for (int j = 0; j < rs.size(); j++) {
                BroadcastReceiver receiver = rs.keyAt(j);
                String name = receiver.getClass().getName();
                Integer count = registerMap.get(name);
                if (count == null) {
                    registerMap.put(name, 1);
                } else {
                    registerMap.put(name, count + 1);
                }
            }
        }
        //registerMap 哪些广播注册太多
        HashMap<String, String> ret = new HashMap<String, String>();
        ret.put("TooManyBroadcast", registerMap.toString());
        return ret;
    }
}
