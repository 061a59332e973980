/*
 * Wraps a service in a binder for local clients. Callers read serviceReference.get(), which
 * returns null once the service has been collected.
 */
package com.torvara.songs.zahrahits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
