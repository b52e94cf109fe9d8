/*
 * Wraps Android StrictMode thread policies so callers can set them up with one fluent Builder on
 * any API level. The public Builder picks an implementation by SDK_INT when it is constructed:
 * BaseBuilderImpl below API 23, V23BuilderImpl from 23 and V26BuilderImpl from 26. Each one
 * forwards to a platform StrictMode.ThreadPolicy.Builder and only logs for options the running
 * platform lacks. build() adds a reporting penalty of its own and wraps the result in a Policy,
 * which setPolicy then installs. The order is: configure the builder, call build, then call
 * setPolicy.
 */
package com.taobao.monitor.olympic;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.support.annotation.NonNull;
import android.util.Log;

import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.logger.Logger;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;
import com.taobao.monitor.olympic.plugins.strictmode.tranfer.ViolationTransfer28;

import java.util.Locale;

/**
 * 这个类实现与{@link android.os.StrictMode.ThreadPolicy.Builder}
 * 和{@link StrictMode.ThreadPolicy}的兼容
 */
public final class OlympicThreadCompat {
    /**
     * Format for the debug log line; with category "ThreadPolicy" and feature "Unbuffered IO" it
     * gives "ThreadPolicy:Unbuffered IO is not supported".
     */
    private static final String FEATURE_NOT_SUPPORTED_MSG = "%s:%s is not supported";
    private static final String TAG = "OlympicThreadCompat";

    /**
     * All members are static, and the private constructor blocks instances.
     */
    private OlympicThreadCompat() {
    }

    /**
     * StrictMode.setThreadPolicy affects only the calling thread, so this must run on each thread
     * to be checked; policy can only come from Builder.build, since Policy has no other way to be
     * made.
     */
    public static void setPolicy(@NonNull Policy policy) {
        StrictMode.setThreadPolicy(policy.mThreadPolicy);
    }

    private static void logUnsupportedFeature(@NonNull String category, @NonNull String feature) {
        // Locale.US keeps the formatted text the same whatever the device locale is.
        Log.d(TAG, String.format(Locale.US, FEATURE_NOT_SUPPORTED_MSG, category, feature));
    }

    /**
     * Opaque holder for a built platform ThreadPolicy; only BaseBuilderImpl.build creates one,
     * through the private constructor.
     */
    public static final class Policy {
        private final StrictMode.ThreadPolicy mThreadPolicy;

        private Policy(StrictMode.ThreadPolicy threadPolicy) {
            mThreadPolicy = threadPolicy;
        }

        public static final class Builder {
            @NonNull
            private final BuilderImpl mBuilder;

            /**
             * Checks run from newest to oldest so the most capable implementation wins; each newer
             * subclass inherits everything the older ones handle.
             */
            public Builder() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder = new V26BuilderImpl();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBuilder = new V23BuilderImpl();
                } else {
                    mBuilder = new BaseBuilderImpl();
                }
            }

