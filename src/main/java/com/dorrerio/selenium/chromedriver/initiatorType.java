package com.dorrerio.selenium.chromedriver;

/**
 * DevTools initiator types; Gson matches these names exactly and leaves unknown ones null.
 */
enum initiatorType {
	parser,
	script,
	preload,
	SignedExchange,
	preflight,
	other
}
