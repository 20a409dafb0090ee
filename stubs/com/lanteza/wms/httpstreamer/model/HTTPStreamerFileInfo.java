// Stand-in for the media server's record of a file a session reads.
package com.lanteza.wms.httpstreamer.model;

public class HTTPStreamerFileInfo
{
	private String name;
	private long length;
	private double duration;

	public HTTPStreamerFileInfo(String name, long length, double duration)
	{
		this.name = name;
		this.length = length;
		this.duration = duration;
	}

	public long getLength()
	{
		return length;
	}
}
