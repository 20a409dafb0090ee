// Stand-in for the media server's WMSProperties: a property map with typed getters and defaults.
package com.lanteza.wms.application;

import java.util.HashMap;

public class WMSProperties extends HashMap<String, Object>
{
	public void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public Object getProperty(String name)
	{
		return get(name);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : value.toString();
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = get(name);
		try
		{
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
	}
}
