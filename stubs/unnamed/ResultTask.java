/*
 * Stand-in for Google Play services' Task: the outcome of a call, handed to the listeners on the
 * main thread.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ResultTask<T> {

    private final T result;
    private final Exception exception;

    ResultTask(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public ResultTask<T> addOnSuccessListener(Activity activity, TaskSuccessListener<T> listener) {
        if (exception == null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public ResultTask<T> addOnFailureListener(Activity activity, TaskFailureListener listener) {
        if (exception != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(exception));
        }
        return this;
    }
}
