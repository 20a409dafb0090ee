// Stand-in for the media server's buffer utilities.
package com.lanteza.util;

import java.util.HexFormat;

public class BufferUtils
{
	public static String encodeHexString(byte[] data)
	{
		return HexFormat.of().formatHex(data);
	}
}
