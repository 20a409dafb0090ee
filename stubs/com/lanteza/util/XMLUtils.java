// Stand-in for the media server's XML utilities.
package com.lanteza.util;

import javax.xml.xpath.XPathFactory;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}
}
