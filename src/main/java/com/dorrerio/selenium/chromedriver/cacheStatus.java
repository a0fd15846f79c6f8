/*
 * Holds the provider and state pair that NSCache.getCacheStat returns.
 */
package com.dorrerio.selenium.chromedriver;

class cacheStatus
{
    String provider;
    String state;

    public cacheStatus(String provider, String state)
    {
        this.provider = provider;
        this.state = state;
    }
}
