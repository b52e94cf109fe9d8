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
 * 这个类实现与{@link android.os.StrictMode.VmPolicy.Builder}
 * 和{@link StrictMode.VmPolicy}的兼容
 */
public final class OlympicVmCompat {
    private static final String FEATURE_NOT_SUPPORTED_MSG = "%s:%s is not supported";
    private static final String TAG = "OlympicVmCompat";

    private OlympicVmCompat() {
    }

    /**
     * Replaces the process's StrictMode VM policy.
     */
    public static void setPolicy(@NonNull Policy policy) {
        StrictMode.setVmPolicy(policy.mVmPolicy);
    }

    /**
     * The message is formatted with Locale.US so the log text does not vary with device locale.
     * Example output: "VmPolicy:Non SDK API usage is not supported".
     */
    private static void logUnsupportedFeature(@NonNull String category, @NonNull String feature) {
        Log.d(TAG, String.format(Locale.US, FEATURE_NOT_SUPPORTED_MSG, category, feature));
    }

    /**
     * The wrapped VmPolicy is fixed at construction. Instances come only from Builder.build().
     */
    public static final class Policy {
        private final StrictMode.VmPolicy mVmPolicy;

        private Policy(StrictMode.VmPolicy vmPolicy) {
            mVmPolicy = vmPolicy;
        }

        /**
         * All methods return this for chaining. Options the running API level lacks are accepted
         * and only logged.
         */
        public static final class Builder {
            @NonNull
            private final BuilderImpl mBuilder;

            /**
             * The implementation is chosen once by runtime API level. Each subclass overrides only
             * the options added at its level, so unsupported options stay as logging no-ops.
             */
            public Builder() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    mBuilder = new V28BuilderImpl();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mBuilder = new V26BuilderImpl();
                } else {
                    mBuilder = new BaseBuilderImpl();
                }
            }

            public Policy build() {
                return mBuilder.build();
            }

            public Builder detectContentUriWithoutPermission() {
                mBuilder.detectContentUriWithoutPermission();
                return this;
            }

            public Builder detectLeakedClosableObjects() {
                mBuilder.detectLeakedClosableObjects();
                return this;
            }

            public Builder detectLeakedRegistrationObjects() {
                mBuilder.detectLeakedRegistrationObjects();
                return this;
            }

            public Builder detectLeakedSqlLiteObjects() {
                mBuilder.detectLeakedSqlLiteObjects();
                return this;
            }

            public Builder detectNonSdkApiUsage() {
                mBuilder.detectNonSdkApiUsage();
                return this;
            }
        }

        private interface BuilderImpl {
            /**
             * Used as the first part of unsupported-feature log messages.
             */
            String CATEGORY = "VmPolicy";

            void detectContentUriWithoutPermission();

            void detectLeakedClosableObjects();

            void detectLeakedRegistrationObjects();

            void detectLeakedSqlLiteObjects();

            void detectNonSdkApiUsage();

            Policy build();
        }

        private static class BaseBuilderImpl implements BuilderImpl {
            @NonNull
            final StrictMode.VmPolicy.Builder builder;

            BaseBuilderImpl() {
                builder = new StrictMode.VmPolicy.Builder();
            }

            /**
             * Below API 26 this only logs.
             */
            public void detectContentUriWithoutPermission() {
                // 仅API >= 26
                logUnsupportedFeature(CATEGORY, "Content uri without permission");
            }

            public void detectLeakedClosableObjects() {
                builder.detectLeakedClosableObjects();
            }

            public void detectLeakedRegistrationObjects() {
                builder.detectLeakedRegistrationObjects();
            }

            public void detectLeakedSqlLiteObjects() {
                builder.detectLeakedSqlLiteObjects();
            }

            /**
             * Below API 28 this only logs.
             */
            public void detectNonSdkApiUsage() {
                // 仅API >= 28
                logUnsupportedFeature(CATEGORY, "Non SDK API usage");
            }

            /**
             * Every build adds a reporting penalty on top of the caller's choices. On API 28+ it
             * is a listener that forwards each violation to ViolationSubject; below 28 it is
             * penaltyDropBox.
             */
            public Policy build() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    try {
                        StrictMode.OnVmViolationListener listener = new StrictMode.OnVmViolationListener() {
                            // One transfer instance is created per listener and reused for every
                            // violation reported under this policy.
                            ViolationTransfer28 mTransfer = new ViolationTransfer28();

                            @Override
                            public void onVmViolation(Violation violation) {
                                ViolationSubject.instance().notifyViolation(mTransfer.transfer(violation));
                            }
                        };
                        // Violation callbacks run on the shared Global executor.
                        builder.penaltyListener(Global.instance().executor(), listener);
                    } catch (Throwable throwable) {
                        Logger.throwException(throwable);
                    }
                } else {
                    builder.penaltyDropBox();
                }
                return new Policy(builder.build());
            }
        }

        /**
         * This is only instantiated when SDK_INT >= 26.
         */
        @TargetApi(Build.VERSION_CODES.O)
        private static class V26BuilderImpl extends BaseBuilderImpl {
            @Override
            public void detectContentUriWithoutPermission() {
                builder.detectContentUriWithoutPermission();
            }
        }

        /**
         * This is only instantiated when SDK_INT >= 28. It inherits the API 26 override.
         */
        @TargetApi(Build.VERSION_CODES.P)
        private static class V28BuilderImpl extends V26BuilderImpl {
            @Override
            public void detectNonSdkApiUsage() {
                builder.detectNonSdkApiUsage();
            }
        }
    }

}
