// Stand-in for the media server's response message: status, headers and body of an HTTP answer.
package com.lanteza.wms.server;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class RtmpResponseMessage
{
	private int responseCode = 200;
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public Map<String, String> getHeaders()
	{
		return headers;
	}

	public ByteArrayOutputStream getBody()
	{
		return body;
	}
}
