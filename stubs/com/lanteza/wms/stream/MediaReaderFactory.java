// Stand-in for the media server's reader factory: a reader by name, from the vhost's reader classes.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.Map;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, Map<String, String> mediaReaders, String name)
	{
		String className = mediaReaders.get(name);
		if (className == null)
			return null;
		try
		{
			return (IMediaReader)Class.forName(className).getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
