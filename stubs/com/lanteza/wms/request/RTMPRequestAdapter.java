// Stand-in for the media server's request adapter licence helpers: they decode nothing and hold no text.
package com.lanteza.wms.request;

public class RTMPRequestAdapter
{
	public static String fS(byte[] data, String server)
	{
		return "";
	}

	public static String fN(Object data)
	{
		return null;
	}
}
