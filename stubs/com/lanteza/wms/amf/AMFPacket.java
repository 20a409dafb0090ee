// Stand-in for the media server's AMFPacket: one FLV tag (type, absolute timecode, tag body).
package com.lanteza.wms.amf;

public class AMFPacket
{
	private int type;
	private long absTimecode;
	private byte[] data;

	public AMFPacket(int type, long absTimecode, byte[] data)
	{
		this.type = type;
		this.absTimecode = absTimecode;
		this.data = data;
	}

	public int getType()
	{
		return type;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getSize()
	{
		return data == null ? 0 : data.length;
	}
}
