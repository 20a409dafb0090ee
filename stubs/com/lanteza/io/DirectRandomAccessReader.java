// Stand-in for the media server's direct file reader: basePath/streamName, with ".streamExt" added when the name lacks it.
package com.lanteza.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessReader implements IRandomAccessReader
{
	private File file;
	private RandomAccessFile raf;

	public void init(String basePath, String streamName, String streamExt)
	{
		file = new File(basePath, streamName.endsWith("." + streamExt) ? streamName : streamName + "." + streamExt);
	}

	public boolean exists()
	{
		return file.isFile();
	}

	public void open() throws IOException
	{
		raf = new RandomAccessFile(file, "r");
	}

	public long length() throws IOException
	{
		return raf.length();
	}

	public int read(byte[] buffer, int offset, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			int n = raf.read(buffer, offset + total, len - total);
			if (n < 0)
				break;
			total += n;
		}
		return total;
	}

	public void close() throws IOException
	{
		if (raf != null)
			raf.close();
		raf = null;
	}
}
