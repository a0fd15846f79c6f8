/*
 * Gson target for Page.frameNavigated params; Page reads the frame's parentId and url.
 */
package com.dorrerio.selenium.chromedriver;

class frameNavigated{
    frame frame;
}
