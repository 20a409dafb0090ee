// Stand-in for the media server's HTTP response wrapper.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPStreamerResponse implements IHTTPResponse
{
	private RtmpResponseMessage response;

	public HTTPStreamerResponse(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void setHeader(String name, String value)
	{
		response.getHeaders().put(name, value);
	}

	public void setResponseCode(int code)
	{
		response.setResponseCode(code);
	}

	public OutputStream getOutputStream()
	{
		return response.getBody();
	}

	/** Bytes of the status line and header lines. */
	public int getHeaderSize()
	{
		int size = 17;
		for (Map.Entry<String, String> header : response.getHeaders().entrySet())
			size += header.getKey().length() + header.getValue().length() + 4;
		return size + 2;
	}
}
