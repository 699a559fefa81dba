/*
 * A Binder that carries its local service through a weak reference; clients must expect
 * serviceRef.get() to give null once the service has been collected.
 */
package com.mivorio.dev546104.app988353;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service, held weakly so the binder does not keep the service
 * alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
