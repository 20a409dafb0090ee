// Stand-in for the media server's licensing exception.
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	public LicensingException(String message)
	{
		super(message);
	}
}
