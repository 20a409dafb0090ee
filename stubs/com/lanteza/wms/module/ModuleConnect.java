// Stand-in for the media server's connect module licence helper: it holds no text.
package com.lanteza.wms.module;

public class ModuleConnect
{
	public static Object getN(int index)
	{
		return null;
	}
}
