// Stand-in for the media server's application.
package com.lanteza.wms.application;

public interface IApplication
{
	public String getName();
	public IApplicationInstance getAppInstance(String name);
}
