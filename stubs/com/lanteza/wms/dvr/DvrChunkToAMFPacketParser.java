// Stand-in for the media server's DVR chunk parser: the FLV tags of a chunk back into packets.
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	public List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		byte[] d = chunk.getData();
		int pos = 0;
		while (pos + 15 <= d.length)
		{
			int size = ((d[pos + 1] & 0xff) << 16) | ((d[pos + 2] & 0xff) << 8) | (d[pos + 3] & 0xff);
			long tc = ((d[pos + 7] & 0xffL) << 24) | ((d[pos + 4] & 0xff) << 16) | ((d[pos + 5] & 0xff) << 8) | (d[pos + 6] & 0xff);
			packets.add(new AMFPacket(d[pos], tc, Arrays.copyOfRange(d, pos + 11, pos + 11 + size)));
			pos += 11 + size + 4;
		}
		return packets;
	}
}
