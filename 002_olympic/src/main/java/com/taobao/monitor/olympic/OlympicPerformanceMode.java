package com.taobao.monitor.olympic;

import android.util.Log;

import com.taobao.monitor.olympic.plugins.bitmap.BitmapHolderPluginImpl;
import com.taobao.monitor.olympic.plugins.bitmap.OverBitmapPluginImpl;
import com.taobao.monitor.olympic.plugins.block.MainBlockedPluginImpl;
import com.taobao.monitor.olympic.plugins.memleak.ActivityLeakedPluginImpl;
import com.taobao.monitor.olympic.plugins.memleak.MultiReceiverPluginImpl;
import com.taobao.monitor.olympic.plugins.memleak.MultiServicePluginImpl;
import com.taobao.monitor.olympic.plugins.preferences.SharedPreferencesPluginImpl;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

/**
 * Holds one process-wide policy as a bit mask. Detect bits choose which plugins start and which
 * checks report; penalty bits choose what happens on each report.
 */
public class OlympicPerformanceMode {

  private static final String TAG = "OlympicPerformanceMode";

  /**
   * Bitwise-or flag to detect over Bitmap.
   */
  private static final int DETECT_OVER_BITMAP = 1 << 0;

  /**
   * Bitwise-or flag to detect hold Bitmap but have not draw.
   */
  private static final int DETECT_HOLD_BITMAP = 1 << 1;

  /**
   * Bitwise-or flag to detect a bad SharedPreferences host.
   */
  private static final int DETECT_BAD_SP_HOST = 1 << 6;

  /**
   * Bitwise-or flag to detect a bad SharedPreferences action.
   */
  private static final int DETECT_BAD_SP_ACTION = 1 << 7;

  /**
   * Bitwise-or flag to detect destroyed Activity that not be recycled.
   */
  private static final int DETECT_ACTIVITY_LEAKED = 1 << 2;

  /**
   * Bitwise-or flag to detect repeated BroadcastReceiver registration.
   */
  private static final int DETECT_MULTI_REGISTER_RECEIVER = 1 << 3;

  /**
   * Bitwise-or flag to detect repeated Service bind.
   */
  private static final int DETECT_MULTI_BIND_SERVICE = 1 << 4;

  /**
   * Bitwise-or flag to detect main thread blocked.
   */
  private static final int DETECT_MAIN_THREAD_BLOCKED = 1 << 5;

  /**
   * Detection flags use bits 0 to 7 and penalties use bits 16 and up, so detectAll and permitAll
   * never touch penalties. All eight detect bits together give 0xFF.
   */
  private static final int ALL_PERFORMANCE_DETECT_BITS =
      DETECT_OVER_BITMAP | DETECT_HOLD_BITMAP
          | DETECT_ACTIVITY_LEAKED | DETECT_MULTI_REGISTER_RECEIVER | DETECT_MULTI_BIND_SERVICE
          | DETECT_MAIN_THREAD_BLOCKED | DETECT_BAD_SP_HOST | DETECT_BAD_SP_ACTION;


  /**
   * Whether we should print a log message.
   */
  private static final int PENALTY_LOG = 1 << 16; // 0x10000 == log

  /**
   * Whether we should show an annoying dialog.
   */
  private static final int PENALTY_DIALOG = 1 << 17; // 0x20000 == dialog

  /**
   * Whether we should crash the current process.
   */
  private static final int PENALTY_DEATH = 1 << 18; // 0x40000 == crash
  /**
   * Example: detectAll().penaltyLog().penaltyFlashScreen() builds 0xFF | 0x10000 | 0x100000 =
   * 0x1100FF.
   */
  private static final int PENALTY_FLASH = 1 << 20; // 0x100000 == flash screen

  /**
   * Until setPerformancePolicy is called, every detect*Enabled check returns false and no penalty
   * applies.
   */
  private static PerformancePolicy sPerformancePolicy = PerformancePolicy.LAX;

