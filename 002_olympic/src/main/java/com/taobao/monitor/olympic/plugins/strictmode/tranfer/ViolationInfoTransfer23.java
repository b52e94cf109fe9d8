/*
 * Converts a pre-API-28 StrictMode report object into a ViolationError. It reads the crashInfo
 * stack trace and exception message, plus the policy and message fields, through ObjectInvoker.
 * The category is inferred from text: the stack's leading class name before the first colon and,
 * for some categories, frame names anywhere in the stack. Cleartext-traffic reports have the UID
 * masked in both the stack and the exception message before they are stored.
 */
package com.taobao.monitor.olympic.plugins.strictmode.tranfer;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Transfer;
import com.taobao.monitor.olympic.common.ViolationType;
import com.taobao.monitor.olympic.logger.Logger;
import com.taobao.monitor.olympic.utils.ObjectInvoker;

/**
 * The type Violation info transfer 23.
 *
 */
@TargetApi(Build.VERSION_CODES.M)
public class ViolationInfoTransfer23 implements Transfer<Object, ViolationError> {
    @Override
    public ViolationError transfer(Object obj) {
        ObjectInvoker invoker = ObjectInvoker.wrap(obj);

        ObjectInvoker crashInfo = invoker.get("crashInfo");

        String stack = crashInfo.get("stackTrace").toObject();

        // Masking happens before typing, and the frames stay intact, so the frame-based checks in
        // violation2Type still match the masked stack.
        if (stack.startsWith("java.lang.Throwable: Detected cleartext network traffic from UID ")) {
            stack = replaceUid(stack);
        }


        ViolationError.Builder builder = new ViolationError.Builder(violation2Type(stack));

        builder.setPolicy(invoker.get("policy").toObject());
        builder.setMessage(invoker.get("message").toObject());
        builder.setStackTrace(stack);

        String exceptionMessage = crashInfo.get("exceptionMessage").toObject();

        if (!TextUtils.isEmpty(exceptionMessage) && exceptionMessage.startsWith("Detected cleartext network traffic from")) {
            exceptionMessage = replaceUid(exceptionMessage);
        }
        builder.setExceptionMessage(exceptionMessage);


        return builder.build();
    }


    /**
     * Checks run in order and the first match wins: main-thread I/O, then memory leak, then
     * resource leak, then security guard. An empty stack gives UNKNOWN, and a stack matching none
     * of the lists is also reported as HA_SECURITY_GUARD.
     */
    private String violation2Type(String stack) {
        if (TextUtils.isEmpty(stack)) {
            return "UNKNOWN";
        }
        String violationSimpleName = shortStackTrace(stack);

        Logger.i("Transfer", stack);

        if (violationSimpleName.startsWith("android.os.StrictMode$StrictModeCustomViolation") ||
                violationSimpleName.startsWith("android.os.StrictMode$StrictModeDiskReadViolation") ||
                violationSimpleName.startsWith("android.os.StrictMode$StrictModeDiskWriteViolation") ||
                violationSimpleName.startsWith("android.os.StrictMode$StrictModeNetworkViolation") ||
                violationSimpleName.startsWith("android.os.StrictMode$LogStackTrace") ||
                violationSimpleName.startsWith("android.os.StrictMode$StrictModeUnbufferedIOViolation")) {
            return ViolationType.HA_MAIN_THREAD_IO;
        }

        if (violationSimpleName.startsWith("android.app.ServiceConnectionLeaked") ||
                violationSimpleName.startsWith("android.app.IntentReceiverLeaked") ||
                violationSimpleName.startsWith("android.os.StrictMode$InstanceCountViolation")) {
            return ViolationType.HA_MEM_LEAK;
        }

        if (stack.contains("dalvik.system.CloseGuard.open") ||
                violationSimpleName.startsWith("android.database.sqlite.DatabaseObjectNotClosedException")) {
            return ViolationType.HA_RESOURCE_LEAK;
        }

        if (stack.contains("android.os.StrictMode.onFileUriExposed") ||
                stack.contains("android.os.StrictMode.onCleartextNetworkDetected") ||
                stack.contains("android.os.StrictMode.onContentUriWithoutPermission") ||
                violationSimpleName.startsWith("android.os.StrictMode$StrictModeResourceMismatchViolation") ||
                stack.contains("android.os.StrictMode.onUntaggedSocket")) {
            return ViolationType.HA_SECURITY_GUARD;
        }


        return ViolationType.HA_SECURITY_GUARD;

    }

    /**
     * Takes the text before the first colon, so
     * "android.os.StrictMode$StrictModeDiskReadViolation: policy=..." yields the class name.
     * Without a colon, the whole stack is returned.
     */
    private String shortStackTrace(String stack) {
        int index = stack.indexOf(":");
        if (index != -1) {
            return stack.substring(0, index);
        }
        return stack;
    }

    /**
     * Cuts from the space before "UID" to nine characters past its start ("UID", a space and five
     * digits) and puts " UID XXXXX " there, so "from UID 10123 to h" becomes "from UID XXXXX  to
     * h". If "UID" starts the text or fewer than nine characters follow it, substring throws and
     * the exception goes to Logger.throwException; if that returns, the text comes back unmasked.
     */
    private String replaceUid(String uidString) {
        int index = uidString.indexOf("UID");

        if (index != -1) {
            try {
                uidString = uidString.substring(0, index - 1) + " UID XXXXX " + uidString.substring(index + 9);
            } catch (Exception e) {
                Logger.throwException(e);
            }

        }
        return uidString;
    }

}
