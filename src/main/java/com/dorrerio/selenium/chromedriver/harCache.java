/*
 * Empty object written as each HAR entry's cache field.
 */
package com.dorrerio.selenium.chromedriver;

class harCache{
}
