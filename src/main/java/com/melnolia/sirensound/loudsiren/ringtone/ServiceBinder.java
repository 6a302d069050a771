package com.melnolia.sirensound.loudsiren.ringtone;

import android.os.Binder;

/**
 * The Binder a bound service returns from onBind. A client in the same process takes the service
 * itself from it.
 */
public class ServiceBinder<T>
    extends
        Binder
{
    private final T
        service;

    public ServiceBinder(
        T service
    )
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
