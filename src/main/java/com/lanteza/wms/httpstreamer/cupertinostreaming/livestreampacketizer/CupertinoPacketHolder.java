/*
 * Wraps one media packet with its type, codec, timecodes and key flag. Built empty, it instead
 * gathers other holders into a group whose codec and timecodes come from the first member and
 * whose data length is the sum of the members' lengths. The TS packetizer reads the packet and
 * these fields to build its output.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private int type;
	private int codec;
	private boolean codecConfig = false;
	private long timecode;
	private long timecode90;
	private boolean key = false;
	private int dataLen = 0;
	private List<CupertinoPacketHolder> holders = new ArrayList<CupertinoPacketHolder>();

	public CupertinoPacketHolder()
	{
	}

	/**
	 * The data length is read from the packet here, so a null packet throws.
	 */
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		this.dataLen = packet.getSize();
	}

	public void addHolder(CupertinoPacketHolder holder)
	{
		// Only the first added holder sets the codec and timecodes; later ones add only their
		// length. For example, holders of 100, 120 and 90 bytes give an empty group a length of
		// 310.
		if (holders.isEmpty())
		{
			codec = holder.codec;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		holders.add(holder);
		dataLen += holder.dataLen;
	}

	public List<CupertinoPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return holders.size();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDataLen()
	{
		return dataLen;
	}
}
