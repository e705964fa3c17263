package com.draderen.liljonofflinealbums;

import android.os.Binder;

/**
 * Hands a bound client the service itself, for calls within this process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
