/*
 * Stand-in for com.tonyodev.fetch2rx.Convertible (Fetch 3 RxJava 2 bindings): a result of RxFetch,
 * handed out as an RxJava Observable.
 */
package com.tonyodev.fetch2rx;

import io.reactivex.Observable;

public class Convertible<T> {

    private final Observable<T> observable;

    public Convertible(Observable<T> observable) {
        this.observable = observable;
    }

    public Observable<T> asObservable() {
        return observable;
    }
}
