/*
 * Converts an API 28+ StrictMode report object into a ViolationError by reading its mViolation
 * throwable, mPolicy and mStackTrace fields through ObjectInvoker. The category comes from the
 * violation's concrete android.os.strictmode class, and the throwable itself is attached to the
 * result. No message or UID masking is done here.
 */
package com.taobao.monitor.olympic.plugins.strictmode.tranfer;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.strictmode.CleartextNetworkViolation;
import android.os.strictmode.ContentUriWithoutPermissionViolation;
import android.os.strictmode.CustomViolation;
import android.os.strictmode.DiskReadViolation;
import android.os.strictmode.DiskWriteViolation;
import android.os.strictmode.FileUriExposedViolation;
import android.os.strictmode.InstanceCountViolation;
import android.os.strictmode.IntentReceiverLeakedViolation;
import android.os.strictmode.LeakedClosableViolation;
import android.os.strictmode.NetworkViolation;
import android.os.strictmode.NonSdkApiUsedViolation;
import android.os.strictmode.ResourceMismatchViolation;
import android.os.strictmode.ServiceConnectionLeakedViolation;
import android.os.strictmode.SqliteObjectLeakedViolation;
import android.os.strictmode.UnbufferedIoViolation;
import android.os.strictmode.UntaggedSocketViolation;
import android.os.strictmode.WebViewMethodCalledOnWrongThreadViolation;
import android.text.TextUtils;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.ViolationType;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

@TargetApi(Build.VERSION_CODES.P)
public class ViolationInfoTransfer28 implements ViolationErrorTransfer {

    @Override
    public ViolationError transfer(Object obj) {

        ObjectInvoker invoker = ObjectInvoker.wrap(obj);

        // The violation is read before the builder exists because the category is fixed in the
        // Builder constructor.
        Throwable throwable = invoker.get("mViolation").toObject();

        ViolationError.Builder builder = new ViolationError.Builder(violation2Type(throwable));

        builder.setPolicy(invoker.get("mPolicy").toObject());
        // A stored stack string is preferred. When it is null or empty, the report's own
        // getStackTrace method is invoked instead.
        String stack = invoker.get("mStackTrace").toObject();
        if (TextUtils.isEmpty(stack)) {
            builder.setStackTrace(invoker.invoke("getStackTrace").toObject());
        } else {
            builder.setStackTrace(stack);
        }
        builder.setThrowable(throwable);

        return builder.build();
    }

    /**
     * The instanceof checks run in order and the first matching group decides: main-thread I/O,
     * memory leak, resource leak, then security guard. A null violation or a class in none of the
     * groups also yields HA_SECURITY_GUARD.
     */
    private String violation2Type(Throwable violation) {
        if (violation instanceof CustomViolation
                || violation instanceof DiskWriteViolation
                || violation instanceof DiskReadViolation
                || violation instanceof NetworkViolation
                || violation instanceof UnbufferedIoViolation) {
            return ViolationType.HA_MAIN_THREAD_IO;
        }

        if (violation instanceof IntentReceiverLeakedViolation
                || violation instanceof ServiceConnectionLeakedViolation
                || violation instanceof InstanceCountViolation) {
            return ViolationType.HA_MEM_LEAK;
        }

        if (violation instanceof LeakedClosableViolation
                || violation instanceof SqliteObjectLeakedViolation) {
            return ViolationType.HA_RESOURCE_LEAK;
        }

        if (violation instanceof FileUriExposedViolation
                || violation instanceof CleartextNetworkViolation
                || violation instanceof ContentUriWithoutPermissionViolation
                || violation instanceof NonSdkApiUsedViolation
                || violation instanceof ResourceMismatchViolation
                || violation instanceof UntaggedSocketViolation
                || violation instanceof WebViewMethodCalledOnWrongThreadViolation) {
            return ViolationType.HA_SECURITY_GUARD;
        }

        return ViolationType.HA_SECURITY_GUARD;
    }
}
