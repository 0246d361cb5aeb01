package com.bradavik.straykids.bayam;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it only holds a weak reference to its service, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
