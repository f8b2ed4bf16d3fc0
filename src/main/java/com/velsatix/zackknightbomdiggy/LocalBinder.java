/*
 * Useful only within one process, where the client receives this very object and casts it back to
 * reach the service.
 */
package com.velsatix.zackknightbomdiggy;

import android.os.Binder;

/**
 * The Binder that a local service gives its bound clients: it hands back the service it wraps.
 *
 * @param <T> type of the wrapped service
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
