// Stand-in for the media server's HTTP request.
package com.lanteza.wms.http;

public interface IHTTPRequest
{
	public String getHeader(String name);
	public String getRemoteAddr();
	public int getServerPort();
}
