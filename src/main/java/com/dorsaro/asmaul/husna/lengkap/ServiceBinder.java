/*
 * Clients call serviceReference.get(), which returns null once the service has been collected, so
 * every use must check for null.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds the service weakly, so a client never keeps a
 * destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
