/*
 * Observes violations and forwards each one to BizErrorReporter. onViolation converts the
 * ViolationError into a BizErrorModule and sends it with the global context. The conversion
 * chooses stack or content aggregation. It builds the exception code from the message, with any
 * UID value masked. It sets a text detail only when there is no throwable.
 */
package com.taobao.monitor.olympic.sender;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.ha.bizerrorreporter.BizErrorReporter;
import com.alibaba.ha.bizerrorreporter.module.AggregationType;
import com.alibaba.ha.bizerrorreporter.module.BizErrorModule;
import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.common.Global;
import com.taobao.monitor.olympic.logger.Logger;
import com.taobao.monitor.olympic.plugins.strictmode.ViolationSubject;

public class TBSender implements ViolationSubject.Observer {

    @Override
    public void onViolation(ViolationError error) {
        Context context = Global.instance().context();
        BizErrorModule bizErrorModule = violation2BizError(error);
        BizErrorReporter.getInstance().send(context,bizErrorModule);
    }

    private BizErrorModule violation2BizError(ViolationError error) {
        BizErrorModule module = new BizErrorModule();
        module.businessType = error.getType();
        Throwable throwable = error.getThrowable();
        String stack = error.getStackTrace();
        // Content aggregation is chosen only when there is neither a throwable nor any stack text
        // to group by.
        if (throwable == null && TextUtils.isEmpty(stack)) {
            module.aggregationType = AggregationType.CONTENT;
        }else {
            module.aggregationType = AggregationType.STACK;
        }
        // Appending the uptime in milliseconds makes the id differ between reports of the same
        // type. For example, the type followed by 12345.
        module.exceptionId = module.businessType + SystemClock.uptimeMillis();
        module.exceptionCode = createKey(error);
        if (throwable == null) {
            module.exceptionDetail = createDetail(error);
        }
        module.throwable = throwable;
        module.thread = null;
        module.exceptionVersion = "1.0.0";
        module.exceptionArg1 = "arg1";
        module.exceptionArg2 = "arg2";
        module.exceptionArg3 = "arg3";
        return module;
    }

    /**
     * Replaces the character before "UID" with a space and the nine characters starting at "UID"
     * with "UID XXXXX". For example, "a UID=1234 b" becomes "a UID XXXXX b". If "UID" starts the
     * message, or fewer than nine characters follow its start, substring throws. The message is
     * then kept unmasked after the error is logged.
     */
    private String createKey(ViolationError error) {
        String msg = error.getExceptionMessage();
        if (msg == null) {
            return msg;
        }

        String uidStr = "UID";
        int uidIndex = msg.indexOf(uidStr);
        if (uidIndex != -1) {
            try {
                msg = msg.substring(0, uidIndex - 1) +
                        " " + uidStr +" XXXXX " + msg.substring(uidIndex + 9);
            }catch (Exception e) {
                Logger.throwException(e);
            }
        }

        return msg;
    }

    /**
     * Uses the stack text, and falls back to the message when that text is null or empty.
     */
    private String createDetail(ViolationError error) {
        String stack = error.getStackTrace();

        if (TextUtils.isEmpty(stack)) {
            stack = error.getMessage();
        }

        return stack;
    }
}
