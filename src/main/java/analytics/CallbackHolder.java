package analytics;

/**
 * Returned by the async API calls; the caller sets the callbacks, which run on the main thread
 * with the call's Result.
 */
public class CallbackHolder {
    public interface Callback {
        void onResult(Result result);
    }

    public Callback successCallback;
    public Callback failureCallback;

    public CallbackHolder onSuccess(Callback callback) {
        this.successCallback = callback;
        return this;
    }

    public CallbackHolder onFailure(Callback callback) {
        this.failureCallback = callback;
        return this;
    }

    public Callback getSuccessCallback() {
        return successCallback;
    }

    public Callback getFailureCallback() {
        return failureCallback;
    }
}
