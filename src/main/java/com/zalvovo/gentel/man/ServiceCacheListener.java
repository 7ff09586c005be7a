/*
 * Sits between the map and the service: each change goes out as a broadcast first and then to the
 * client's listener.
 */
package com.zalvovo.gentel.man;

/**
 * Reports each change of status in the service's map as a STATUS_CHANGE broadcast, and passes it
 * on to the listener a bound client set on the service.
 */
public class ServiceCacheListener implements CacheListener
{
    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, DownloadState status)
    {
        service.broadcastStatus(uri, status);
        // The field is read on every change, so a listener set or cleared later takes effect at
        // once.
        if (service.listener != null)
            service.listener.onStatusChanged(uri, status);
    }
}