  /**
   * @return true if the Over Bitmap detection is enabled.
   */
  public static boolean detectOverBitmapEnabled() {
    return (sPerformancePolicy.mask & DETECT_OVER_BITMAP) != 0;
  }

  /**
   * 大图问题上报
   */
  public static void onOverBitmap(ViolationError violationError) {
    startHandlingViolationError(violationError);
  }

  /**
   * @return true if the Hold Bitmap but have not draw detection is enabled.
   */
  public static boolean detectHoldBitmapEnabled() {
    return (sPerformancePolicy.mask & DETECT_HOLD_BITMAP) != 0;
  }

  /**
   * Bitmap持有未绘制上报
   */
  public static void onHoldBitmap(ViolationError violationError) {
    startHandlingViolationError(violationError);
  }

  public static boolean detectBadSharedPreferencesHostEnabled() {
    return (sPerformancePolicy.mask & DETECT_BAD_SP_HOST) != 0;
  }

  public static boolean detectBadSharedPreferencesActionEnabled() {
    return (sPerformancePolicy.mask & DETECT_BAD_SP_ACTION) != 0;
  }

  public static void onBadSharedPreferencesHost(ViolationError violationError) {
    startHandlingViolationError(violationError);
  }

  public static void onBadSharedPreferencesAction(ViolationError violationError) {
    startHandlingViolationError(violationError);
  }

  /**
   * @return true if the Activity leaked detection is enabled.
   */
  public static boolean detectActivityLeakedEnabled() {
    return (sPerformancePolicy.mask & DETECT_ACTIVITY_LEAKED) != 0;
  }

  public static void onActivityLeaked(ViolationError violationError) {
    startHandlingViolationError(violationError);
  }

  /**
   * @return true if the multi register receiver detection is enabled.
   */
  public static boolean detectMultiRegisterReceiverEnabled() {
    return (sPerformancePolicy.mask & DETECT_MULTI_REGISTER_RECEIVER) != 0;
  }

  public static void onMultiRegisterReceiver(ViolationError violationError) {
    startHandlingViolationError(violationError);
  }

  /**
   * @return true if the multi bind Service detection is enabled.
   */
  public static boolean detectMultiBindServiceEnabled() {
    return (sPerformancePolicy.mask & DETECT_MULTI_BIND_SERVICE) != 0;
  }

  public static void onMultiBindService(ViolationError violationError) {
    startHandlingViolationError(violationError);
  }

  /**
   * @return true if the main thread blocked detection is enabled.
   */
  public static boolean detectMainThreadBlockedEnabled() {
    return (sPerformancePolicy.mask & DETECT_MAIN_THREAD_BLOCKED) != 0;
  }

  public static void onMainThreadBlocked(ViolationError violationError) {
    startHandlingViolationError(violationError);
  }

  /**
   * 设置策略
   */
  public static void setPerformancePolicy(PerformancePolicy policy) {
    if (policy == null) {
      throw new IllegalArgumentException("Policy must not null");
    }
    // The policy is swapped before the lock, so enabled checks see the new mask while plugins are
    // still starting.
    sPerformancePolicy = policy;

    // The lock keeps concurrent calls from starting plugins interleaved. Each call executes new
    // plugin instances for every enabled bit. Nothing here stops plugins for bits that a later
    // policy clears.
    synchronized (OlympicPerformanceMode.class) {

      if (enabled(DETECT_OVER_BITMAP)) {
        new OverBitmapPluginImpl().execute();
      }

      if (enabled(DETECT_HOLD_BITMAP)) {
        new BitmapHolderPluginImpl().execute();
      }

      // Either bit starts this plugin; each is read again through its detect...Enabled method.
      if (enabled(DETECT_BAD_SP_HOST | DETECT_BAD_SP_ACTION)) {
        new SharedPreferencesPluginImpl().execute();
      }

      if (enabled(DETECT_ACTIVITY_LEAKED)) {
        new ActivityLeakedPluginImpl().execute();
      }

      if (enabled(DETECT_MULTI_REGISTER_RECEIVER)) {
        new MultiReceiverPluginImpl().execute();
      }

      if (enabled(DETECT_MULTI_BIND_SERVICE)) {
        new MultiServicePluginImpl().execute();
      }

      if (enabled(DETECT_MAIN_THREAD_BLOCKED)) {
        new MainBlockedPluginImpl().execute();
      }
    }
  }

