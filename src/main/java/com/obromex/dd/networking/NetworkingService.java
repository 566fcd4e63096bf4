package com.obromex.dd.networking;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;

/**
 * The RoboSpice service that runs the app's requests. The requests are executed without cache
 * keys, so the cache manager holds no persister.
 */
public class NetworkingService extends SpiceService {

    @Override
    public CacheManager createCacheManager(Application application) {
        // Holds no persister, so nothing is kept between requests.
        return new CacheManager();
    }
}
