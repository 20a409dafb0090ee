// Stand-in for the media server's application instance.
package com.lanteza.wms.application;

import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public interface IApplicationInstance
{
	public String getName();
	public IApplication getApplication();
	public IVHost getVHost();
	public WMSProperties getProperties();
	public WMSProperties getHTTPStreamerProperties();
	public WMSProperties getMediaReaderProperties();
	public MediaStreamMap getStreams();
	public String getStreamStoragePath();
	public String getStreamType();
	public Map<String, String> getLiveStreamPacketizers();
	public ModuleFunctions getModFunctions();
}
