// Stand-in for the media server's logger.
package com.lanteza.wms.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WMSLogger
{
	private final Logger logger;

	public WMSLogger(String name)
	{
		this.logger = Logger.getLogger(name);
	}

	public boolean isDebugEnabled()
	{
		return logger.isLoggable(Level.FINE);
	}

	public void debug(String msg) { logger.fine(msg); }
	public void info(String msg) { logger.info(msg); }
	public void warn(String msg) { logger.warning(msg); }
	public void error(String msg) { logger.severe(msg); }

	/** Access-log style event: context, stream, category, event, status and comment. */
	public void info(Object context, Object stream, String category, String event, int status, String comment)
	{
		logger.info(category + " " + event + " " + status + " " + comment);
	}
}
