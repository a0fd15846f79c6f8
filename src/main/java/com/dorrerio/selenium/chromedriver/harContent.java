/*
 * Body details of a HAR response: size, MIME type, compression savings, text.
 */
package com.dorrerio.selenium.chromedriver;

class harContent{
	int size;
	String mimeType;
	int compression;
	String text;
	
}
