// Stand-in for the media server's connection state: pending request, idle and write bookkeeping, HTTP sessions.
package com.lanteza.wms.server;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RtmpSessionInfo
{
	private RtmpRequestMessage pendingRequest = null;
	private boolean closeOnIdle = false;
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = 0;
	private Set<Object> httpSessions = Collections.synchronizedSet(new HashSet<Object>());

	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage request = pendingRequest;
		pendingRequest = null;
		return request;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public boolean isCloseOnIdle() { return closeOnIdle; }
	public void setCloseOnIdle(boolean closeOnIdle) { this.closeOnIdle = closeOnIdle; }
	public long getLastBytesToWriteBytes() { return lastBytesToWriteBytes; }
	public void setLastBytesToWriteBytes(long bytes) { this.lastBytesToWriteBytes = bytes; }
	public long getLastBytesToWriteTimecode() { return lastBytesToWriteTimecode; }
	public void setLastBytesToWriteTimecode(long timecode) { this.lastBytesToWriteTimecode = timecode; }

	public void addHTTPSession(Object httpSession)
	{
		httpSessions.add(httpSession);
	}

	public Set<Object> getHTTPSession()
	{
		return new HashSet<Object>(httpSessions);
	}
}
