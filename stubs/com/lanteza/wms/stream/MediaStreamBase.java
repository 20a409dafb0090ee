// Stand-in for the media server's stream base; sinfo is empty: no licence is installed.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.util.IOPerformanceCounter;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaStreamBase implements IMediaStream
{
	public static Map<String, Object> sinfo = new HashMap<String, Object>();

	protected MediaStreamMap streams = null;
	protected String name = null;
	protected String streamExt = null;
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	public void init(MediaStreamMap streams, int clientId, WMSProperties properties)
	{
		this.streams = streams;
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double start, double len, int reset)
	{
		this.name = name;
		this.streamExt = streamExt;
	}

	public String getName()
	{
		return name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}
}
