// Stand-in for the media server's virtual host.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;

import java.util.Map;

public interface IVHost
{
	public IApplication getApplication(String name);
	public HTTPStreamerContext getHTTPStreamerContext();
	public Map<String, String> getMediaReaders();
}
