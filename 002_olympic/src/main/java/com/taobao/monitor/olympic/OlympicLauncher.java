/*
 * Starts the monitor when run, but only on API 23 and above. It first loads the persisted switches
 * from SharedPreferences into Switcher, and on API 26–28 it runs the transaction-size plugin. It
 * then draws a random sample. Only a hit installs the app lifecycle, the debug switch, the
 * performance, thread and VM policies, the violation sender and, if a marker file exists, the
 * message-looper hook. Switcher is the state these steps share: initSwitcher must fill it before
 * condition and getSample read it.
 */
package com.taobao.monitor.olympic;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taobao.monitor.olympic.common.Constants;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.common.Switcher;
import com.taobao.monitor.olympic.logger.Logger;
import com.taobao.monitor.olympic.plugins.block.MessageLooperPluginImpl;
import com.taobao.monitor.olympic.plugins.critical.CriticalPlugin;
import com.taobao.monitor.olympic.plugins.critical.TransactionTooLargePlugin;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;
import com.taobao.monitor.olympic.sender.TBSender;
import com.taobao.monitor.olympic.utils.DebugUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class OlympicLauncher implements Runnable {

  private static final String TAG = "OlympicLauncher";
  private final Application mApplication;
  private final Map<String, Object> mParams;

  /**
   * Both arguments are required; a null for either throws IllegalArgumentException. Only the
   * "isDebuggable" and "appVersion" keys of params are read.
   */
  public OlympicLauncher(Application application, Map<String, Object> params) {
    if (application == null || params == null) {
      throw new IllegalArgumentException("application or params must not null!");
    }
    this.mApplication = application;
    this.mParams = params;
  }

  public void run() {
    // Set before anything else, because OlympicOrangeLauncher reads this context when it persists
    // remote updates.
    Global.instance().setContext(mApplication);    //设置全局上下文
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {        //SDK版本不低于23
      //初始化
      initSwitcher();
      Log.e(TAG, "Init Start");

      // O and P are API 26 and 28, so this runs regardless of the sampling result.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        CriticalPlugin plugin = new TransactionTooLargePlugin();
        plugin.execute();
      }

      //采样命中后再初始化
      if (condition()) {
        Global.instance().initAppLifecycle();
        initParams();
        initOlympicCore();
        initSender();
        initMessageLooper();
        Log.e(TAG, "Init Success");
      }
    }
  }

  /**
   * hook MessageLooper的实现类
   */
  private void initMessageLooper() {
    // The hook is enabled only when this file exists; if it is absent, nothing happens.
    File tokenFile = new File("/data/local/tmp/.olympic_message_looper_hook");
    if (tokenFile.exists()) {
      new MessageLooperPluginImpl().execute();    //存在标记文件时才启用
    }
  }

  private void initSwitcher() {
    SharedPreferences sp = mApplication.getSharedPreferences(Constants.SHARE_PREFERENCES_NAME, Context.MODE_PRIVATE);
    try {
      // Any exception from the unchecked cast or from update is logged, and sampling continues
      // with the default values.
      Map<String, Object> data = (Map<String, Object>) sp.getAll();
      Switcher.update(data);
    } catch (Exception e) {
      Logger.throwException(e);
    }
  }

  /**
   * 采样
   */
  private boolean condition() {
    Random random = new Random();
    float sample = getSample();        //获取采样率，Debug包和开发版是1.0，灰度版默认0.005，正式版默认0
    Logger.e(TAG, sample);
    // nextFloat is in [0, 1), so a rate of 1 always hits and 0 never hits. A stored
    // "OlympicSample" switch overrides the computed rate; at 0.005, about 1 start in 200
    // initialises.
    return random.nextFloat() < Switcher.value("OlympicSample", sample);
  }

  private float getSample() {
    if (valueOf("isDebuggable", false) && DebugUtils.isDebugPackage()) {
      return 1;
    } else {
      String appVersion = valueOf("appVersion", "1.0.0.0");
      String[] splits = appVersion.split("\\.");
      if (splits.length > 3) {
        if (splits[3].length() > 3) {
          return 1;
        } else {
          return Switcher.value("GrayScaleExperiment", 0.005F);
        }
      }
      return Switcher.value("Release", 0.0F);
    }
  }


  private void initParams() {
    Map<String, Object> map = new HashMap<>();
    boolean isDebuggable = valueOf("isDebuggable", false); //是否开启Debug模式
    // Stored as a String, so Switcher readers see "true" or "false".
    map.put("isDebuggable", String.valueOf(isDebuggable));
    Switcher.update(map);
    // Logger follows DebugUtils.isDebuggable(), not the "isDebuggable" param written above.
    Logger.setDebug(DebugUtils.isDebuggable());
  }

  /**
   * 初始化策略
   */
  private void initOlympicCore() {
    // The "Performance" switch defaults to true, so the policy is installed unless it is
    // explicitly turned off.
    if (Switcher.value("Performance", true)) {    //默认开启
      OlympicPerformanceCompat.Policy.Builder performanceBuilder = new OlympicPerformanceCompat.Policy.Builder();
      OlympicPerformanceCompat.setPerformancePolicy(performanceBuilder.detectAll().build());
    }
    // The thread policy is always installed on the main thread: directly when already on it,
    // otherwise posted to run after run() returns.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      OlympicThreadCompat.Policy.Builder threadBuilder = new OlympicThreadCompat.Policy.Builder();
      OlympicThreadCompat.setPolicy(threadBuilder.detectAll().build());
    } else {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          OlympicThreadCompat.Policy.Builder threadBuilder = new OlympicThreadCompat.Policy.Builder();
          OlympicThreadCompat.setPolicy(threadBuilder.detectAll().build());
        }
      });
    }
    OlympicVmCompat.Policy.Builder vmBuilder = new OlympicVmCompat.Policy.Builder();
    vmBuilder.detectNonSdkApiUsage()
        .detectContentUriWithoutPermission()
        .detectLeakedClosableObjects()
        .detectLeakedRegistrationObjects()
        .detectLeakedSqlLiteObjects();
    OlympicVmCompat.setPolicy(vmBuilder.build());
  }

  private void initSender() {
    // The executor is set before the observer, so TBSender receives violations passed to
    // ViolationSubject.
    ViolationSubject.instance().setExecutor(Global.instance().executor());
    ViolationSubject.instance().setObserver(new TBSender());
  }

  private <T> T valueOf(String key, T defaultValue) {
    Object value = mParams.get(key);
    // Unchecked cast: a value of the wrong type fails with ClassCastException at the caller's
    // assignment, not here. A missing key yields the default.
    return value != null ? (T) value : defaultValue;
  }

}
