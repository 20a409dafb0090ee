/*
 * Holds one slice of a byte array, as a start offset and a length, and keeps the array by
 * reference rather than copying it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class LiveStreamingCupertinoBlock
{
	private byte[] buffer;
	private int offset;
	private int len;

	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
