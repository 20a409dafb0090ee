/*
 * A value holder for one slice of a byte block, given by offset and length, tagged with a stream
 * type, a codec and two timecodes. The data length and key flag are set apart from the
 * constructor. dataLen starts at 0 and is not derived from len.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

public class CupertinoTSHolder
{
	private int type;
	private int codec;
	private byte[] block;
	private int offset;
	private int len;
	private long timecode;
	private long timecode90;
	private int dataLen;
	private boolean key = false;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}
