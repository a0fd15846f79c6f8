package com.dorrerio.selenium.chromedriver;

/**
 * One call frame of an initiator's stack.
 */
class CallFrame{
}
