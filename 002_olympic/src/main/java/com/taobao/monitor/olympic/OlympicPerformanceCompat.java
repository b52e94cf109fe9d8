/*
 * Wraps OlympicPerformanceMode behind a Compat API. Builder forwards each detect, permit and
 * penalty call to the mode's own builder, which holds the bitmask, and returns itself for
 * chaining. build wraps the result in Policy, and setPerformancePolicy unwraps it and installs it
 * globally, which starts a plugin for each detect bit that is set.
 */
package com.taobao.monitor.olympic;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Locale;

/**
 * A class which implements performance monitoring functionality on all platform versions.
 */
public class OlympicPerformanceCompat {

  private static final String TAG = "OlympicPerfCompat";
  private static final String FEATURE_NOT_SUPPORTED_MSG = "%s:%s is not supported";

  /**
   * Compat version of {@link OlympicPerformanceMode.PerformancePolicy}.  Wraps a
   * OlympicPerformanceMode.PerformancePolicy instance.  Use {@link Builder} to construct instances
   * of this class.
   */
  public static class Policy {

    /**
     * A null wrapped policy reaches OlympicPerformanceMode.setPerformancePolicy, which throws
     * IllegalArgumentException.
     */
    private final OlympicPerformanceMode.PerformancePolicy mPolicy;

    public Policy(OlympicPerformanceMode.PerformancePolicy policy) {
      this.mPolicy = policy;
    }

    /**
     * Compat version of
     * {@link com.taobao.monitor.olympic.OlympicPerformanceMode.PerformancePolicy.Builder}; every
     * method delegates to the wrapped builder.
     */
    public static final class Builder {

      /**
       * Calls apply in order: detectAll().permitOverBitmap() leaves every detect bit set except
       * over-bitmap.
       */
      OlympicPerformanceMode.PerformancePolicy.Builder mBuilder;

      public Builder() {
        mBuilder = new OlympicPerformanceMode.PerformancePolicy.Builder();
      }

      /**
       * Construct a Compat {@code Builder} with an existing {@code PerformancePolicy}
       * object pre-populated with its pre-existing rules.
       */
      public Builder(OlympicPerformanceMode.PerformancePolicy policy) {
        // Copies the policy's mask; a null policy fails inside the wrapped builder.
        mBuilder = new OlympicPerformanceMode.PerformancePolicy.Builder(policy);
      }

      /**
       * Compat version of
       * {@link com.taobao.monitor.olympic.OlympicPerformanceMode.PerformancePolicy.Builder#detectOverBitmap()}.
       */
      public Builder detectOverBitmap() {
        mBuilder.detectOverBitmap();
        return this;
      }

      /**
       * Permit methods clear only their own detect bit; penalty bits stay as they are.
       */
      public Builder permitOverBitmap() {
        mBuilder.permitOverBitmap();
        return this;
      }

      /**
       * Compat version of
       * {@link com.taobao.monitor.olympic.OlympicPerformanceMode.PerformancePolicy.Builder#detectHoldBitmap()}.
       */
      public Builder detectHoldBitmap() {
        mBuilder.detectHoldBitmap();
        return this;
      }

      public Builder permitHoldBitmap() {
        mBuilder.permitHoldBitmap();
        return this;
      }

      /**
       * Compat version of
       * {@link com.taobao.monitor.olympic.OlympicPerformanceMode.PerformancePolicy.Builder#detectBadSharedPreferencesHost()}.
       */
      public Builder detectBadSharedPreferencesHost() {
        mBuilder.detectBadSharedPreferencesHost();
        return this;
      }

      public Builder permitBadSharedPreferencesHost() {
        mBuilder.permitBadSharedPreferencesHost();
        return this;
      }
      
      /**
       * Action and host are separate bits, but either one starts the SharedPreferences plugin.
       */
      public Builder detectBadSharedPreferencesAction() {
        mBuilder.detectBadSharedPreferencesAction();
        return this;
      }

      public Builder permitBadSharedPreferencesAction() {
        mBuilder.permitBadSharedPreferencesAction();
        return this;
      }

      public Builder detectActivityLeaked() {
        mBuilder.detectActivityLeaked();
        return this;
      }

      public Builder permitActivityLeaked() {
        mBuilder.permitActivityLeaked();
        return this;
      }

      public Builder detectMultiRegisterReceiver() {
        mBuilder.detectMultiRegisterReceiver();
        return this;
      }

      public Builder permitMultiRegisterReceiver() {
        mBuilder.permitMultiRegisterReceiver();
        return this;
      }

      public Builder detectMultiBindService() {
        mBuilder.detectMultiBindService();
        return this;
      }

      public Builder permitMultiBindService() {
        mBuilder.permitMultiBindService();
        return this;
      }

      public Builder detectMainThreadBlocked() {
        mBuilder.detectMainThreadBlocked();
        return this;
      }

      public Builder permitMainThreadBlocked() {
        mBuilder.permitMainThreadBlocked();
        return this;
      }

      /**
       * Compat version of
       * {@link com.taobao.monitor.olympic.OlympicPerformanceMode.PerformancePolicy.Builder#detectAll()}.
       */
      public Builder detectAll() {
        // Sets all eight detect bits but no penalty, so violations only go to ViolationSubject
        // until log, flash or death is added.
        mBuilder.detectAll();
        return this;
      }

      /**
       * Clears the detect bits only; penalties set earlier remain.
       */
      public Builder permitAll() {
        mBuilder.permitAll();
        return this;
      }

      /**
       * Death is handled after log and flash and throws a RuntimeException that wraps the
       * violation's throwable or, if there is none, its message.
       */
      public Builder penaltyDeath() {
        mBuilder.penaltyDeath();
        return this;
      }

      /**
       * Has an effect only if the window-manager lookup succeeded; failures during the flash are
       * swallowed.
       */
      public Builder penaltyFlashScreen() {
        mBuilder.penaltyFlashScreen();
        return this;
      }

      public Builder penaltyLog() {
        mBuilder.penaltyLog();
        return this;
      }

      /**
       * Each call returns a new Policy holding the mask as it is now, so the builder can be
       * reused.
       */
      public Policy build() {
        return new Policy(mBuilder.build());
      }
    }
  }

  /**
   * Compat version of
   * {@link com.taobao.monitor.olympic.OlympicPerformanceMode#setPerformancePolicy(OlympicPerformanceMode.PerformancePolicy)}
   */
  public static void setPerformancePolicy(@NonNull Policy policy) {
    // Replaces the global policy and creates and runs a new plugin for every detect bit set,
    // including on repeated calls.
    OlympicPerformanceMode.setPerformancePolicy(policy.mPolicy);
  }

  private static void logUnsupportedFeature(@NonNull String tag, @NonNull String feature) {
    // Formats "tag:feature is not supported" at debug level.
    Log.d(TAG, String.format(Locale.US, FEATURE_NOT_SUPPORTED_MSG, tag, feature));
  }
}
