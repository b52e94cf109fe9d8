/*
 * Tests the transfer classes that turn violation data into ViolationError: ViolationTransfer28
 * from a Violation, ViolationInfoTransfer28 and TransferProxy from an object shaped like an API 28
 * ViolationInfo, and ViolationInfoTransfer23 from one shaped like API 23. Info28 and Info23 are
 * plain classes that carry only the fields those transfers read, so no framework object is needed.
 * The expected types are HA_SECURITY_GUARD for cleartext traffic, HA_MAIN_THREAD_IO for disk reads
 * and HA_RESOURCE_LEAK for CloseGuard stacks. The UID in cleartext messages is masked, so "UID
 * 10123: host" becomes "UID XXXXX : host", with a space added before the colon.
 */
package com.taobao.monitor.olympic.plugins.strictmode.tranfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.ApplicationErrorReport;
import android.os.strictmode.CleartextNetworkViolation;
import android.os.strictmode.DiskReadViolation;
import android.os.strictmode.Violation;

import com.taobao.monitor.olympic.ViolationError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {

    private static final String CLEARTEXT = "Detected cleartext network traffic from UID 10123: host";

    /**
     * Carries the fields that ViolationInfoTransfer28 reads from a framework ViolationInfo.
     */
    static class Info28 {
        /**
         * Becomes the error's throwable; the test checks that it is the same object, not a copy.
         */
        Violation mViolation;
        int mPolicy;
        /**
         * When set, this is used in place of getStackTrace(), as the last check of the second test
         * shows.
         */
        String mStackTrace;

        public String getStackTrace() {
            // A fixed text that lets the test tell whether the stack came from this method or from
            // mStackTrace.
            return "computed stack";
        }
    }

    /**
     * Carries the fields that ViolationInfoTransfer23 reads from an API 23 ViolationInfo.
     */
    static class Info23 {
        /**
         * Created up front so the test can fill in its stackTrace and exceptionMessage fields.
         */
        ApplicationErrorReport.CrashInfo crashInfo = new ApplicationErrorReport.CrashInfo();
        int policy;
        String message;
    }

    @Test
    public void violationTransfer28TypesByClassAndMasksTheCleartextUid() {
        ViolationTransfer28 transfer = new ViolationTransfer28();

        ViolationError cleartext = transfer.transfer(new CleartextNetworkViolation(CLEARTEXT));
        assertEquals("HA_SECURITY_GUARD", cleartext.getType());
        assertEquals("Detected cleartext network traffic from UID XXXXX : host",
                cleartext.getThrowable().getMessage());

        assertEquals("HA_MAIN_THREAD_IO", transfer.transfer(new DiskReadViolation()).getType());
    }

    @Test
    public void transferProxyMapsAViolationInfoThroughTheApi28Form() {
        Info28 info = new Info28();
        info.mViolation = new DiskReadViolation();
        info.mPolicy = 7;

        // With mStackTrace left null, the stack comes from getStackTrace(), giving "computed
        // stack", and the policy 7 is copied as it is.
        ViolationError error = new TransferProxy().transfer(info);
        assertEquals("HA_MAIN_THREAD_IO", error.getType());
        assertEquals(7, error.getPolicy());
        assertEquals("computed stack", error.getStackTrace());
        assertSame(info.mViolation, error.getThrowable());

        info.mStackTrace = "own stack";
        // Once the field is set, "own stack" wins over the method's value.
        assertEquals("own stack", new ViolationInfoTransfer28().transfer(info).getStackTrace());
    }

    @Test
    public void violationInfoTransfer23TypesByStackHeaderAndMasksTheCleartextUid() {
        Info23 info = new Info23();
        info.policy = 3;
        info.message = "message";
        // For API 23 the type is decided from the stack trace's header line; masking applies to
        // both the stack trace and the exception message.
        info.crashInfo.stackTrace = "java.lang.Throwable: " + CLEARTEXT + "\n\tat x";
        info.crashInfo.exceptionMessage = CLEARTEXT;

        ViolationError error = new ViolationInfoTransfer23().transfer(info);
        assertEquals("HA_SECURITY_GUARD", error.getType());
        assertEquals(3, error.getPolicy());
        assertEquals("message", error.getMessage());
        assertEquals("java.lang.Throwable: Detected cleartext network traffic from UID XXXXX : host\n\tat x",
                error.getStackTrace());
        assertEquals("Detected cleartext network traffic from UID XXXXX : host", error.getExceptionMessage());

        // Reuses the same info and changes only the stack: a StrictModeDiskReadViolation header
        // maps to HA_MAIN_THREAD_IO, and a CloseGuard frame maps to HA_RESOURCE_LEAK.
        info.crashInfo.stackTrace = "android.os.StrictMode$StrictModeDiskReadViolation: policy=3\n\tat x";
        assertEquals("HA_MAIN_THREAD_IO", new ViolationInfoTransfer23().transfer(info).getType());
        info.crashInfo.stackTrace = "java.lang.Throwable\n\tat dalvik.system.CloseGuard.open";
        assertEquals("HA_RESOURCE_LEAK", new ViolationInfoTransfer23().transfer(info).getType());
    }
}
