// Stand-in for the media server's HTTP streamer session base: the state a session carries.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IOPerformanceCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	protected String sessionId = null;
	protected String referrer = null;
	protected String serverIp = null;
	protected int serverPort = 0;
	protected String uri = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected String userAgent = null;
	protected String cookieStr = null;
	protected String ipAddress = null;
	protected List<String> streamDomainStrs = new ArrayList<String>();
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected boolean validated = false;
	protected boolean acceptSession = true;
	protected int sessionType = 0;
	protected long lastTouch = 0;
	protected boolean playLogged = false;
	protected String liveStreamingPacketizer = null;
	protected List<String> lockedRepeaterStreams = new ArrayList<String>();
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected Map<String, HTTPStreamerFileInfo> fileInfos = new HashMap<String, HTTPStreamerFileInfo>();

	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }
	public void setReferrer(String referrer) { this.referrer = referrer; }
	public void setServerIp(String serverIp) { this.serverIp = serverIp; }
	public void setServerPort(int serverPort) { this.serverPort = serverPort; }
	public void setUri(String uri) { this.uri = uri; }
	public void setQueryStr(String queryStr) { this.queryStr = queryStr; }
	public String getQueryStr() { return queryStr; }
	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
	public void setCookieStr(String cookieStr) { this.cookieStr = cookieStr; }
	public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
	public String getUserQueryStr() { return userQueryStr; }
	public void setUserQueryStr(String userQueryStr) { this.userQueryStr = userQueryStr; }
	public void setStreamExt(String streamExt) { this.streamExt = streamExt; }
	public String getStreamName() { return streamName; }
	public void setStreamName(String streamName) { this.streamName = streamName; }
	public IMediaStream getStream() { return stream; }
	public void setStream(IMediaStream stream) { this.stream = stream; }
	public boolean isValidated() { return validated; }
	public void setValidated(boolean validated) { this.validated = validated; }
	public boolean isAcceptSession() { return acceptSession; }
	public void rejectSession() { this.acceptSession = false; }
	public int getSessionType() { return sessionType; }
	public void setSessionType(int sessionType) { this.sessionType = sessionType; }
	public void touch(long curTS) { this.lastTouch = curTS; }
	public long getLastTouch() { return lastTouch; }
	public boolean isActive() { return acceptSession; }
	public IOPerformanceCounter getIOPerformanceCounter() { return ioPerformanceCounter; }
	public void putFileInfo(String name, HTTPStreamerFileInfo fileInfo) { fileInfos.put(name, fileInfo); }
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer) { this.liveStreamingPacketizer = liveStreamingPacketizer; }

	public synchronized void addStreamDomainStr(String streamDomainStr)
	{
		if (streamDomainStr != null && !streamDomainStrs.contains(streamDomainStr))
			streamDomainStrs.add(streamDomainStr);
	}

	public void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		for (String streamDomainStr : streamDomainStrs)
			addStreamDomainStr(streamDomainStr);
	}

	/** A session with no stream domain accepts every stream; otherwise the stream must be one of them. */
	public synchronized boolean isValidStreamDomainStr(String streamDomainStr)
	{
		return streamDomainStrs.isEmpty() || streamDomainStrs.contains(streamDomainStr);
	}

	public synchronized String validStreamDomainToString()
	{
		return streamDomainStrs.toString();
	}

	public synchronized boolean checkAndSetPlayLogged()
	{
		boolean wasLogged = playLogged;
		playLogged = true;
		return wasLogged;
	}

	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		lockedRepeaterStreams.addAll(streamNames);
	}
}
