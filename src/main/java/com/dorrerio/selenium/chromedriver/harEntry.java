/*
 * One HAR request and response record. Fields starting with an underscore are custom extensions
 * beyond the standard HAR fields.
 */
package com.dorrerio.selenium.chromedriver;

class harEntry{
	String pageref;
	String startedDateTime;
	double time;
	harRequest request;
	harResponse response;
	harCache cache;
	harTiming timings;
	String _cav_cache_provider;
    String _cav_cache_state;
    String serverIPAddress; 
	String connection; 
	long _startedTimeInMillis;
	String _error;
	
}
