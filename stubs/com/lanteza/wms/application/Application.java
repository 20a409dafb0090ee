// Stand-in for the media server's application: named, with its instances.
package com.lanteza.wms.application;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

public class Application implements IApplication
{
	private String name;
	private IVHost vhost;
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();

	public Application(IVHost vhost, String name)
	{
		this.vhost = vhost;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public IApplicationInstance getAppInstance(String name)
	{
		return appInstances.get(name);
	}

	/** Creates the instance with its stream storage folder and stream type ("default" = VOD files, "live", "liverepeater-edge"). */
	public ApplicationInstance addAppInstance(String name, String streamStoragePath, String streamType)
	{
		ApplicationInstance appInstance = new ApplicationInstance(this, name, streamStoragePath, streamType);
		appInstances.put(name, appInstance);
		return appInstance;
	}
}
