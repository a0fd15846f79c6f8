/*
 * Name and version of the tool recorded in a HAR log.
 */
package com.dorrerio.selenium.chromedriver;

class creator{
	String name;
	String version;
	
	public creator(String name, String version) {
		this.name = name;
		this.version = version;
	}
	
}
