/*
 * Parses a request path once, in the constructor, into the parts that the getters return; nothing
 * changes the fields after that.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.Arrays;

/**
 * Splits a request context of the form app[/appInstance]/stream.../file?query. The stream name may
 * hold "/" and a "prefix:"; a second part with neither "." nor ":" is the application instance.
 */
public class CupertinoStreamingURL
{
	private String appName = null;
	private String appInstanceName = "_definst_";
	private String streamName = null;
	private String fileName = null;
	private String queryStr = null;

	/**
	 * Example with a file name, "live/_definst_/cam/playlist.m3u8?x=1": the query becomes "x=1",
	 * the file "playlist.m3u8", "_definst_" the instance and "cam" the stream. For
	 * "vod/mp4:a.mp4/playlist.m3u8" only one part is left, so the instance keeps its default and
	 * the stream is "mp4:a.mp4".
	 */
	public CupertinoStreamingURL(String url, boolean hasFileName)
	{
		int qPos = url.indexOf("?");
		if (qPos >= 0)
		{
			queryStr = url.substring(qPos + 1);
			url = url.substring(0, qPos);
		}

		String[] parts = url.split("/");
		int first = 1;
		int last = parts.length;
		if (hasFileName && last > 1)
			fileName = parts[--last];

		appName = parts[0];
		// A part is taken as the instance only when at least one more part follows it, so a single
		// remaining part is always the stream name.
		if (last - first >= 2 && parts[first].indexOf(".") < 0 && parts[first].indexOf(":") < 0)
			appInstanceName = parts[first++];

		if (first < last)
			streamName = String.join("/", Arrays.copyOfRange(parts, first, last));
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
}
