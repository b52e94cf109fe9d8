/*
 * Immutable record of one reported policy violation, filled in through the nested Builder and read
 * through getters. The Builder needs only a type; the other fields stay 0 or null unless set.
 * build copies the fields into a new instance, so later Builder changes don't touch errors already
 * built. getSummary picks a one-line description from whichever fields are present.
 */
package com.taobao.monitor.olympic;

public class ViolationError {

    private final String mType;

    private final int mPolicy;

    private final String mMessage;

    private final String mStackTrace;

    private final String mExceptionMessage;

    private final Throwable mThrowable;

    private ViolationError(Builder builder) {
        this.mType = builder.mType;
        this.mPolicy = builder.mPolicy;
        this.mMessage = builder.mMessage;
        this.mStackTrace = builder.mStackTrace;
        this.mExceptionMessage = builder.mExceptionMessage;
        this.mThrowable = builder.mThrowable;
    }

    public String getType() {
        return mType;
    }

    public int getPolicy() {
        return mPolicy;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getStackTrace() {
        return mStackTrace;
    }

    public String getExceptionMessage() {
        return mExceptionMessage;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }

    /**
     * Prefers the throwable: an IllegalStateException with message "bad" gives
     * "IllegalStateException:bad", and a null message gives just the class name. Otherwise it
     * takes the first line of mStackTrace, then mMessage, then mExceptionMessage, and it can
     * return null.
     */
    public String getSummary() {
        if (mThrowable != null) {
            String summary = mThrowable.getClass().getSimpleName();
            String message = mThrowable.getMessage();
            if (message != null) {
                summary += ":" + message;
            }
            return summary;
        } else if (mStackTrace != null) {
            // A stack trace made only of newlines splits into an empty array, so the length check
            // falls through to the message fields.
            String[] lines = mStackTrace.split("\n");
            if (lines.length >= 1) {
                return lines[0];
            }
        }
        return mMessage != null ? mMessage : mExceptionMessage;
    }

    @Override
    public String toString() {
        // mType is not part of this text.
        return "ViolationError{" +
                "mPolicy=" + mPolicy +
                ", mMessage='" + mMessage + '\'' +
                ", mStackTrace='" + mStackTrace + '\'' +
                ", mExceptionMessage='" + mExceptionMessage + '\'' +
                ", mThrowable=" + mThrowable +
                '}';
    }

    public static class Builder {
        private final String mType;
        private int mPolicy;
        private String mMessage;
        private String mStackTrace;
        private String mExceptionMessage;
        private Throwable mThrowable;

        /**
         * mType is fixed here and has no setter.
         */
        public Builder(String type) {
            this.mType = type;
        }

        public int getPolicy() {
            return mPolicy;
        }

        public Builder setPolicy(int policy) {
            this.mPolicy = policy;
            return this;
        }

        public String getMessage() {
            return mMessage;
        }

        public Builder setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public String getStackTrace() {
            return mStackTrace;
        }

        public Builder setStackTrace(String stackTrace) {
            this.mStackTrace = stackTrace;
            return this;
        }

        public String getExceptionMessage() {
            return mExceptionMessage;
        }

        public Builder setExceptionMessage(String exceptionMessage) {
            this.mExceptionMessage = exceptionMessage;
            return this;
        }

        public Throwable getThrowable() {
            return mThrowable;
        }

        public Builder setThrowable(Throwable throwable) {
            this.mThrowable = throwable;
            return this;
        }

        /**
         * Each call makes a new ViolationError from the current field values, so the builder can
         * be reused.
         */
        public ViolationError build() {
            return new ViolationError(this);
        }
    }
}
