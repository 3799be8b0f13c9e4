package com.mivorio.dev230101.app308462;

import android.os.Binder;

/**
 * Returned by a service's onBind; a bound client takes the service from it.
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
