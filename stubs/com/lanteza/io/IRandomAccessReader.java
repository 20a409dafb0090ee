// Stand-in for the media server's random access file reader.
package com.lanteza.io;

import java.io.IOException;

public interface IRandomAccessReader
{
	public void init(String basePath, String streamName, String streamExt);
	public boolean exists();
	public void open() throws IOException;
	public long length() throws IOException;
	public int read(byte[] buffer, int offset, int len) throws IOException;
	public void close() throws IOException;
}
