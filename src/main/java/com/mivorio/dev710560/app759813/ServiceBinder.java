package com.mivorio.dev710560.app759813;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by the app's services: clients in the same process take the service
 * from serviceReference. The reference is weak so a leaked binder does not keep the service.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
