// Stand-in for Play Core's Task (com.google.android.play.core.tasks), which no registry here
// serves: a result or a failure, handed to the listeners once it is set.
package com.google.android.play.core.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private boolean complete;
    private T result;
    private RuntimeExecutionException exception;
    private final List<Runnable> waiting = new ArrayList<>();

    /**
     * The result; throws the failure when the task failed.
     */
    public T getResult() {
        if (exception != null) {
            throw exception;
        }
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        return whenComplete(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
    }

    public void setResult(T result) {
        this.result = result;
        complete();
    }

    public void setException(RuntimeExecutionException exception) {
        this.exception = exception;
        complete();
    }

    private Task<T> whenComplete(Runnable listener) {
        if (complete) {
            listener.run();
        } else {
            waiting.add(listener);
        }
        return this;
    }

    private void complete() {
        complete = true;
        for (Runnable listener : waiting) {
            listener.run();
        }
        waiting.clear();
    }
}
