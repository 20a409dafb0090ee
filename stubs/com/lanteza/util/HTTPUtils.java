// Stand-in for the media server's HTTP utilities: split and assemble query strings.
package com.lanteza.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPUtils
{
	/** A key without a value maps to null and is written back without "=". */
	public static Map<String, String> splitQueryStr(String queryStr)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (queryStr == null)
			return params;
		for (String param : queryStr.split("&"))
		{
			if (param.length() == 0)
				continue;
			int p = param.indexOf("=");
			params.put(p < 0 ? param : param.substring(0, p), p < 0 ? null : param.substring(p + 1));
		}
		return params;
	}

	public static String assembleQueryStr(Map<String, String> params)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet())
		{
			if (sb.length() > 0)
				sb.append("&");
			sb.append(param.getKey());
			if (param.getValue() != null)
				sb.append("=").append(param.getValue());
		}
		return sb.toString();
	}
}
