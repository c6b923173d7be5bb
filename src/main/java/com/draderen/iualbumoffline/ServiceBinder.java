package com.draderen.iualbumoffline;

import android.os.Binder;

/**
 * The Binder that a bound service returns, so that a client in this process gets the service
 * itself: {@code ((ServiceBinder<AudioCacheService>) binder).getService()}.
 *
 * @param <T> the class of the service
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
