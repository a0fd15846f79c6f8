package com.dorrerio.selenium.chromedriver;

/**
 * Gson target for Network.dataReceived params.
 */
class dataReceived{
	int dataLength;
	int encodedDataLength;
}
