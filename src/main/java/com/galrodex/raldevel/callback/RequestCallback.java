package com.galrodex.raldevel.callback;

/**
 * The answer of one server call: onSuccess gets the reply (a JSONObject), onFail the reason the
 * call could not be made. Both run on the main thread.
 */
public interface RequestCallback {
    void onSuccess(Object response);
    void onFail(Object response);
}
