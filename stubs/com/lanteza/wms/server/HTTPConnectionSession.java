// Stand-in for the media server's client connection: a MINA session that carries the connection state.
package com.lanteza.wms.server;

import java.net.SocketAddress;

import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.BaseIoSession;

public class HTTPConnectionSession extends BaseIoSession
{
	public HTTPConnectionSession()
	{
		setAttribute("wmsSessionInfo", new RtmpSessionInfo());
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return (RtmpSessionInfo)getAttribute("wmsSessionInfo");
	}

	protected void updateTrafficMask() {}
	/**
	 * This and the getters below, except the transport type, give null, whereas a MINA socket
	 * session gives its real service, handler, config, filter chain and addresses.
	 */
	public IoService getService() { return null; }
	public IoServiceConfig getServiceConfig() { return null; }
	public IoHandler getHandler() { return null; }
	public IoSessionConfig getConfig() { return null; }
	public IoFilterChain getFilterChain() { return null; }
	public TransportType getTransportType() { return TransportType.SOCKET; }
	public SocketAddress getRemoteAddress() { return null; }
	public SocketAddress getLocalAddress() { return null; }
	public SocketAddress getServiceAddress() { return null; }
}
