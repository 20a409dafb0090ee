// Stand-in for the media server's request message: an HTTP request as the server hands it to an adapter.
package com.lanteza.wms.server;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class RtmpRequestMessage
{
	private int type = 0;
	private String path;
	private IVHost vhost;
	private long createTime = System.currentTimeMillis();
	private Map<String, String> headers = new HashMap<String, String>();
	private String remoteAddr = "127.0.0.1";
	private int serverPort = 1935;

	/** Type 3 is a session event, with no path. */
	public RtmpRequestMessage(int type, IVHost vhost, String path)
	{
		this.type = type;
		this.vhost = vhost;
		this.path = path;
	}

	public int getType()
	{
		return type;
	}

	/** The request path, with its leading "/" and query string. */
	public String getPath()
	{
		return path;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public long getCreateTime()
	{
		return createTime;
	}

	public void setCreateTime(long createTime)
	{
		this.createTime = createTime;
	}

	public String getHeader(String name)
	{
		return headers.get(name.toLowerCase());
	}

	public void setHeader(String name, String value)
	{
		headers.put(name.toLowerCase(), value);
	}

	public String getRemoteAddr()
	{
		return remoteAddr;
	}

	public int getServerPort()
	{
		return serverPort;
	}
}
