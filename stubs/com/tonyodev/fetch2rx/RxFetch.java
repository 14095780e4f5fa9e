/*
 * Stand-in for com.tonyodev.fetch2rx.RxFetch (Fetch 3 RxJava 2 bindings): Fetch with RxJava
 * results. It works on the same namespace state as every Fetch built with the same namespace.
 */
package com.tonyodev.fetch2rx;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;

import java.util.List;

import io.reactivex.Observable;

public class RxFetch {

    public static final class Impl {

        private Impl() {
        }

        public static RxFetch getRxInstance(FetchConfiguration configuration) {
            return new RxFetch(Fetch.Impl.getInstance(configuration));
        }
    }

    private final Fetch fetch;

    private RxFetch(Fetch fetch) {
        this.fetch = fetch;
    }

    public boolean isClosed() {
        return fetch.isClosed();
    }

    /** Emits once the downloads held for these ids (ids Fetch does not hold are left out), then completes. */
    public Convertible<List<Download>> getDownloads(List<Integer> idList) {
        return new Convertible<>(Observable.create(emitter -> fetch.getDownloads(idList, downloads -> {
            emitter.onNext(downloads);
            emitter.onComplete();
        })));
    }
}
