// Stand-in for the media server's HTTP streamer context base: the instance, the adapter and its own properties.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected HTTPStreamerAdapterBase adapter = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(IApplicationInstance appInstance, HTTPStreamerAdapterBase adapter)
	{
		this.appInstance = appInstance;
		this.adapter = adapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamTypeStr()
	{
		return appInstance.getStreamType();
	}
}
