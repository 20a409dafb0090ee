// Stand-in for the media server's application instance: properties, streams, modules, storage folder.
package com.lanteza.wms.application;

import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class ApplicationInstance implements IApplicationInstance
{
	private Application application;
	private String name;
	private String streamStoragePath;
	private String streamType;
	private WMSProperties properties = new WMSProperties();
	private WMSProperties httpStreamerProperties = new WMSProperties();
	private WMSProperties mediaReaderProperties = new WMSProperties();
	private Map<String, String> liveStreamPacketizers = new HashMap<String, String>();
	private ModuleFunctions modFunctions = new ModuleFunctions();
	private MediaStreamMap streams;

	public ApplicationInstance(Application application, String name, String streamStoragePath, String streamType)
	{
		this.application = application;
		this.name = name;
		this.streamStoragePath = streamStoragePath;
		this.streamType = streamType;
		this.streams = new MediaStreamMap(this);
		if (streamType.startsWith("live"))
			liveStreamPacketizers.put("cupertinostreamingpacketizer", "com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino");
	}

	public String getName()
	{
		return name;
	}

	public IApplication getApplication()
	{
		return application;
	}

	public IVHost getVHost()
	{
		return application.getVHost();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public String getStreamStoragePath()
	{
		return streamStoragePath;
	}

	public String getStreamType()
	{
		return streamType;
	}

	/** Live packetizers by name, each a class name, created for every published stream. */
	public Map<String, String> getLiveStreamPacketizers()
	{
		return liveStreamPacketizers;
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public void addModule(Object module)
	{
		modFunctions.addModule(module);
	}

	/** No play aliases are configured: a name resolves to itself. */
	public String internalResolvePlayAlias(String name, Object session)
	{
		return name;
	}
}
