/*
 * Supplies an empty Observable wherever RxJava 2 forbids emitting null.
 */
package com.lanravo.util.Rx;

import io.reactivex.Observable;

/**
 * Small RxJava 2 helpers.
 */
public class RxJavaHelper {

    private RxJavaHelper() {
    }

    /**
     * An observable that completes without emitting anything. RxJava 2 does not allow null items,
     * so this stands for "no value", e.g. as a fallback in onErrorResumeNext.
     */
    public static <T> Observable<T> getNullObservable() {
        // Subscribers get only onComplete, so operators such as map never run.
        return Observable.empty();
    }
}
