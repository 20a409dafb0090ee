// Stand-in for the media server's HTTP response.
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setHeader(String name, String value);
	public void setResponseCode(int code);
	public OutputStream getOutputStream();
	public int getHeaderSize();
}
