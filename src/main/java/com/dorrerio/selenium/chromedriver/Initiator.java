/*
 * Holds one request initiator as a plain bean: its type, URL, line number and call-frame stack
 * trace, each read and written only through the getter and setter pairs shown.
 */
package com.dorrerio.selenium.chromedriver;

class Initiator
{
	initiatorType type;
	String url;
	int lineNumber;
	CallFrame[] stackTrace;
	
	public int getLineNumber() {
		return lineNumber;
	}
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
	public CallFrame[] getStackTrace() {
		return stackTrace;
	}
	public void setStackTrace(CallFrame[] stackTrace) {
		this.stackTrace = stackTrace;
	}
	public initiatorType getType() {
		return type;
	}
	public void setType(initiatorType type) {
		this.type = type;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
}
