// Stand-in for the media server's IMediaReader: a reader of one media file.
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

public interface IMediaReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String streamName);

	public void open(String basePath, String streamName);

	public void close();
}
