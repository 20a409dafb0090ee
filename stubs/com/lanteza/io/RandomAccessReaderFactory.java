// Stand-in for the media server's reader factory: null when the file is missing.
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String streamName, String streamExt, IMediaStream stream)
	{
		try
		{
			IRandomAccessReader reader = (IRandomAccessReader)Class.forName(className).getDeclaredConstructor().newInstance();
			reader.init(basePath, streamName, streamExt);
			return reader.exists() ? reader : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
