// Stand-in for the media server's logging: a logger per class over java.util.logging.
package com.lanteza.wms.logging;

public class WMSLoggerFactory
{
	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(cls == null ? "wms" : cls.getName());
	}
}
