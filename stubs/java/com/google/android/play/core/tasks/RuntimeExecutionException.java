// Stand-in for Play Core's RuntimeExecutionException, which no registry here serves: a task's
// failure with the library's error code.
package com.google.android.play.core.tasks;

public class RuntimeExecutionException extends RuntimeException {

    private final int errorCode;

    public RuntimeExecutionException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
