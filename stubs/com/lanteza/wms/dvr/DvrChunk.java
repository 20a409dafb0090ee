// Stand-in for the media server's DVR chunk: its packets stored as FLV tags, and the codec info.
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class DvrChunk
{
	private byte[] data;
	private IMediaCodecInfo mediaInfoAudio;
	private IMediaCodecInfo mediaInfoVideo;

	public DvrChunk(List<AMFPacket> packets, IMediaCodecInfo mediaInfoAudio, IMediaCodecInfo mediaInfoVideo)
	{
		this.mediaInfoAudio = mediaInfoAudio;
		this.mediaInfoVideo = mediaInfoVideo;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (AMFPacket packet : packets)
		{
			int size = packet.getSize();
			long tc = packet.getAbsTimecode();
			byte[] header = {(byte)packet.getType(), (byte)(size >> 16), (byte)(size >> 8), (byte)size, (byte)(tc >> 16), (byte)(tc >> 8), (byte)tc, (byte)(tc >> 24), 0, 0, 0};
			out.write(header, 0, header.length);
			out.write(packet.getData(), 0, size);
			size += 11;
			out.write(size >> 24);
			out.write(size >> 16);
			out.write(size >> 8);
			out.write(size);
		}
		this.data = out.toByteArray();
	}

	public byte[] getData()
	{
		return data;
	}

	public IMediaCodecInfo getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public IMediaCodecInfo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
}
