// Stand-in for the media server's HTTP streamer adapter base: what the server configures when it loads an adapter, and the calls it offers.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class HTTPStreamerAdapterBase
{
	protected String adapterName = null;
	protected WMSProperties properties = new WMSProperties();
	protected List<String> suffixes = new ArrayList<String>();
	protected String appContextClass = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected List<String> liveStreamRepeatRequests = new ArrayList<String>();
	private Map<IApplicationInstance, IHTTPStreamerApplicationContext> appContexts = new ConcurrentHashMap<IApplicationInstance, IHTTPStreamerApplicationContext>();

	/** What the server sets from its adapter configuration before init(). */
	public void configure(String adapterName, String appContextClass, String suffixes, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.adapterName = adapterName;
		this.appContextClass = appContextClass;
		for (String suffix : suffixes.split(","))
			this.suffixes.add(suffix.trim());
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public void init()
	{
	}

	public String getAdapterName()
	{
		return adapterName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean canHandle(String path)
	{
		for (String suffix : suffixes)
			if (path.endsWith("." + suffix))
				return true;
		return false;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
	}

	/** The adapter's context class, created once per application instance; null when the application or instance does not exist. */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String adapterName, boolean create)
	{
		IApplication application = vhost.getApplication(appName);
		IApplicationInstance appInstance = application == null ? null : application.getAppInstance(appInstanceName);
		if (appInstance == null)
			return null;
		return appContexts.computeIfAbsent(appInstance, k -> {
			try
			{
				IHTTPStreamerApplicationContext appCtx = (IHTTPStreamerApplicationContext)Class.forName(appContextClass).getDeclaredConstructor().newInstance();
				appCtx.init(appInstance, this);
				return appCtx;
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
	}

	public void setThreadContext(IApplicationInstance appInstance)
	{
	}

	public boolean isLive(IApplicationInstance appInstance)
	{
		return appInstance.getStreamType().startsWith("live");
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.getStreamType().contains("repeater");
	}

	/** The query key "DVR" selects a DVR store: its value, or "dvr" when it has none. */
	public String determineDvrId(Map<String, String> queryMap)
	{
		if (!queryMap.containsKey("DVR"))
			return null;
		String dvrId = queryMap.get("DVR");
		return dvrId == null || dvrId.length() == 0 ? "dvr" : dvrId;
	}

	public boolean isDvr(IApplicationInstance appInstance, String dvrId)
	{
		return dvrId != null && appInstance.getStreams().getDvrStore(dvrId, false) != null;
	}

	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean doLiveRepeat, String streamName)
	{
		HTTPStreamerStreamNameParts parts = new HTTPStreamerStreamNameParts();
		if (streamName == null)
			return parts;
		String[] decoded = ModuleUtils.decodeStreamExtension(streamName, "mp4");
		parts.streamExt = decoded[1];
		parts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(decoded[0], httpSession);
		parts.repeaterName = parts.resolvedName;
		return parts;
	}

	public void startLiveStreamRepeat(IHTTPStreamerApplicationContext appCtx, String repeaterName)
	{
		liveStreamRepeatRequests.add(repeaterName);
	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return streamName;
	}

	public String parseSessionId(String queryStr)
	{
		if (queryStr == null)
			return null;
		for (String param : queryStr.split("&"))
			if (param.startsWith("wowzasessionid="))
				return param.substring(15);
		return null;
	}

	protected void createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String sessionIdStr)
	{
		HTTPStreamerContext httpStreamerCtx = appInstance.getVHost().getHTTPStreamerContext();
		httpStreamerCtx.getSessions().putSession(httpSession, sessionIdStr, httpStreamerCtx.getRandom());
	}

	/** Validates the session and gives it its stream. */
	public void markSessionValid(IApplicationInstance appInstance, String streamName, String streamExt, String queryStr, String protocol, IHTTPStreamerSession httpSession, String ipAddress)
	{
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, queryStr, 0.0, -1.0, 1);
		httpSession.setStream(stream);
		httpSession.setValidated(true);
	}

	/** Tells the instance's modules that a session was created; a module may reject it. */
	public void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
	}

	public String getHTTPDate()
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
	}
}
