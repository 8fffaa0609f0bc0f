// Stand-in for Google Play services (not available here): a result that is always already there;
// setResultCallback calls the callback at once, on the calling thread.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
