/*
 * Adapts Retrofit's two-argument Callback to a simpler contract: subclasses implement a
 * one-argument success and a failure that always receives a LanravoError. Retrofit calls the two
 * overrides below, which drop the Response and wrap any other RetrofitError before delegating.
 */
package com.lanravo.api;

import android.app.Activity;

import retrofit.Callback;
import retrofit.LanravoError;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A Retrofit callback that hands its subclass the result alone and every failure as a
 * LanravoError. The activity and the flags are accepted for the callers; delivery does not depend
 * on them, and the activity may be null.
 */
public abstract class LanravoCallback<T> implements Callback<T> {

    public LanravoCallback(Activity activity) {
    }

    public LanravoCallback(Activity activity, boolean flag) {
    }

    public LanravoCallback(Activity activity, boolean flag1, boolean flag2) {
    }

    /** Called with the converted result of a successful call. */
    public abstract void success(T result);

    /** Called when the call failed. */
    public abstract void failure(LanravoError error);

    /**
     * Discards the raw Response, so subclasses see only the converted body.
     */
    @Override
    public void success(T t, Response response) {
        success(t);
    }

    @Override
    public void failure(RetrofitError error) {
        // An error that already is a LanravoError is passed on as it is, so it is never wrapped
        // twice; any other RetrofitError is wrapped in a new LanravoError.
        failure(error instanceof LanravoError ? (LanravoError) error : new LanravoError(error));
    }
}
