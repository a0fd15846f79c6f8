/*
 * Holds one name and value pair, the form in which the HAR writes headers.
 */
package com.dorrerio.selenium.chromedriver;

class Header{
	String name;
	String value;

	public Header(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
