// Stand-in for the media server's module utilities.
package com.lanteza.wms.util;

public class ModuleUtils
{
	/** "prefix:name" gives {name, prefix}; else the name's own extension; else the default. */
	public static String[] decodeStreamExtension(String streamName, String defaultExtension)
	{
		int colon = streamName.indexOf(":");
		if (colon > 0 && streamName.indexOf("://") != colon)
			return new String[] {streamName.substring(colon + 1), streamName.substring(0, colon)};
		String path = streamName;
		int qPos = path.indexOf("?");
		if (qPos >= 0)
			path = path.substring(0, qPos);
		int dot = path.lastIndexOf(".");
		if (dot > path.lastIndexOf("/") && dot < path.length() - 1)
			return new String[] {streamName, path.substring(dot + 1)};
		return new String[] {streamName, defaultExtension};
	}
}
