// Stand-in for the media server's HTTP streamer utilities: URL encoding that keeps "/", and decoding.
package com.lanteza.wms.httpstreamer.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HTTPStreamerUtils
{
	public static String urlEncode(String str)
	{
		return URLEncoder.encode(str, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
	}

	public static String urlDecode(String str)
	{
		return URLDecoder.decode(str.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
}
