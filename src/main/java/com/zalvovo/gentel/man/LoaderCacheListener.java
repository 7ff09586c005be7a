/*
 * Adds nothing to ServiceCacheListener; it only takes the service from the loader receiver.
 */
package com.zalvovo.gentel.man;

/**
 * The listener of a map that was just loaded: reports to the service of the loader receiver.
 */
public class LoaderCacheListener extends ServiceCacheListener
{
    public LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver)
    {
        super(receiver.service);
    }
}
