/*
 * Serves HLS-style HTTP requests that arrive as RtmpRequestMessage objects on a MINA IoSession.
 * service either handles a type-3 session event or passes the message to serviceMsg, which picks
 * onCheckAvailibility, onPlaylist, onEncKey or onMediaFile from the Range header and the path
 * extension. Each handler decodes the "context" header into application, instance and stream
 * names, finds the application context, then looks up or creates an IHTTPStreamerSession whose id
 * travels in the query string, validates it and writes a body. When a repeated live stream is not
 * ready yet, the raw request is parked on the RtmpSessionInfo, and the next type-3 event retries
 * it; that same event also closes idle or stalled connections and touches the HTTP sessions bound
 * to the connection.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Logger key for most messages; some debug and warning lines use the root logger (null)
	 * instead.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	@SuppressWarnings("unused")
	private static final String CLASSNAME = "HTTPStreamerAdapterCupertinoStreamer";

	/**
	 * Set once in init, only when the root logger has debug enabled; it gates the per-request
	 * debug output, so changing the log level later has no effect on an adapter that is already
	 * running.
	 */
	protected boolean debugLog = false;
	@SuppressWarnings("unused")
	private static final boolean debugDvr = false;
	
	/**
	 * Milliseconds a parked request may keep being retried by type-3 events before it is dropped
	 * and answered with 404; measured from the request's create time.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Milliseconds of no I/O after which a connection whose last request sent "Connection: close"
	 * is closed, once nothing is left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Milliseconds of no I/O after which other idle connections are closed; it is also how long
	 * the queued write byte count may stay unchanged before a connection is judged stalled and
	 * closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

    /**
     * Content type for playlist responses from onPlaylist; the availability check writes its own
     * fixed content type instead.
     */
    protected String playlistMimeType = "application/vnd.apple.mpegurl";
    /**
     * Default chunk content type, used for any chunk whose stream mode is neither 2 (MP3) nor 3
     * (AAC).
     */
    protected String videoMimeType = "video/MP2T";
    protected String audioAACMimeType = "audio/x-aac";
    protected String audioMP3MimeType = "audio/mpeg";
	protected String keyMimeType = "binary/octet-stream";
    
	/**
	 * The request query parameter that indicates if an audio only playlist should be used.
	 */
	protected String audioOnlyQueryParameter = "wowzaaudioonly";

	/**
	 * One instance per adapter, shared by every request: it builds DVR playlists and turns stored
	 * DVR chunks into packetizer chunks for onMediaFile.
	 */
	private IDvrPlayerAdapter dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

	/**
	 * Creation runs a license check against the server info map held in MediaStreamBase.sinfo; if
	 * the check fails, the adapter cannot be built and a LicensingException is raised.
	 */
	public HTTPStreamerAdapterCupertinoStreamer() throws LicensingException
	{
		super();
		try
		{
			String server = (String) MediaStreamBase.sinfo.get("s");

			// The check passes only when the text derived from the "k" and "s" entries contains
			// the expected text; otherwise the same exception as in the catch below is thrown.
			if (RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("k")).toByteArray(), server).indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(116))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

		}
		catch (Exception e)
		{
			// Any exception, including a missing entry or a value of the wrong type in sinfo, is
			// turned into the same LicensingException, so callers only ever see that type.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}

	}

	@Override
	public void init()
	{
		// The base init runs first, and the reads below then override the field defaults.
		super.init();
		
		// Each read falls back to the current field value, so a missing property keeps the default
		// declared on the field.
		playlistMimeType = getProperties().getPropertyStr("playlistMimeType", playlistMimeType);
		
		videoMimeType = getProperties().getPropertyStr("videoMimeType", videoMimeType);
		// The audio types are read from the keys "videoAACMimeType" and "videoMP3MimeType",
		// exactly as written here; anyone configuring them must use those keys.
		audioAACMimeType = getProperties().getPropertyStr("videoAACMimeType", audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr("videoMP3MimeType", audioMP3MimeType);

		keyMimeType = getProperties().getPropertyStr("keyMimeType", keyMimeType);

		// These three values are compared with differences of System.currentTimeMillis in service,
		// so they are in milliseconds.
		requestTimeout = getProperties().getPropertyInt("requestTimeout", requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt("tcpTimeToLive", tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt("tcpKeepAliveTimeout", tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr("audioOnlyQueryParameter", audioOnlyQueryParameter);
		
		if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Returns the chunk duration target for an application in the order
	 * "cupertinoChunkDurationTarget", then "chunkDurationTarget", then 10000; for example, with
	 * only chunkDurationTarget=6000 set, the inner lookup gives 6000 and the outer lookup returns
	 * it.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		return props.getPropertyInt("cupertinoChunkDurationTarget", props.getPropertyInt("chunkDurationTarget", 10000));
	}

	/**
	 * The query string is cut off before the base check, so a path such as
	 * "app/stream/playlist.m3u8?x=1" is judged on "app/stream/playlist.m3u8" alone.
	 */
	@Override
	public boolean canHandle(String path)
	{
		// remove query string
		int p = path.indexOf("?");
		if (p >= 0)
			path = path.substring(0, p);

		boolean res = super.canHandle(path);

		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug("HTTPStreamerAdapterCupertinoStreaming.canHandle[" + path + "]: " + res);

		return res;
	}

	/**
	 * Entry point for each message on the connection: a type-3 message is a session event that
	 * either retries a parked request or manages an idle connection; any other type is a real HTTP
	 * request handled at once.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One timestamp for the whole call, so the timeout checks and the session touches below
		// all use the same time.
		long curTS = System.currentTimeMillis();
		
		// type 3: session event, used to retry pending requests and to manage idle connections
		if (request.getType()==3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
			// The parked request is removed before the retry; if the handler still cannot answer
			// it, the handler parks it again, and isPendingRequest below detects exactly that
			// case.
			RtmpRequestMessage rrm = sessionInfo.getAndClearPendingRequest();
			if (rrm!=null)
			{
				serviceMsg(curTS,session,rrm,response);
				// With requestTimeout 8000, a request created at t=1000 that is still parked on a
				// retry at t=9500 has waited 8500 > 8000, so it is cleared and answered with 404;
				// at t=8500 it would stay parked for the next event.
				if (sessionInfo.isPendingRequest())
				{
					if ((curTS-rrm.getCreateTime())>requestTimeout)
					{
						WMSLoggerFactory.getLogger(null).warn("HTTPStreamerAdapterCupertinoStreaming.service: Request timeout: "+requestTimeout);
						sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}				
			}
			else
			{
				// Time since the session's last I/O, which feeds both idle limits below.
				long timeSinceLastIORead = curTS - session.getLastIoTime();

				boolean sessionClosed = false;
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				// Nothing is queued for writing, so the connection is idle; storing -1 resets the
				// stall tracking used in the other branch.
				if (bytesToWriteBytes<=0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);

					// A connection whose last request asked to close is closed after tcpTimeToLive
					// (500 ms by default); other idle connections get tcpKeepAliveTimeout (5000 ms
					// by default).
					if (sessionInfo.isCloseOnIdle())
					{
						if (timeSinceLastIORead>=tcpTimeToLive)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else if (timeSinceLastIORead>=tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}
				}
				else
				{
					// Output is queued: the stored byte count and its timestamp record when the
					// queue size last changed.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					
					// If the queue size has not changed for longer than tcpKeepAliveTimeout, the
					// client is not reading and the connection is closed; for example, 4096 bytes
					// recorded at t=0 and still 4096 at t=5001 close it. Any change restarts the
					// timer.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
					{
						if ((curTS-lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}						
					}
					else
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(curTS);
					}
					
				}
				
				// Touching every HTTP session served over this connection keeps them alive between
				// requests; this is skipped once the connection has been closed.
				if (!sessionClosed)
				{
					// The raw cast relies on the set holding only the sessions added by
					// addHTTPSession in the handlers below.
					Set<IHTTPStreamerSession> httpSessions = (Set)sessionInfo.getHTTPSession();

					for(IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(curTS);	
					}
				}
				
			}
			
		}
		else
		{
			serviceMsg(curTS,session,request,response);
		}
		
	}
	
	/**
	 * Parses the headers, records the close-on-idle mode and dispatches the request. Exceptions
	 * are logged and swallowed, so the connection keeps running and this method sets no status
	 * code of its own. A path that matches no known extension reaches no handler at all.
	 */
	public void serviceMsg(long curTS, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// The handlers read this same RtmpSessionInfo to park requests and bind HTTP sessions;
			// it is assumed to be set on the IoSession already.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
			
			String path = request.getPath();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(null).debug("HTTPStreamerAdapterCupertinoStreaming.service: " + path);

			HTTPStreamerRequest  httpReq = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpRes = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();
			boolean isAvailibilityCheck = false;

			String range = httpReq.getHeader("range");
			String connection = httpReq.getHeader("connection");
			
			boolean closeOnIdle = false;
			// Set on every request, so the Connection header of the most recent request decides
			// which idle limit service applies.
			if (connection != null && connection.equalsIgnoreCase("close"))
			{
				closeOnIdle = true;
			}
			sessionInfo.setCloseOnIdle(closeOnIdle);
			
			// Only the part after "=" is compared: "bytes=0-1" gives "0-1" and becomes an
			// availability check, while "bytes=0-100" or a Range header without "=" goes through
			// normal dispatch.
			if (range != null)
			{
				range = range.trim();
				if (range.length() > 0)
				{
					int p = range.indexOf("=");
					if (p >= 0)
					{
						range = range.substring(p + 1);
						// a request for the byte range 0-1 is treated as a stream availability check
						if (range.equals("0-1"))
						{
							isAvailibilityCheck = true;
						}
					}
				}
			}

			// The query string is cut off before the extension test, so "playlist.m3u8?id=5" still
			// matches ".m3u8".
			int p = path.indexOf("?");
			if (p >= 0)
				path = path.substring(0, p);

			// The availability check comes before the extension tests, so a 0-1 range on a ".ts"
			// path is answered by onCheckAvailibility rather than onMediaFile.
			if (isAvailibilityCheck)
			{
				onCheckAvailibility(curTS, session, vhost, httpReq, httpRes);
			}
			else if (path.endsWith(".m3u") || path.endsWith(".m3u8"))
			{
				onPlaylist(curTS, session, vhost, httpReq, httpRes);
			}
			else if (path.endsWith(".m3u8key"))
			{
				// A path ending in ".m3u8key" does not end in ".m3u8", so it does not reach the
				// playlist branch above.
				onEncKey(curTS, session, vhost, httpReq, httpRes);
			}
			else if (path.endsWith(".ts") || path.endsWith(".aac") || path.endsWith(".mp3"))
			{
				onMediaFile(curTS, session, vhost, httpReq, httpRes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterCupertinoStreaming.service: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether a stream can be played without creating or touching an HTTP session: it
	 * writes a short stub body on success, parks the request when a repeated live stream is still
	 * arriving, and otherwise answers 404.
	 */
	public void onCheckAvailibility(long curTS, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		boolean isStreamAvailable = false;
		boolean isPendingRequest = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

		try
		{
			String headerStr = httpReq.getHeader("context");
			if (headerStr != null)
			{
				headerStr = HTTPStreamerUtils.urlDecode(headerStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info("onCheckAvailibility: " + headerStr);

				// The decoded context header is split into application, instance and stream names,
				// which the rest of the method uses.
				CupertinoStreamingURL url = new CupertinoStreamingURL(headerStr, true);
				if (url != null)
				{					
					String appName = url.getAppName();
					String appInstanceName = url.getAppInstanceName();
					String streamNameWithoutExt = url.getStreamName();

					IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(),true);
					if (appCtx == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onCheckAvailibility: Application context not loaded [" + headerStr + "]: " + appName + "/" + appInstanceName);
					}
					else
					{					
						IApplicationInstance appInstance = appCtx.getAppInstance();

						this.setThreadContext(appInstance);
						
						boolean isLiveStream = isLive(appInstance);
						boolean doLiveRepeat = isRepeater(appInstance);
						// A null session means the name is resolved without any per-session state.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(null, appInstance, doLiveRepeat, streamNameWithoutExt);
						
						if (streamNameParts.resolvedName != null)
						{
							boolean streamFound = false;

							// SMIL requests are checked for file presence even in live
							// applications; they never reach the packetizer lookup.
							if (streamNameParts.streamExt.equals("smil"))
							{
								if (HTTPStreamerSessionCupertino.doesFileExist(appCtx, streamNameWithoutExt, streamNameParts.streamExt, streamNameParts.resolvedName))
									streamFound = true;
							}
							else if (isLiveStream)
							{
								// make sure the stream exists and a repeater action is running to retrieve the stream if needed
								MediaStreamMap streamMap = appInstance.getStreams();
								// Starting the repeater first lets a later retry find a packetizer
								// once the stream has been pulled in.
								if (doLiveRepeat)
								{
									startLiveStreamRepeat(appCtx, streamNameParts.repeaterName);
								}
								
								ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
								if (liveStreamPacketizer != null)
								{
									streamFound = true;
								}
								else
								{
									// For a repeater the stream may still be arriving, so the
									// request is parked; without a repeater it is a plain miss
									// that is logged and ends with 404.
									if (doLiveRepeat)
									{
										isPendingRequest = true;
									}
									else
									{
										WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found [" + headerStr + "]: " + streamNameParts.resolvedName);
									}
									
								}
							}
							else
							{
								if (HTTPStreamerSessionCupertino.doesFileExist(appCtx, streamNameWithoutExt, streamNameParts.streamExt, streamNameParts.resolvedName))
									streamFound = true;
							}
							
							if (streamFound)
							{
								// The body is only a two-character stub; success is shown by a
								// normal response with a playlist content type, not by what the
								// body says.
								String playlistData = "#E";
								
								httpRes.setHeader("Content-Type", "application/x-mpegURL");
								httpRes.setHeader("Cache-Control", "no-cache");
								httpRes.setHeader("Date", this.getHTTPDate());
								
								OutputStream out = httpRes.getOutputStream();
								
								out.write(playlistData.getBytes());
								
								isStreamAvailable = true;
							}
						}
					}
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: " + e.toString());
			e.printStackTrace();
		}

		// Three outcomes: a body was written; the request was parked for service to retry; or the
		// answer is 404.
		if (!isStreamAvailable)
		{
			if (isPendingRequest)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				httpRes.setResponseCode(404);
			}
		}
		
	}

	/**
	 * Builds an HTTPStreamerSessionCupertino from the request headers and registers it through the
	 * createSession overload under the requested id. The id it ends up with may differ from the
	 * request, which onPlaylist checks.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest httpReq, IApplicationInstance appInstance, String sessionIdStr, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		
        String header = httpReq.getHeader("referrer");
        httpSession.setReferrer(header);
        
        String hostStr = httpReq.getHeader("host");
        int hostPort = httpReq.getServerPort();
        if (hostStr != null)
        {
        	// A Host of "name:8080" gives server IP "name" and port 8080; if the port part does
        	// not parse, getServerPort is kept but the host is still cut at the colon.
        	int p = hostStr.indexOf(":");
        	if (p>=0)
        	{
        		try{
        			hostPort = Integer.parseInt(hostStr.substring(p+1));
        		}catch (Exception e) {}
        		hostStr = hostStr.substring(0, p);	
        	}
        }
        httpSession.setServerIp(hostStr);
        httpSession.setServerPort(hostPort);

        String uriStr = httpReq.getHeader("context");
        String queryStr = null;
        if (uriStr != null)
        {
    		uriStr = HTTPStreamerUtils.urlDecode(uriStr);
    		
        	// p > 0 rather than >= 0, so a context that starts with "?" keeps the whole string as
        	// the URI with no query; "/app/s/playlist.m3u8?a=1" splits into "/app/s/playlist.m3u8"
        	// and "a=1".
        	int p = uriStr.indexOf("?");
        	if (p > 0)
        	{
        		queryStr = uriStr.substring(p + 1);
        		uriStr = uriStr.substring(0, p);
        	}
        }

        httpSession.setUri(uriStr);
        httpSession.setQueryStr(queryStr);
        
        header = httpReq.getHeader("user-agent");
        httpSession.setUserAgent(header);
        
        header = httpReq.getHeader("cookie");
        httpSession.setCookieStr(header);
        
        String remoteAddr = httpReq.getRemoteAddr();
        httpSession.setIpAddress(remoteAddr);
        
        httpSession.addStreamDomainStr(streamDomainStr);

		createSession(httpSession, appInstance, sessionIdStr);									
		
		return httpSession;
	}

	/**
	 * Answers playlist requests with one of three bodies: the index playlist of a SMIL file, a
	 * generated master playlist for a session created just now, or a media playlist from DVR, live
	 * packetizer or VOD index. Any branch can leave the labeled block early; after it, if nothing
	 * was sent, the request is parked when isPendingRequest is set and answered 404 otherwise.
	 */
	public void onPlaylist(long curTS, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		boolean responseSent = false;
		boolean isPendingRequest = false;
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");

		try
		{
			process:
			{
			String headerStr = httpReq.getHeader("context");
			if (headerStr != null)
			{
				headerStr = HTTPStreamerUtils.urlDecode(headerStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info("onPlaylist: " + headerStr);

				CupertinoStreamingURL url = new CupertinoStreamingURL(headerStr, true);
				if (url != null)
				{					
					String appName = url.getAppName();
					String appInstanceName = url.getAppInstanceName();
					String streamNameWithoutExt = url.getStreamName();
					String queryStr = url.getQueryStr();
					// The parsed query map receives the session id later and is then reassembled,
					// so every URL in the returned playlist carries the session id back to the
					// server.
					Map wowzaQueryStr = HTTPUtils.splitQueryStr(queryStr);
					
					// The audio-only parameter only has to be present as a key; its value is
					// ignored.
					boolean audioOnly = wowzaQueryStr.containsKey(audioOnlyQueryParameter);
					String dvrId = determineDvrId(wowzaQueryStr);
					
					IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName(),true);
					if (appCtx == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: Application context not loaded [" + headerStr + "]: " + appName + "/" + appInstanceName);
					}
					else
					{
						// A configured playlist host domain takes priority over the Host header;
						// both are prefixed with the configured protocol. With neither one,
						// playlistHost stays empty and absolute playlist URLs start with "/".
						String playlistHost = "";
						// The cast assumes the context loaded for this adapter is always of this
						// type.
						HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)appCtx;
						String playlistHostDomain = cupertinoAppContext.getPlaylistHostDomain();
						String hostName = httpReq.getHeader("host");
						if (playlistHostDomain!=null)
							playlistHost = cupertinoAppContext.getPlaylistHostProtocol()+playlistHostDomain;
						else if (hostName!=null)
							playlistHost = cupertinoAppContext.getPlaylistHostProtocol()+hostName;
						
						IApplicationInstance appInstance = appCtx.getAppInstance();

						this.setThreadContext(appInstance);
						
						String streamDomainStr = this.getStreamDomainStr(appInstance, streamNameWithoutExt);
						String sessionIdStr = parseSessionId(queryStr);
						
						HTTPStreamerContext httpStreamerCtx = vhost.getHTTPStreamerContext();
						
						IHTTPStreamerSession httpSession = null; 
						// Sessions are looked up by id across the whole vhost; a missing id or an
						// unknown id leads to a new session below.
						if (sessionIdStr!=null)
							httpSession = httpStreamerCtx.getSessions().getSession(sessionIdStr);

						// a session created here whose id differs from the requested one gets a master playlist first
						boolean sendMasterPlaylist = false;
						
						boolean isNewSession = false;
												
						// A new session usually gets a master playlist whose URLs carry the new
						// id, so the client's next request finds it. If the requested id was
						// unknown but createSession kept that same id, the master step is skipped
						// and the media playlist is sent at once.
						if (httpSession == null)
						{
							sendMasterPlaylist = true;
							isNewSession = true;
							httpSession = this.createSession(httpReq,appInstance,sessionIdStr,streamDomainStr);
							if (sessionIdStr!=null && sessionIdStr.equals(httpSession.getSessionId()))
								sendMasterPlaylist = false;
						}
						
						boolean isDvrStream = isDvr(appInstance, dvrId);
						boolean isLiveStream = isLive(appInstance);
						boolean doLiveRepeat = isRepeater(appInstance);
						
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, doLiveRepeat, streamNameWithoutExt);
						
						if (streamNameParts.resolvedName != null)
						{
							if (httpSession == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: Should not get here [" + headerStr + "]: " + appName + "/" + appInstanceName);
							}
							else
							{
								// Stream extension and name are recorded only when the session is
								// created, so an existing session keeps the name it resolved
								// first.
								if (isNewSession)
									httpSession.setStreamExt(streamNameParts.streamExt);

								if (isNewSession)
									httpSession.setStreamName(streamNameParts.resolvedName);
								
								// The session id overwrites any value the client sent under that
								// key, so playlist URLs always point at this session.
								wowzaQueryStr.put("wowzasessionid", httpSession.getSessionId());
								
								String playlistQueryStr = HTTPUtils.assembleQueryStr(wowzaQueryStr);

								// Binding the session to the connection lets type-3 events in
								// service touch it while the connection is idle.
								sessionInfo.addHTTPSession(httpSession);
								
								// For a repeated live stream the packetizer must exist before the
								// session is validated; if it is missing the request is parked.
								// SMIL requests skip this single-stream check and lock their
								// listed streams further below.
								if (isLiveStream && doLiveRepeat && !streamNameParts.streamExt.equals("smil"))
								{
									// make sure the stream exists and a repeater action is running to retrieve the stream if needed
									MediaStreamMap streamMap = appInstance.getStreams();
									if (doLiveRepeat)
									{
										startLiveStreamRepeat(appCtx, streamNameParts.repeaterName);
									}
									
									ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (doLiveRepeat)
										{
											isPendingRequest = true;
											break process;
										}
										WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found [" + headerStr + "]: " + streamNameParts.resolvedName);
										break process;
									}
								}
								
								if (httpSession != null)
								{
									// Validation is attempted once per session. The session type
									// recorded here (1 live, 2 VOD) is the one onMediaFile later
									// uses to choose where chunks come from.
									if (!httpSession.isValidated())
									{
										httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
										markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, "cupertino", httpSession, httpReq.getRemoteAddr());
										// session type 1: live, 2: file VOD
										httpSession.setSessionType(isLiveStream?1:2);
									}
									httpSession.touch(curTS);
								}
								
								// A session still unvalidated after markSessionValid is refused
								// with 403, and the log reports it as over the license limit.
								if (!httpSession.isValidated())
								{
									WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist[" + headerStr + "]: Over license limit");
									httpRes.setResponseCode(403);
									responseSent = true;
								}
								else
								{
									// Listeners are notified only for a session created on this
									// request, and only after it has passed validation.
									if (isNewSession)
										notifySessionCreate(httpSession, appInstance);

									// A session rejected by the application, or a stream outside
									// the session's allowed stream domains, gets 403 before any
									// playlist is built.
									if (!httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist[" + headerStr + "]: Session not accepted.");
										httpRes.setResponseCode(403);
										responseSent = true;
									}
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
									{
										WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onPlaylist[" + headerStr + "]: Not valid stream name [" + streamDomainStr + "]: " + httpSession.validStreamDomainToString());
										httpRes.setResponseCode(403);
										responseSent = true;
									}
									else
									{
										String playlist = null;
										boolean doReplaceTemplates = false;

										// For SMIL, the index's playlist is used and its templates
										// are filled in later. The names of the listed streams are
										// added to the session's allowed domains, so chunk
										// requests for any rendition pass isValidStreamDomainStr;
										// with a repeater those streams are also locked for the
										// session.
										if(streamNameParts.streamExt.equals("smil")){

											String userQueryStr = httpSession.getUserQueryStr();
											if (userQueryStr != null)
											{
												// The user query is appended after the session id,
												// so "sid=7" plus user query "token=x" gives
												// "sid=7&token=x".
												if (playlistQueryStr.length() > 0)
													playlistQueryStr += "&";
												playlistQueryStr += userQueryStr;
											}
											
											IHTTPStreamerCupertinoIndex playListPackager = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamNameWithoutExt, streamNameParts.streamExt, streamNameParts.resolvedName);
											if (playListPackager == null)
												break process;
											
											playlist = playListPackager.getPlaylistStr(audioOnly);
											doReplaceTemplates = true;
											
											if (httpSession != null)
											{
												httpSession.addStreamDomainStrs(playListPackager.getStreamNamesRaw());
												if (doLiveRepeat)
												{
													httpSession.lockRepeaterStreams(playListPackager.getStreamNames(), this.liveStreamPacketizer, liveStreamRepeater, appCtx.getStreamTypeStr());
												}
											}
										}
										else if (sendMasterPlaylist)
										{
											String userQueryStr = httpSession.getUserQueryStr();
											if (userQueryStr != null)
											{
												if (playlistQueryStr.length() > 0)
													playlistQueryStr += "&";
												playlistQueryStr += userQueryStr;
											}
											
											// The decoded context without its query string is the
											// stream path that absolute variant URLs point back
											// to.
											String tempStreamName = headerStr;
											int p = tempStreamName.indexOf("?");
											if (p>0)
												 tempStreamName = tempStreamName.substring(0,p);

											boolean autoCreateMultibitratePlaylist = cupertinoAppContext.isAutoCreateMultibitratePlaylist();
											
											boolean useCalculatedVideoBitrate = cupertinoAppContext.isUseCalculatedVideoBitrate();
											boolean useCalculatedAudioBitrate = cupertinoAppContext.isUseCalculatedAudioBitrate();
											boolean calculatePlaylistBitrates = cupertinoAppContext.isCalculatePlaylistBitrates();
											boolean calculateCodecs = cupertinoAppContext.isCalculateCodecs();
											boolean calculateResolution = cupertinoAppContext.isCalculateResolution();
											boolean relativePlaylistPlaylists = cupertinoAppContext.isRelativePlaylistPlaylists();
											
											int defaultVideoBitrate = cupertinoAppContext.getDefaultVideoBitrate();
											int defaultAudioBitrate = cupertinoAppContext.getDefaultAudioBitrate();
											
											int maxCalulatedAudioBitrate = cupertinoAppContext.getMaxCalulatedAudioBitrate();
											int maxCalulatedVideoBitrate = cupertinoAppContext.getMaxCalulatedVideoBitrate();
											
											int bitrateAdjustmentFactor = cupertinoAppContext.getBitrateAdjustmentFactor();
											
											String resolutionStr = "";
											String videoBitrateCodecsStr = "";
											String audioBitrateCodecsStr = "";
											
											LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;
											boolean hasAudioOnly = false;
											IHTTPStreamerCupertinoIndex playListPackager = null;

											// Codecs, resolution and calculated bitrates are
											// gathered only when multi-bitrate creation or bitrate
											// calculation is enabled; otherwise the default
											// bitrates are used with no CODECS or RESOLUTION
											// attributes.
											if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
											{
												if (isLiveStream)
												{
													MediaStreamMap streamMap = appInstance.getStreams();

													// make sure the stream exists and a repeater action is running to retrieve the stream if needed
													if (doLiveRepeat)
													{
														startLiveStreamRepeat(appCtx, streamNameParts.repeaterName);
													}
													
													ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														// Only a repeater parks here; without a repeater a
														// missing stream is logged and the master playlist
														// is still built from the default values.
														if (doLiveRepeat)
														{
															isPendingRequest = true;
														}
														else
														{
															WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found [" + headerStr + "]: " + streamNameParts.resolvedName);
														}
													}
													else
													{
														liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
														
														hasAudioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();
														
														String codecsStr = liveStreamPacketizerCupertino.getCodecsStr();
														if (codecsStr!=null)
															videoBitrateCodecsStr = ",CODECS=\""+codecsStr+"\"";
														
														codecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr();
														if (codecsStr!=null)
															audioBitrateCodecsStr = ",CODECS=\""+codecsStr+"\"";

														String resolutionStrTmp = liveStreamPacketizerCupertino.getResolutionStr();
														if (resolutionStrTmp!=null)
														{
															resolutionStr = ",RESOLUTION="+resolutionStrTmp;
														}
													}
												}												
												else
												{
													playListPackager = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamNameWithoutExt, streamNameParts.streamExt, streamNameParts.resolvedName);
													if (playListPackager!=null)
													{
														// For VOD, an audio-only variant is offered only
														// when the file has both an audio and a video
														// bitrate.
														hasAudioOnly = (playListPackager.getAudioBitrate()>0 && playListPackager.getVideoBitrate()>0);
														
														String codecsStr = playListPackager.getCodecsStr();
														if (codecsStr!=null)
															videoBitrateCodecsStr = ",CODECS=\""+codecsStr+"\"";
														
														codecsStr = playListPackager.getCodecsAudioStr();
														if (codecsStr!=null)
															audioBitrateCodecsStr = ",CODECS=\""+codecsStr+"\"";
														
														String resolutionStrTmp = playListPackager.getResolutionStr();
														if (resolutionStrTmp!=null)
														{
															resolutionStr = ",RESOLUTION="+resolutionStrTmp;
														}
													}
												}
											}
												
											// Leaves only when a repeated live stream is not
											// ready; the request is parked and retried later.
											if (isPendingRequest)
												break process;
											
											// The total bitrate is scaled by
											// bitrateAdjustmentFactor percent using integer
											// arithmetic and then capped: 500000 with factor 110
											// gives 550000, and a cap of 512000 brings it down to
											// 512000. A result of 0 keeps the configured default.
											if (useCalculatedVideoBitrate)
											{
												long calculatedBitrate = 0;														
												if (liveStreamPacketizerCupertino!=null)
													calculatedBitrate = liveStreamPacketizerCupertino.getCalculatedBitrate();
												else if (playListPackager!=null)
													calculatedBitrate = playListPackager.getAudioBitrate()+playListPackager.getVideoBitrate()+playListPackager.getID3Bitrate(false);

												if (calculatedBitrate>0)
													calculatedBitrate = (calculatedBitrate*bitrateAdjustmentFactor)/100;
												
												if (calculatedBitrate>0)
												{
													defaultVideoBitrate = (int)calculatedBitrate;
													
													if (maxCalulatedVideoBitrate>0 && defaultVideoBitrate>maxCalulatedVideoBitrate)
														defaultVideoBitrate = maxCalulatedVideoBitrate;
												}
											}
											
											// The audio variant uses the packetizer's audio figure
											// or, for VOD, the audio bitrate plus
											// getID3Bitrate(true), scaled and capped the same way
											// as video.
											if (useCalculatedAudioBitrate)
											{
												long calculatedBitrate = 0;
												if (liveStreamPacketizerCupertino!=null)
													calculatedBitrate = liveStreamPacketizerCupertino.getCalculatedAudioBitrate();
												else if (playListPackager!=null)
													calculatedBitrate = playListPackager.getAudioBitrate()+playListPackager.getID3Bitrate(true);

												if (calculatedBitrate>0)
													calculatedBitrate = (calculatedBitrate*bitrateAdjustmentFactor)/100;
												
												if (calculatedBitrate>0)
												{
													defaultAudioBitrate = (int)calculatedBitrate;
													
													if (maxCalulatedAudioBitrate>0 && defaultAudioBitrate>maxCalulatedAudioBitrate)
														defaultAudioBitrate = maxCalulatedAudioBitrate;
												}
											}
											
											// Codec and resolution strings are dropped when their
											// options are off, even if they were computed above.
											if (!calculateCodecs)
											{
												videoBitrateCodecsStr = "";
												audioBitrateCodecsStr = "";
											}
											
											if (!calculateResolution)
												resolutionStr = "";
											
											StringBuffer playlistStr = new StringBuffer();
											playlistStr.append("#EXTM3U\n");
											// The first variant always points at the full stream,
											// for example
											// "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=550000,CODECS=\"...\",RESOLUTION=..."
											// followed by its URL line.
											playlistStr.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH="+defaultVideoBitrate+videoBitrateCodecsStr+resolutionStr+"\n");
											// With relative playlists the URL is just
											// "playlist.m3u8" plus the query; otherwise it is
											// playlistHost, "/", the URL-encoded stream path, then
											// the query.
											playlistStr.append((relativePlaylistPlaylists?"playlist.m3u8":playlistHost+"/"+HTTPStreamerUtils.urlEncode(tempStreamName))+"?"+playlistQueryStr+"\n");
											if (autoCreateMultibitratePlaylist && hasAudioOnly)
											{
												playlistStr.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH="+defaultAudioBitrate+audioBitrateCodecsStr+"\n");
												// The audio-only variant puts the audio-only
												// parameter as a bare key before the query, which a
												// later onPlaylist or onMediaFile call detects with
												// containsKey.
												playlistStr.append((relativePlaylistPlaylists?"playlist.m3u8":playlistHost+"/"+HTTPStreamerUtils.urlEncode(tempStreamName))+"?"+audioOnlyQueryParameter+"&"+playlistQueryStr+"\n");
											}
											playlist = playlistStr.toString();
										}
										else
										{
											// A DVR playlist that is not ready or is still empty
											// parks the request rather than failing, so the player
											// is answered once the recording has content or
											// requestTimeout runs out.
											if (isDvrStream)
											{
												if (!dvrPlayerAdapter.isPlaylistReady(headerStr, appInstance, dvrId, streamNameWithoutExt, 0)) {
													isPendingRequest = true;
													break process;
												}
												if (dvrPlayerAdapter.isPlaylistEmpty(headerStr, appInstance, dvrId, streamNameWithoutExt, 0)) {
													isPendingRequest = true;
													break process;
												}
												byte[] rawPlaylist = dvrPlayerAdapter.getAbsolutePlaylist(headerStr, appInstance, dvrId, streamNameWithoutExt, 0);
												playlist = new String(rawPlaylist);
												// Only {query} is filled in here; doReplaceTemplates
												// set below also applies the other placeholders to
												// the DVR playlist.
												playlist = playlist.replace("{query}", playlistQueryStr);
											}
											else if (isLiveStream)
											{
												// make sure the stream exists and a repeater action is running to retrieve the stream if needed
												MediaStreamMap streamMap = appInstance.getStreams();
												
												if (doLiveRepeat)
												{
													startLiveStreamRepeat(appCtx, streamNameParts.repeaterName);
												}
												
												ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													if (doLiveRepeat)
													{
														isPendingRequest = true;
														break process;
													}
													WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found [" + headerStr + "]: " + streamNameParts.resolvedName);
													break process;
												}
												
												if (audioOnly)
													playlist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistAudioStr();
												else
													playlist = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistStr();
												
												// An empty live playlist parks the request even
												// without a repeater, so a live stream with no
												// chunks yet keeps being retried until it has some
												// or requestTimeout expires.
												if (((LiveStreamPacketizerCupertino)liveStreamPacketizer).isEmptyPlaylist()){
													isPendingRequest = true;
													break process;
												}
											}
											else
											{
												IHTTPStreamerCupertinoIndex playListPackager = ((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamNameWithoutExt, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (playListPackager == null)
													break process;
												
												playlist = playListPackager.getPlaylistStr(audioOnly);
											}
											doReplaceTemplates = true;
										}
									
										// A null or empty playlist is parked only for repeater
										// applications; otherwise responseSent stays false and the
										// request gets 404.
										if (playlist == null)
										{
											if (doLiveRepeat)
											{
												isPendingRequest = true;
											}
										}
										else if (playlist.length() <= 0)
										{
											if (doLiveRepeat)
											{
												isPendingRequest = true;
											}
										}
										else
										{
											// Placeholders in the playlist text are replaced with
											// the host, the URL-encoded application, instance and
											// stream names, the assembled query, and "&" followed
											// by the audio-only parameter.
											if (doReplaceTemplates)
											{
												playlist = playlist.replace("{domain}", playlistHost);
												playlist = playlist.replace("{application}", HTTPStreamerUtils.urlEncode(appName));
												playlist = playlist.replace("{appInstance}", HTTPStreamerUtils.urlEncode(appInstanceName));
												playlist = playlist.replace("{stream}", HTTPStreamerUtils.urlEncode(streamNameWithoutExt));
												playlist = playlist.replace("{query}", playlistQueryStr);
												playlist = playlist.replace("{audioOnly}", "&"+audioOnlyQueryParameter);
											}

											if (debugLog)
												System.out.println(playlistMimeType+":\n"+playlist);
											
											httpRes.setHeader("Content-Type",playlistMimeType);
											httpRes.setHeader("Cache-Control", "no-cache");
											httpRes.setHeader("Date", getHTTPDate());

											// Encoded with the platform default charset; the same
											// byte count plus header size is recorded as one
											// outgoing message.
											byte[] playlistBytes = playlist.getBytes();
											
											OutputStream out = httpRes.getOutputStream();
											out.write(playlistBytes);
											
											responseSent = true;
											
											if (playlistBytes != null && httpSession!=null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length+httpRes.getHeaderSize(), 1);
										}
									}
								}
							}
						}
					}
				}				
			}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterCupertinoStreaming.onPlaylist: " + e.toString());
			e.printStackTrace();
		}

		// Nothing written: park the request for a type-3 retry when asked to, otherwise answer
		// 404.
		if (!responseSent)
		{
			if (isPendingRequest)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				httpRes.setResponseCode(404);
			}
		}
		
	}
	
	/**
	 * Serves the encryption key for a stream. Unlike the other handlers it never creates a session
	 * and never parks: the key is sent only to an existing, active, validated session whose
	 * encryption info is internal, and every other case ends in 403 or 404.
	 */
	public void onEncKey(long curTS, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{		
		boolean responseSent = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		
		try
		{
			process:
			{
			String headerStr = httpReq.getHeader("context");
			if (headerStr != null)
			{
				headerStr = HTTPStreamerUtils.urlDecode(headerStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info("onEncKey: " + headerStr);

				CupertinoStreamingURL url = new CupertinoStreamingURL(headerStr, true);
				if (url != null)
				{					
					String appName = url.getAppName();
					String appInstanceName = url.getAppInstanceName();
					String streamNameWithoutExt = url.getStreamName();
					String queryStr = url.getQueryStr();
					Map wowzaQueryStr = HTTPUtils.splitQueryStr(queryStr);
										
					// This lookup uses the four-argument form, unlike the playlist and
					// availability handlers.
					IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName());					
					if (appCtx == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onEncKey: Application context not loaded [" + headerStr + "]: " + appName + "/" + appInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = appCtx.getAppInstance();
						
						this.setThreadContext(appInstance);
						
						boolean isLiveStream = isLive(appInstance);
						boolean doLiveRepeat = isRepeater(appInstance);

						String sessionIdStr = parseSessionId(queryStr);
						
						HTTPStreamerContext httpStreamerCtx = vhost.getHTTPStreamerContext();
						
						IHTTPStreamerSession httpSession = null;
						if (sessionIdStr!=null)
							httpSession = httpStreamerCtx.getSessions().getSession(sessionIdStr);
												
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, doLiveRepeat, streamNameWithoutExt);
						
						if (streamNameParts.resolvedName != null)
						{
							boolean doSendKey = true;
							
							if (httpSession != null)
							{
								if (!httpSession.isValidated())
								{
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, "cupertino", httpSession, httpReq.getRemoteAddr());
								}
								
								httpSession.touch(curTS);
								
								// An inactive session gets no key, which ends in 404.
								doSendKey = httpSession.isActive();
								
								sessionInfo.addHTTPSession(httpSession);
							}
							
							if (httpSession != null && !httpSession.isValidated())
							{
								WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onEncKey[" + headerStr + "]: Over license limit");
								httpRes.setResponseCode(403);
								responseSent = true;
							}
							else if (doSendKey && httpSession != null)
							{
								wowzaQueryStr.put("wowzasessionid", httpSession.getSessionId());
								
								IHTTPStreamerCupertinoIndex playListPackager = null;

								CupertinoEncInfo encKeyInfo = null;
								
								// Live keys come from the stream's packetizer; VOD keys come from
								// the session's index for the file.
								if (isLiveStream)
								{
									MediaStreamMap streamMap = appInstance.getStreams();
									
									ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: LiveStreamPacketizer not found [" + headerStr + "]: " + this.liveStreamPacketizer);					
										break process;
									}
									
									encKeyInfo = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getEncryptionInfo();
								}
								else
								{
									playListPackager = httpSession==null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamNameWithoutExt, streamNameParts.streamExt, streamNameParts.resolvedName);
									if (playListPackager==null)
										break process;
									
									encKeyInfo = playListPackager.getEncInfo();
								}
								
								// Only internal keys are served. The module hook for the key
								// request runs first and may reject the session through
								// isAcceptSession; the key-data hook then sees the key bytes
								// before they are written. A null key ends in 404.
								if (encKeyInfo!=null && encKeyInfo.isInternal())
								{												
									appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession,httpReq,httpRes);
	
									if (!httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onEncKey[" + headerStr + "]: Session not accepted.");
										httpRes.setResponseCode(403);
										responseSent = true;
									}
									else
									{
										byte[] encKey = encKeyInfo.getEncKeyBytes();
										if (encKey!=null)
										{
											appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, httpReq, httpRes, encKey);
			
											httpRes.setHeader("Content-Type",keyMimeType);
											httpRes.setHeader("Cache-Control", "no-cache");
											httpRes.setHeader("Date", getHTTPDate());
			
											OutputStream out = httpRes.getOutputStream();
											out.write(encKey);
			
											if (encKey != null && httpSession != null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length + httpRes.getHeaderSize(), 1);
			
											responseSent = true;
										}
									}
									
								}
							}
						}
					}
				}				
			}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterCupertinoStreaming.onEncKey: " + e.toString());
			e.printStackTrace();
		}

		if (!responseSent)
		{
			if (isPendingRequest)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				httpRes.setResponseCode(404);
			}
		}
	}
	
	/**
	 * Serves one media chunk. It creates the session if none exists (no master-playlist step),
	 * validates it, then takes the chunk from a DVR store, a VOD index (session type 2) or the
	 * live packetizer, and writes its blocks. isPendingRequest is never set, so a missing chunk is
	 * answered with 404 at once.
	 */
	public void onMediaFile(long curTS, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		boolean responseSent = false;
		boolean isPendingRequest = false;

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute("wmsSessionInfo");
		
		// Counts chunk payload bytes only; headers are added separately for the session counter.
		int totalBytesSent = 0;
		
		try
		{
			process:
			{
			String headerStr = httpReq.getHeader("context");
			if (headerStr != null)
			{
				headerStr = HTTPStreamerUtils.urlDecode(headerStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info("onMediaFile: " + headerStr);

				CupertinoStreamingURL url = new CupertinoStreamingURL(headerStr, true);
				if (url != null)
				{					
					String appName = url.getAppName();
					String appInstanceName = url.getAppInstanceName();
					String streamNameWithoutExt = url.getStreamName();
					String queryStr = url.getQueryStr();
					Map wowzaQueryStr = HTTPUtils.splitQueryStr(queryStr);
					
					boolean audioOnly = wowzaQueryStr.containsKey(audioOnlyQueryParameter);
					String dvrId = determineDvrId(wowzaQueryStr);
					
					IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, this.getAdapterName());
					if (appCtx == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onMediaFile: Application context not loaded [" + headerStr + "]: " + appName + "/" + appInstanceName);
					}
					else
					{
						IApplicationInstance appInstance = appCtx.getAppInstance();
						
						this.setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, streamNameWithoutExt);

						boolean isDvrStream = isDvr(appInstance, dvrId);
						boolean isLiveStream = isLive(appInstance);
						boolean doLiveRepeat = isRepeater(appInstance);
						
						String sessionIdStr = parseSessionId(queryStr);
						
						HTTPStreamerContext httpStreamerCtx = vhost.getHTTPStreamerContext();
						
						IHTTPStreamerSession httpSession = null;
						if (sessionIdStr!=null)
							httpSession = httpStreamerCtx.getSessions().getSession(sessionIdStr);

						boolean isNewSession = false;
						
						if (httpSession == null)
						{
							// Unlike onPlaylist, a session created here is never sent a master
							// playlist; the chunk is served in the same response.
							httpSession = this.createSession(httpReq,appInstance,sessionIdStr,streamDomainStr);
							isNewSession = true;
						}
												
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, doLiveRepeat, streamNameWithoutExt);
						
						if (streamNameParts.resolvedName != null)
						{
							if (isNewSession)
								httpSession.setStreamExt(streamNameParts.streamExt);

							if (isNewSession)
								httpSession.setStreamName(streamNameParts.resolvedName);
														
							boolean doSendChunk = true;
							// 0 means the type is not yet known; an existing session supplies the
							// type that onPlaylist recorded.
							int sessionType = 0;
							
							if (httpSession != null)
							{
								if (!httpSession.isValidated())
								{
									markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, "cupertino", httpSession, httpReq.getRemoteAddr());
								}
								
								httpSession.touch(curTS);
								
								// An inactive session gets nothing written, which ends in 404.
								doSendChunk = httpSession.isActive();
								sessionType = httpSession.getSessionType();
								sessionInfo.addHTTPSession(httpSession);
							}							
							
							if (!httpSession.isValidated())
							{
								WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onMediaFile[" + headerStr + "]: Over license limit");
								httpRes.setResponseCode(403);
								responseSent = true;
							}
							else
							{
								if (isNewSession)
									notifySessionCreate(httpSession, appInstance);

								if (!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onMediaFile[" + headerStr + "]: Not valid stream name [" + streamDomainStr + "]: " + httpSession.validStreamDomainToString());
									httpRes.setResponseCode(403);
									responseSent = true;
								}
								else if (doSendChunk)
								{
									if (httpSession != null && !httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.onMediaFile[" + headerStr + "]: Session not accepted.");
										httpRes.setResponseCode(403);
										responseSent = true;
									}
									else
									{
										// The chunk name is the last path segment without its
										// query: ".../media_12.ts?sid=3" gives "media_12.ts".
										int p = headerStr.lastIndexOf("/");
										if (p >= 0)
										{
											String chunkName = headerStr.substring(p + 1);
											p = chunkName.indexOf("?");
											if (p >= 0)
												chunkName = chunkName.substring(0, p);

											// session type 1: live, 2: file VOD
											if (sessionType == 0)
												sessionType = isLiveStream?1:2;
											
											// DVR takes priority over the session type; a session
											// of type 2 reads from the VOD index, and any other
											// type reads from the live packetizer.
											LiveStreamPacketizerCupertinoChunk chunk = null;
											
											if (isDvrStream) {
												chunk = getDvrCupertinoFragments(appInstance.getStreams(), dvrId, streamNameWithoutExt, chunkName);
											} else if (sessionType == 2)
											{
												IHTTPStreamerCupertinoIndex playListPackager = httpSession==null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(appCtx, httpSession, streamNameWithoutExt, streamNameParts.streamExt, streamNameParts.resolvedName);
												if (playListPackager == null)
													break process;
												
												chunk = playListPackager.getChunk(chunkName, audioOnly);
												
												((HTTPStreamerSessionCupertino)httpSession).logVODChunk(chunk);
											}
											else
											{
												MediaStreamMap streamMap = appInstance.getStreams();

												// make sure the stream exists and a repeater action is running to retrieve the stream if needed
												if (doLiveRepeat)
												{
													startLiveStreamRepeat(appCtx, streamNameParts.repeaterName);
												}
																							
												ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, this.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(CLASS).warn("HTTPStreamerAdapterCupertinoStreaming.getAppInstance: Stream not found [" + headerStr + "]: " + streamNameParts.resolvedName);
													break process;
												}
													
												if (audioOnly)
													chunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(chunkName);
												else
													chunk = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(chunkName);

												((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunk);
											}
											
											if (chunk != null)
											{
												// A play entry goes to the ModuleCore logger only
												// when checkAndSetPlayLogged returns false.
												if (!httpSession.checkAndSetPlayLogged())
													WMSLoggerFactory.getLogger(ModuleCore.class).info(null, httpSession.getStream(), "stream", "play", 200, httpSession.getStreamName());
												
												String contentTypeStr = videoMimeType;
												
												// Stream mode 2 selects the MP3 type and 3 the AAC
												// type; every other mode keeps the video (TS) type.
												switch (chunk.getStreamMode()) {
												case 2:
													contentTypeStr = audioMP3MimeType;
													break;
												case 3:
													contentTypeStr = audioAACMimeType;
													break;
												default:
													break;
												}
		
												httpRes.setHeader("Content-Type",contentTypeStr);
												// Cacheable chunks are marked public; all others are
												// marked no-cache, like playlists.
												httpRes.setHeader("Cache-Control", chunk.isCacheable()?"public":"no-cache");
												httpRes.setHeader("Date", getHTTPDate());

												OutputStream out = httpRes.getOutputStream();
												
												// When the output stream implements
												// IFasterByteArrayWriteReference, blocks go through
												// its four-argument write; otherwise the plain
												// OutputStream write with offset and length is used.
												IFasterByteArrayWriteReference out2 = null;
												if (out instanceof IFasterByteArrayWriteReference)
													out2 = (IFasterByteArrayWriteReference)out;
		
												for(LiveStreamingCupertinoBlock block : chunk.getBlockList())
												{		
													if (out2!=null)
														out2.write(block.getBuffer(),block.getOffset(),block.getLen(),true);
													else
														out.write(block.getBuffer(),block.getOffset(),block.getLen());
													
													// The media stream counter gets the payload alone,
													// while the session counter gets payload plus header
													// size; both count the chunk as one message.
													totalBytesSent += block.getLen();
												}
												
												if (debugLog)
													WMSLoggerFactory.getLogger(CLASS).info("onMediaFile: contentLength:" + totalBytesSent);
												
												if (httpSession != null)
												{
													IMediaStream stream = httpSession.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(totalBytesSent, 1);
													
													httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytesSent + httpRes.getHeaderSize(), 1);
												}
		
												responseSent = true;
											}										
										}
									}
								}
							}						
						}
					}
				}				
			}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("HTTPStreamerAdapterCupertinoStreaming.onMediaFile: " + e.toString());
			e.printStackTrace();
		}

		if (!responseSent)
		{
			if (isPendingRequest)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				httpRes.setResponseCode(404);
			}
		}
		
	}
	
	/**
	 * Maps a chunk file name to an index and fetches the manifest entry and chunk at that index
	 * for content level 9 (video) and 8 (audio). If there is no DVR store for the id, all four
	 * stay null and are still passed to convertDvrChunks; the result is cast to the packetizer
	 * chunk type onMediaFile writes.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(final MediaStreamMap streamMap, final String id, final String stream, final String chunkName) {
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);

		final IDvrStore dvrStore = streamMap.getDvrStore(id, false);

		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioManifestEntry = null;

		// content level 9: cupertino video, 8: cupertino audio
		if (dvrStore != null) {
			videoManifestEntry = dvrStore.getDvrEntryByIndex(stream, 9, chunkIndex);
			videoDvrChunk = dvrStore.getDvrChunkByIndex(stream, 9, chunkIndex);
			audioManifestEntry = dvrStore.getDvrEntryByIndex(stream, 8, chunkIndex);
			audioDvrChunk = dvrStore.getDvrChunkByIndex(stream, 8, chunkIndex);
		}

		return (LiveStreamPacketizerCupertinoChunk) dvrPlayerAdapter.convertDvrChunks(videoManifestEntry, videoDvrChunk, audioManifestEntry, audioDvrChunk);
	}

}