  /**
   * @return the current performance policy.
   */
  public static PerformancePolicy getPerformancePolicy() {
    return sPerformancePolicy;
  }

  /**
   * Every on* report funnels here. Observers are notified first, whatever penalties are set. Log
   * and flash run before death so they still happen when the process is about to crash.
   */
  private static void startHandlingViolationError(ViolationError violationError) {
    ViolationSubject.instance().notifyViolation(violationError);

    //是否打印日志
    if (enabled(PENALTY_LOG)) {
      penalty2Log(violationError);
    }
    //是否出现一个闪屏
    if (enabled(PENALTY_FLASH)) {
      penalty2Flash();
    }
    //是否抛出异常
    if (enabled(PENALTY_DEATH)) {
      penalty2Death(violationError);
    }
  }

  private static void penalty2Log(ViolationError violationError) {
    Log.d(TAG, violationError.toString());
  }

  /**
   * Thrown on the reporting thread. The original throwable becomes the cause, or the message is
   * used when there is none.
   */
  private static void penalty2Death(ViolationError violationError) {
    Throwable throwable = violationError.getThrowable();
    if (throwable == null) {
      throw new RuntimeException(violationError.getMessage());
    }
    throw new RuntimeException(throwable);
  }

  /**
   * Asks the window manager to flash through reflection. If the lookup failed, the invoker is null
   * and nothing happens. Any invocation error is ignored so that reporting continues.
   */
  private static void penalty2Flash() {
    try {
      if (WindowManagerHolder.sWindowManagerInvoker != null) {
        WindowManagerHolder.sWindowManagerInvoker.invoke("showStrictModeViolation", true);
      }
    } catch (Exception e) {

    }
  }


  /**
   * State of a performance policy.  Decides what operations to detect and the penalty taken on a
   * {@link ViolationError}.
   */
  public static class PerformancePolicy {

    private final int mask;

    /**
     * The mask is fixed at construction, so a built policy never changes.
     */
    private PerformancePolicy(int mask) {
      this.mask = mask;
    }

    /**
     * Creates {@link PerformancePolicy} instances.
     */
    public static class Builder {

      private int mMask;

      /**
       * Create a Builder that detects nothing and has no violations.
       */
      public Builder() {
        mMask = 0;
      }

      /**
       * Initialize a Builder from an existing {@link PerformancePolicy}.
       */
      public Builder(PerformancePolicy policy) {
        // Copies the mask, so later builder calls leave the given policy unchanged.
        mMask = policy.mask;
      }

      /**
       * Detect Over Bitmap
       */
      public Builder detectOverBitmap() {
        return enable(DETECT_OVER_BITMAP);
      }

      /**
       * Ignore Over Bitmap
       */
      public Builder permitOverBitmap() {
        return disable(DETECT_OVER_BITMAP);
      }


      /**
       * Detect Hold Bitmap but have not draw
       */
      public Builder detectHoldBitmap() {
        return enable(DETECT_HOLD_BITMAP);
      }

      /**
       * Ignore Hold Bitmap but have not draw
       */
      public Builder permitHoldBitmap() {
        return disable(DETECT_HOLD_BITMAP);
      }


      public Builder detectBadSharedPreferencesHost() {
        return enable(DETECT_BAD_SP_HOST);
      }


      public Builder permitBadSharedPreferencesHost() {
        return disable(DETECT_BAD_SP_HOST);
      }

      public Builder detectBadSharedPreferencesAction() {
        return enable(DETECT_BAD_SP_ACTION);
      }

