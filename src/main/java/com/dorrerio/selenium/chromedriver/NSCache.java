/*
 * Classifies where a response was served from and returns a cacheStatus holding a provider and a
 * state, which stays "NA"/"NA" when nothing matches. A browser-cache flag wins outright. A 304
 * status marks a browser revalidation. After that, X-Cache and X-Cache-Remote header values are
 * matched by prefix, first against Akamai codes and then against CloudFront codes.
 */
package com.dorrerio.selenium.chromedriver;

import java.util.HashMap;

public class NSCache
{
  
    public cacheStatus getCacheStat( HashMap<String,String> headers, int status, boolean cached )
    {
        // The inputs overwrite instance fields, so concurrent calls on one instance share them.
        this.cached = cached;
        this.headers = headers;
        this.status = status;
        
        cacheStatus cacheobj = new cacheStatus("NA", "NA");
        
        if( this.cached )
        {
            cacheobj.provider = "Browser";
            cacheobj.state = "Hit";
            return cacheobj;
        }
        
        // A 304 does not return here, so a later CDN header match replaces this Browser/Hit-304
        // result.
        if( status == 304 )
        {
            cacheobj.provider = "Browser";
            cacheobj.state = "Hit-304";
        }

        for( String key : headers.keySet() )
        {
            // Names and values are upper-cased so matching ignores case, and the prefix test
            // (indexOf == 0) lets trailing text follow the code.
            String hkey = key.toUpperCase();
            String hval = headers.get(key).toUpperCase();
            
            if( hkey.equals("X-CACHE") || hkey.equals("X-CACHE-REMOTE") )
            {
                for( String cstate : akamai_cache_states.keySet() )
                {
                    // Example: "TCP_MISS from a1" matches TCP_MISS and gives provider Origin and
                    // state "Miss-TCP_MISS". A Hit returns with provider Akamai, and every other
                    // value in the table is Miss, so any Akamai match returns.
                    if( hval.indexOf( cstate ) == 0 )
                    {
                        cacheobj.provider = "Akamai";
                        cacheobj.state = akamai_cache_states.get( cstate ) + '-' + cstate;
                        
                        if( akamai_cache_states.get(cstate).equals("Hit") )
                            return cacheobj;
                        else
                            cacheobj.provider = "Origin";
                        
                        if( akamai_cache_states.get(cstate).equals("Miss") )
                            return cacheobj;
                    }
                }
                
                for( String cstate : cloudfront_cache_states.keySet() )
                {
                    // A CloudFront Hit returns at once. A Miss is recorded and the scan goes on,
                    // so a later header can still override it.
                    if( hval.indexOf( cstate ) == 0 )
                    {
                        cacheobj.provider = "Cloudfront";
                        cacheobj.state = cloudfront_cache_states.get( cstate ) + '-' + cstate;
                        
                        if (cloudfront_cache_states.get(cstate).equals("Hit"))
                            return cacheobj;
                    }
                }
            }
        }
        
        return cacheobj;
    }
    
    HashMap<String,String> headers;
    int status;
    boolean cached;
    

    
    /**
     * Akamai codes are tested as prefixes of the upper-cased header value, in HashMap iteration
     * order.
     */
    static final HashMap<String,String> akamai_cache_states = new HashMap<String,String>(){{
        put("TCP_HIT", "Hit");
        put("TCP_MISS", "Miss");
        put("TCP_REFRESH_HIT", "Miss");
        put("TCP_REFRESH_MISS", "Miss");
        put("TCP_REFRESH_FAIL_HIT", "Hit");
        put("TCP_IMS_HIT", "Hit");
        put("TCP_NEGATIVE_HIT", "Hit");
        put("TCP_MEM_HIT", "Hit");
        put("TCP_DENIED", "Miss");
        put("TCP_COOKIE_DENY", "Miss");
    }};
    
    static final HashMap<String,String> cloudfront_cache_states = new HashMap<String, String>()
    {
        {
            put("HIT", "Hit");
            put("MISS", "Miss");
        }
    };
    
    static final HashMap<String,String> strangeloop_cache_states = new HashMap<String, String>()
    {
        {
            put("SLRS", "Hit");
        }
    };
}
