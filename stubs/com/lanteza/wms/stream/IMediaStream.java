// Stand-in for the media server's stream.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.util.IOPerformanceCounter;

public interface IMediaStream
{
	public void init(MediaStreamMap streams, int clientId, WMSProperties properties);
	public void setName(String name, String oldName, String streamType, String queryStr, double start, double len, int reset);
	public String getName();
	public MediaStreamMap getStreams();
	public IOPerformanceCounter getMediaIOPerformance();
}
