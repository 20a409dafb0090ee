// Stand-in for the media server's resolved stream name.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerStreamNameParts
{
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;
}
