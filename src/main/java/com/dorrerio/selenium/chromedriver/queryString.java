/*
 * Holds one query parameter of a HAR request; fillLogs always leaves this array empty.
 */
package com.dorrerio.selenium.chromedriver;

class queryString{
	String name;
	String value;
}
