// Stand-in for the media server's ID3 frames: an ID3v2.4 tag of the frames a module puts on it.
package com.lanteza.wms.media.mp3.model.idtags;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class ID3Frames
{
	private Map<String, byte[]> frames = new LinkedHashMap<String, byte[]>();

	/** A frame by its four-character id, e.g. "PRIV" or "TXXX", with its body. */
	public synchronized void putFrame(String frameId, byte[] body)
	{
		frames.put(frameId, body);
	}

	public synchronized boolean isEmpty()
	{
		return frames.isEmpty();
	}

	public int getSize()
	{
		return isEmpty() ? 0 : serialize(true, true, 0).length;
	}

	/** The whole tag: header, then each frame; the flags and padding the server's call passes are not used here. */
	public synchronized byte[] serialize(boolean header, boolean footer, int padding)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> frame : frames.entrySet())
		{
			body.writeBytes(frame.getKey().getBytes());
			body.writeBytes(syncSafe(frame.getValue().length));
			body.writeBytes(new byte[2]);
			body.writeBytes(frame.getValue());
		}
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		tag.writeBytes(new byte[] {'I', 'D', '3', 4, 0, 0});
		tag.writeBytes(syncSafe(body.size()));
		tag.writeBytes(body.toByteArray());
		return tag.toByteArray();
	}

	private static byte[] syncSafe(int size)
	{
		return new byte[] {(byte)((size >> 21) & 0x7f), (byte)((size >> 14) & 0x7f), (byte)((size >> 7) & 0x7f), (byte)(size & 0x7f)};
	}
}
