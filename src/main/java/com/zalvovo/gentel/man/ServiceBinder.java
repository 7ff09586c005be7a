/*
 * Hands a bound client the service object itself, so the client calls the service's methods
 * directly.
 */
package com.zalvovo.gentel.man;

import android.os.Binder;

/**
 * Returned by onBind: a bound client reaches the service, and its CacheStore calls, through it.
 */
public class ServiceBinder extends Binder
{
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service)
    {
        this.service = service;
    }

    public AudioCacheService getService()
    {
        return service;
    }
}
