// Stand-in for the media server's FLVUtils: codec ids and flags read from an FLV tag body.
package com.lanteza.util;

import com.lanteza.wms.amf.AMFPacket;

public class FLVUtils
{
	private static int firstByte(AMFPacket packet)
	{
		byte[] data = packet.getData();
		return data == null || data.length == 0 ? -1 : data[0] & 0xff;
	}

	private static boolean secondByteZero(AMFPacket packet)
	{
		byte[] data = packet.getData();
		return data != null && data.length > 1 && data[1] == 0;
	}

	/** 2 = MP3, 10 = AAC; -1 when the packet is not audio. */
	public static int getAudioCodec(AMFPacket packet)
	{
		int b = firstByte(packet);
		return packet.getType() != 8 || b < 0 ? -1 : b >> 4;
	}

	/** 7 = H.264; -1 when the packet is not video. */
	public static int getVideoCodec(AMFPacket packet)
	{
		int b = firstByte(packet);
		return packet.getType() != 9 || b < 0 ? -1 : b & 0x0f;
	}

	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		return getAudioCodec(packet) == 10 && secondByteZero(packet);
	}

	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		return getVideoCodec(packet) == 7 && secondByteZero(packet);
	}

	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		int b = firstByte(packet);
		return packet.getType() == 9 && b >= 0 && (b >> 4) == 1;
	}
}
