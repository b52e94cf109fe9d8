/*
 * Process-wide hub that turns StrictMode violation reports into ViolationError objects and hands
 * them to a single registered observer, either on the caller's thread or through an optional
 * executor. Raw report objects are converted by a TransferProxy inside the task, while already
 * built errors are passed through as they are. Nothing is delivered until setObserver has been
 * called.
 */
package com.taobao.monitor.olympic.plugins.strictmode;

import com.taobao.monitor.olympic.ViolationError;
import com.taobao.monitor.olympic.logger.Logger;
import com.taobao.monitor.olympic.plugins.strictmode.tranfer.TransferProxy;

import java.util.concurrent.Executor;

public class ViolationSubject {

    private final TransferProxy mTransfer;

    private Observer mObserver;

    private Executor mExecutor;

    private ViolationSubject() {
        mTransfer = new TransferProxy();
    }

    public static ViolationSubject instance() {
        return Holder.INSTANCE;
    }

    public void setObserver(Observer observer) {
        this.mObserver = observer;
    }

    public void setExecutor(Executor executor) {
        this.mExecutor = executor;
    }

    public void notifyViolation(final Object info) {
        // The observer is copied to a local before scheduling, so a later setObserver does not
        // redirect this report. Conversion and logging run inside the task, and a null conversion
        // result is dropped.
        final Observer observer = mObserver;
        if (observer != null) {
            execute(new Runnable() {
                @Override
                public void run() {
                    ViolationError error = mTransfer.transfer(info);
                    Logger.i("ViolationSubject", error);
                    if (error != null) {
                        observer.onViolation(error);
                    }
                }
            });
        }
    }

    public void notifyViolation(final ViolationError error) {
        // Logs on the caller's thread even when there is no observer or the error is null. Neither
        // case is delivered.
        Logger.i("ViolationSubject", error);
        final Observer observer = mObserver;
        if (error != null && observer != null) {
            execute(new Runnable() {
                @Override
                public void run() {
                    observer.onViolation(error);
                }
            });
        }
    }

    private void execute(Runnable command) {
        // Without an executor, the task runs synchronously before notifyViolation returns.
        Executor executor = mExecutor;
        if (executor == null) {
            command.run();
        } else {
            executor.execute(command);
        }
    }

    private static class Holder {
        private static ViolationSubject INSTANCE = new ViolationSubject();
    }

    public interface Observer {
        void onViolation(ViolationError error);
    }
}
