/*
 * Tests TBSender as ViolationSubject's observer. It reads each report back from Robolectric's log,
 * where the BizErrorReporter stub writes one line per send: business type, aggregation, exception
 * code and content. Errors carrying a throwable or a stack trace are expected to aggregate by
 * STACK. An error with only messages aggregates by CONTENT, with its UID masked and the message
 * appended. With the observer cleared, nothing is sent.
 */
package com.taobao.monitor.olympic.sender;

import static org.junit.Assert.assertEquals;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.ViolationRecorder;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TBSenderTest {

    private static List<String> sent() {
        List<String> lines = new ArrayList<>();
        // The stub logs under this tag, so each item is one send.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BizErrorReporter")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void violationsReachTheReporterGroupedByStackOrContentWithTheUidMasked() {
        ViolationRecorder.reset();
        ViolationSubject.instance().setObserver(new TBSender());
        Throwable throwable = new IllegalStateException("boom");

        ViolationSubject.instance().notifyViolation(new ViolationError.Builder("A")
                .setThrowable(throwable).build());
        ViolationSubject.instance().notifyViolation(new ViolationError.Builder("B")
                .setStackTrace("at x").build());
        ViolationSubject.instance().notifyViolation(new ViolationError.Builder("C")
                .setMessage("only a message")
                .setExceptionMessage("Detected cleartext network traffic from UID 10123: host")
                .build());

        List<String> lines = sent();
        assertEquals(3, lines.size());
        // The exception code is null, and because no detail was set, the stub prints the
        // throwable's toString as the content.
        assertEquals("A STACK null " + throwable, lines.get(0));
        // Here the stack trace "at x" arrives as the exception detail, so the stub prints it in
        // place of a throwable.
        assertEquals("B STACK null at x", lines.get(1));
        assertEquals("C CONTENT Detected cleartext network traffic from UID XXXXX : host only a message",
                lines.get(2));

        // After the observer is removed, the count stays at 3, showing that a notification with no
        // observer sends nothing and does not throw.
        ViolationSubject.instance().setObserver(null);
        ViolationSubject.instance().notifyViolation(new ViolationError.Builder("D").setMessage("m").build());
        assertEquals(3, sent().size());
    }
}
