/*
 * Cookie record for HAR requests and responses: name, value, expiry, flags.
 */
package com.dorrerio.selenium.chromedriver;

class harCookie{
	String name;
    String value;
    String expires;
    boolean httpOnly;
    boolean secure;
    
}
