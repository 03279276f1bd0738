/*
 * Lets a client in the same process reach the service object directly, with no IPC interface.
 */
package com.zenratra.off;

import android.os.Binder;

/**
 * The binder that a bound client receives: it hands over the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return this.service;
    }
}
