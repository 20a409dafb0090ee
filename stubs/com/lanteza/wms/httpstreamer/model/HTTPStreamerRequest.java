// Stand-in for the media server's HTTP request wrapper; header "context" is the path without its leading "/".
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage request;

	public HTTPStreamerRequest(RtmpRequestMessage request)
	{
		this.request = request;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return request;
	}

	public String getHeader(String name)
	{
		if (name.equals("context"))
			return request.getPath().startsWith("/") ? request.getPath().substring(1) : request.getPath();
		return request.getHeader(name);
	}

	public String getRemoteAddr()
	{
		return request.getRemoteAddr();
	}

	public int getServerPort()
	{
		return request.getServerPort();
	}
}
