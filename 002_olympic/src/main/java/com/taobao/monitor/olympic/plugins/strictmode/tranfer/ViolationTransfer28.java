/*
 * Builds a ViolationError straight from an API 28+ StrictMode violation throwable, choosing the
 * category from its concrete class with the same grouping as ViolationInfoTransfer28. For
 * cleartext-network violations, the UID in the message is masked and written back into the
 * throwable's own detailMessage field. From then on, the attached throwable, and any other holder
 * of it, reports the masked text.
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

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Transfer;
import com.taobao.monitor.olympic.common.ViolationType;
import com.taobao.monitor.olympic.logger.Logger;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

/**
 * The type Violation transfer 28.
 *
 */
@TargetApi(Build.VERSION_CODES.P)
public class ViolationTransfer28 implements Transfer<Throwable, ViolationError> {
    @Override
    public ViolationError transfer(Throwable throwable) {

        ViolationError.Builder builder = new ViolationError.Builder(violation2Type(throwable));
        // Only CleartextNetworkViolation messages are rewritten; every other violation is attached
        // unchanged.
        if (throwable instanceof CleartextNetworkViolation) {
            String rawLocalizedMessage = throwable.getMessage();
            int index = rawLocalizedMessage.indexOf("UID");

            if (index != -1) {
                try {
                    // Replaces the span from the space before "UID" up to nine characters past its
                    // start with " UID XXXXX ", so "from UID 10123 to h" becomes "from UID XXXXX
                    // to h". If "UID" starts the message or fewer than nine characters follow it,
                    // substring throws and the exception goes to Logger.throwException; if that
                    // returns, the unmasked message is written back.
                    rawLocalizedMessage = rawLocalizedMessage.substring(0, index - 1) + " UID XXXXX " + rawLocalizedMessage.substring(index + 9);
                } catch (Exception e) {
                    Logger.throwException(e);
                }

            }

            // Rewriting after the builder was created does not change the category, which depends
            // only on the class and not on the message.
            ObjectInvoker.wrap(throwable).set("detailMessage", rawLocalizedMessage);
        }
        builder.setThrowable(throwable);
        return builder.build();
    }

    /**
     * The first matching group wins, in the order main-thread I/O, memory leak, resource leak,
     * security guard. A null throwable or an unlisted class also yields HA_SECURITY_GUARD.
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
