// Stand-in for the media server's HTTP streamer session.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IOPerformanceCounter;

import java.util.List;

public interface IHTTPStreamerSession
{
	public String getSessionId();
	public void setSessionId(String sessionId);
	public void setReferrer(String referrer);
	public void setServerIp(String serverIp);
	public void setServerPort(int serverPort);
	public void setUri(String uri);
	public void setQueryStr(String queryStr);
	public String getQueryStr();
	public void setUserAgent(String userAgent);
	public void setCookieStr(String cookieStr);
	public void setIpAddress(String ipAddress);
	public void addStreamDomainStr(String streamDomainStr);
	public void addStreamDomainStrs(List<String> streamDomainStrs);
	public boolean isValidStreamDomainStr(String streamDomainStr);
	public String validStreamDomainToString();
	public String getUserQueryStr();
	public void setStreamExt(String streamExt);
	public String getStreamName();
	public void setStreamName(String streamName);
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public boolean isValidated();
	public void setValidated(boolean validated);
	public boolean isAcceptSession();
	public void rejectSession();
	public int getSessionType();
	public void setSessionType(int sessionType);
	public void touch(long curTS);
	public long getLastTouch();
	public boolean isActive();
	public IOPerformanceCounter getIOPerformanceCounter();
	public void putFileInfo(String name, HTTPStreamerFileInfo fileInfo);
	public boolean checkAndSetPlayLogged();
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer);
	public void lockRepeaterStreams(List<String> streamNames, String liveStreamPacketizer, String liveStreamRepeater, String streamType);
}
