// Stand-in for the media server's virtual host: applications, HTTP streamer context, media readers.
package com.lanteza.wms.vhost;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;

import java.util.HashMap;
import java.util.Map;

public class VHost implements IVHost
{
	private Map<String, IApplication> applications = new HashMap<String, IApplication>();
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext();
	private Map<String, String> mediaReaders = new HashMap<String, String>();

	public VHost()
	{
		mediaReaders.put("flvcupertino", "com.lanteza.wms.mediareader.flvcupertino.MediaReaderFLVCupertino");
	}

	public IApplication getApplication(String name)
	{
		return applications.get(name);
	}

	public Application addApplication(String name)
	{
		Application application = new Application(this, name);
		applications.put(name, application);
		return application;
	}

	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public Map<String, String> getMediaReaders()
	{
		return mediaReaders;
	}
}