      public Builder permitBadSharedPreferencesAction() {
        return disable(DETECT_BAD_SP_ACTION);
      }


      /**
       * Detect Activity leaked.
       */
      public Builder detectActivityLeaked() {
        return enable(DETECT_ACTIVITY_LEAKED);
      }

      /**
       * Ignore Activity leaked.
       */
      public Builder permitActivityLeaked() {
        return disable(DETECT_ACTIVITY_LEAKED);
      }


      public Builder detectMultiRegisterReceiver() {
        return enable(DETECT_MULTI_REGISTER_RECEIVER);
      }


      public Builder permitMultiRegisterReceiver() {
        return disable(DETECT_MULTI_REGISTER_RECEIVER);
      }

      /**
       * Detect multi bind Service.
       */
      public Builder detectMultiBindService() {
        return enable(DETECT_MULTI_BIND_SERVICE);
      }

      /**
       * Ignore multi bind Service.
       */
      public Builder permitMultiBindService() {
        return disable(DETECT_MULTI_BIND_SERVICE);
      }

      /**
       * Detect main thread blocked.
       */
      public Builder detectMainThreadBlocked() {
        return enable(DETECT_MAIN_THREAD_BLOCKED);
      }

      /**
       * Ignore main thread blocked.
       */
      public Builder permitMainThreadBlocked() {
        return disable(DETECT_MAIN_THREAD_BLOCKED);
      }

      /**
       * Detect everything that's potentially suspect.
       */
      public Builder detectAll() {
        return enable(ALL_PERFORMANCE_DETECT_BITS);
      }

      /**
       * Ignore everything
       */
      public Builder permitAll() {
        return disable(ALL_PERFORMANCE_DETECT_BITS);
      }

      /**
       * Crash the whole process on violation.  This penalty runs at the end of all enabled
       * penalties so you'll still get see logging or other violations before the process dies.
       */
      public Builder penaltyDeath() {
        return enable(PENALTY_DEATH);
      }

      /** Flash the screen during a violation. */
      public Builder penaltyFlashScreen() {
        return enable(PENALTY_FLASH);
      }

      /**
       * Log detected violations to the system log.
       */
      public Builder penaltyLog() {
        return enable(PENALTY_LOG);
      }

      /**
       * Construct the Builder into a PerformancePolicy instance.
       */
      public PerformancePolicy build() {
        return new PerformancePolicy(mMask);
      }

      /**
       * Setting a bit that is already on changes nothing, so repeated detect calls have no further
       * effect.
       */
      private Builder enable(int bit) {
        mMask |= bit;
        return this;
      }

      /**
       * Example: mask 0x100FF with disable(DETECT_HOLD_BITMAP), which is 0x2, gives 0x100FD.
       */
      private Builder disable(int bit) {
        mMask &= ~bit;
        return this;
      }
    }

    /**
     * Default policy that detects nothing.
     */
    private static final PerformancePolicy LAX = new PerformancePolicy(0);
  }

  /**
   * Holder class: its static block runs only on first access to sWindowManagerInvoker, which is
   * the first flash penalty, not when the outer class loads.
   */
  private static class WindowManagerHolder {

    private static final ObjectInvoker sWindowManagerInvoker;

    static {
      ObjectInvoker temp = null;
      try {
        Class<?> cls = Class.forName("android.os.ServiceManager");
        ObjectInvoker smInvoker = ObjectInvoker.wrap(cls);

        Object binder = smInvoker.invoke("getService", "window").toObject();
        Class<?> stub = Class.forName("android.view.IWindowManager$Stub");
        temp = ObjectInvoker.wrap(stub).invoke("asInterface", binder);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        // Assigning in finally gives the final field exactly one value; it stays null when the
        // lookup throws.
        sWindowManagerInvoker = temp;
      }
    }
  }


  /**
   * Checks both detect and penalty bits against the current policy.
   */
  private static boolean enabled(int bit) {
    return (sPerformancePolicy.mask & bit) != 0;
  }
}
