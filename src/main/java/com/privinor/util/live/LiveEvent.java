package com.privinor.util.live;

public interface LiveEvent {
	// url: the address to play, expectedPath: the path it was parsed from
	int UrlParserEvent(String url, String expectedPath);

	void UrlParserFailed();
}
