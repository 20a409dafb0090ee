// Stand-in for the media server's per-application HTTP streamer context.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerAdapterBase adapter);
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public String getStreamTypeStr();
}
