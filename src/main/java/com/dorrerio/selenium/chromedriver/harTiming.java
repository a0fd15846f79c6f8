package com.dorrerio.selenium.chromedriver;

/**
 * Phase times in ms. As in the HAR format, -1 marks a blocked, dns or connect phase that does not
 * apply.
 */
class harTiming{
	double blocked = -1;
	double dns = -1;
	double connect = -1;
	double send;
	double wait;
	double receive;
}