            /**
             * Uses the same version choice as the no-argument constructor, but the platform
             * builder starts from threadPolicy's settings, so later calls add to or override them.
             */
            public Builder(@NonNull StrictMode.ThreadPolicy threadPolicy) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder = new V26BuilderImpl(threadPolicy);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mBuilder = new V23BuilderImpl(threadPolicy);
                } else {
                    mBuilder = new BaseBuilderImpl(threadPolicy);
                }
            }

            /**
             * Delegates to the implementation, which attaches its own penalty (a listener or the
             * drop box) before building.
             */
            public Policy build() {
                return mBuilder.build();
            }

            public Builder detectAll() {
                mBuilder.detectAll();
                return this;
            }

            public Builder detectCustomSlowCalls() {
                mBuilder.detectCustomSlowCalls();
                return this;
            }

            public Builder detectDiskReads() {
                mBuilder.detectDiskReads();
                return this;
            }

            public Builder detectDiskWrites() {
                mBuilder.detectDiskWrites();
                return this;
            }

            public Builder detectNetwork() {
                mBuilder.detectNetwork();
                return this;
            }

            /**
             * Below API 23 this only writes a debug log and leaves the policy unchanged;
             * permitResourceMismatches behaves the same way.
             */
            public Builder detectResourceMismatches() {
                mBuilder.detectResourceMismatches();
                return this;
            }

            public Builder penaltyDeath() {
                mBuilder.penaltyDeath();
                return this;
            }

            public Builder penaltyDeathOnNetwork() {
                mBuilder.penaltyDeathOnNetwork();
                return this;
            }

            public Builder penaltyDialog() {
                mBuilder.penaltyDialog();
                return this;
            }

            public Builder penaltyDropBox() {
                mBuilder.penaltyDropBox();
                return this;
            }

            public Builder penaltyFlashScreen() {
                mBuilder.penaltyFlashScreen();
                return this;
            }

            public Builder penaltyLog() {
                mBuilder.penaltyLog();
                return this;
            }

            public Builder permitAll() {
                mBuilder.permitAll();
                return this;
            }

            public Builder permitCustomSlowCalls() {
                mBuilder.permitCustomSlowCalls();
                return this;
            }

            public Builder permitDiskReads() {
                mBuilder.permitDiskReads();
                return this;
            }

            public Builder permitDiskWrites() {
                mBuilder.permitDiskWrites();
                return this;
            }

            public Builder permitNetwork() {
                mBuilder.permitNetwork();
                return this;
            }

            public Builder permitResourceMismatches() {
                mBuilder.permitResourceMismatches();
                return this;
            }

            /**
             * Below API 26 this only writes a debug log and leaves the policy unchanged;
             * permitUnbufferedIo behaves the same way.
             */
            public Builder detectUnbufferedIo() {
                mBuilder.detectUnbufferedIo();
                return this;
            }

            public Builder permitUnbufferedIo() {
                mBuilder.permitUnbufferedIo();
                return this;
            }
        }

        /**
         * Each method mirrors one platform builder option; CATEGORY labels the unsupported-feature
         * log lines.
         */
        private interface BuilderImpl {
            String CATEGORY = "ThreadPolicy";

            void detectAll();

            void detectCustomSlowCalls();

            void detectDiskReads();

            void detectDiskWrites();

            void detectNetwork();

            void detectResourceMismatches();

            void detectUnbufferedIo();

            void penaltyDeath();

            void penaltyDeathOnNetwork();

            void penaltyDialog();

            void penaltyDropBox();

            void penaltyFlashScreen();

            void penaltyLog();

            void permitAll();

            void permitCustomSlowCalls();

            void permitDiskReads();

            void permitDiskWrites();

            void permitNetwork();

            void permitResourceMismatches();

            void permitUnbufferedIo();

            Policy build();
        }

        /**
         * Forwards the options every level has to the wrapped platform builder; the two newer
         * option pairs only log here, and the subclasses override them.
         */
        private static class BaseBuilderImpl implements BuilderImpl {
            /**
             * Shared with the subclasses, which call their newer options on this same instance, so
             * all settings end up in one policy.
             */
            @NonNull
            final StrictMode.ThreadPolicy.Builder builder;

            BaseBuilderImpl() {
                builder = new StrictMode.ThreadPolicy.Builder();
            }

            BaseBuilderImpl(@NonNull StrictMode.ThreadPolicy threadPolicy) {
                builder = new StrictMode.ThreadPolicy.Builder(threadPolicy);
            }

            public void detectAll() {
                builder.detectAll();
            }

            public void detectCustomSlowCalls() {
                builder.detectCustomSlowCalls();
            }

            public void detectDiskReads() {
                builder.detectDiskReads();
            }

            public void detectDiskWrites() {
                builder.detectDiskWrites();
            }

            public void detectNetwork() {
                builder.detectNetwork();
            }

            public void detectResourceMismatches() {
                // 仅API >= 23
                logUnsupportedFeature(CATEGORY, "Resource mismatches");
            }

            public void detectUnbufferedIo() {
                // 仅API >= 26
                logUnsupportedFeature(CATEGORY, "Unbuffered IO");
            }

            public void penaltyDeath() {
                builder.penaltyDeath();
            }

            public void penaltyDeathOnNetwork() {
                builder.penaltyDeathOnNetwork();
            }

            public void penaltyDialog() {
                builder.penaltyDialog();
            }

            public void penaltyDropBox() {
                builder.penaltyDropBox();
            }

            public void penaltyFlashScreen() {
                builder.penaltyFlashScreen();
            }

            public void penaltyLog() {
                builder.penaltyLog();
            }

            public void permitAll() {
                builder.permitAll();
            }

            public void permitCustomSlowCalls() {
                builder.permitCustomSlowCalls();
            }

            public void permitDiskReads() {
                builder.permitDiskReads();
            }

            public void permitDiskWrites() {
                builder.permitDiskWrites();
            }

            public void permitNetwork() {
                builder.permitNetwork();
            }

            public void permitResourceMismatches() {
                logUnsupportedFeature(CATEGORY, "Resource mismatches");
            }

            public void permitUnbufferedIo() {
                logUnsupportedFeature(CATEGORY, "Unbuffered IO");
            }

            /**
             * Always adds a reporting penalty on top of what the caller chose: on API 28 and up a
             * listener that feeds violations into ViolationSubject, otherwise penaltyDropBox.
             */
            public Policy build() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Any Throwable from creating or registering the listener goes to
                    // Logger.throwException, and the policy is still built without the listener.
                    try {
                        StrictMode.OnThreadViolationListener listener = new StrictMode.OnThreadViolationListener() {
                            // One transfer object per listener, reused for every violation that
                            // listener receives.
                            ViolationTransfer28 mTransfer = new ViolationTransfer28();

                            @Override
                            public void onThreadViolation(Violation violation) {
                                // Each platform Violation goes through mTransfer.transfer, and the
                                // result is broadcast with
                                // ViolationSubject.instance().notifyViolation.
                                ViolationSubject.instance().notifyViolation(mTransfer.transfer(violation));
                            }
                        };
                        // Listener callbacks run on the executor from Global.instance(), not on
                        // the thread that committed the violation.
                        builder.penaltyListener(Global.instance().executor(), listener);
                    } catch (Throwable throwable) {
                        Logger.throwException(throwable);
                    }
                } else {
                    // The listener API exists only from API 28, so older levels send violations to
                    // the drop box instead.
                    builder.penaltyDropBox();
                }
                return new Policy(builder.build());
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        private static class V23BuilderImpl extends BaseBuilderImpl {
            V23BuilderImpl() {
                super();
            }

            V23BuilderImpl(@NonNull StrictMode.ThreadPolicy threadPolicy) {
                super(threadPolicy);
            }

            @Override
            public void detectResourceMismatches() {
                builder.detectResourceMismatches();
            }

            @Override
            public void permitResourceMismatches() {
                builder.permitResourceMismatches();
            }
        }

        /**
         * Adds the API 26 unbuffered-IO options and inherits the resource-mismatch options from
         * V23BuilderImpl; it is created only when SDK_INT is at least 26.
         */
        @TargetApi(Build.VERSION_CODES.O)
        private static class V26BuilderImpl extends V23BuilderImpl {
            V26BuilderImpl() {
                super();
            }

            V26BuilderImpl(@NonNull StrictMode.ThreadPolicy threadPolicy) {
                super(threadPolicy);
            }

            @Override
            public void detectUnbufferedIo() {
                builder.detectUnbufferedIo();
            }

            @Override
            public void permitUnbufferedIo() {
                builder.permitUnbufferedIo();
            }
        }
    }

}
