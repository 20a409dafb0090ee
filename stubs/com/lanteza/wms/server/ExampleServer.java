// The start: does the media server's part and no more. It sets up a vhost with an application "vod"
// whose content folder is the first argument, loads the adapter by class name as the server does,
// configures and initialises it, and hands it each request path given after that.
package com.lanteza.wms.server;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.vhost.VHost;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class ExampleServer
{
	public static final String ADAPTER_CLASS = "com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer";

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: ExampleServer <content folder> [request path ...]");
			System.exit(2);
		}

		VHost vhost = new VHost();
		Application application = vhost.addApplication("vod");
		application.addAppInstance("_definst_", args[0], "default");

		HTTPStreamerAdapterBase adapter;
		try
		{
			adapter = (HTTPStreamerAdapterBase)Class.forName(ADAPTER_CLASS).getDeclaredConstructor().newInstance();
		}
		catch (InvocationTargetException e)
		{
			if (!(e.getCause() instanceof LicensingException))
				throw e;
			System.err.println("The adapter refused to load: no licence is installed (LicensingException).");
			System.exit(1);
			return;
		}
		configure(adapter);
		adapter.init();

		IoSession session = new HTTPConnectionSession();
		for (int i = 1; i < args.length; i++)
		{
			RtmpRequestMessage request = new RtmpRequestMessage(0, vhost, args[i]);
			request.setHeader("host", "localhost:1935");
			RtmpResponseMessage response = new RtmpResponseMessage();
			adapter.getClass().getMethod("service", IoSession.class, RtmpRequestMessage.class, RtmpResponseMessage.class).invoke(adapter, session, request, response);
			System.out.println(args[i] + " -> " + response.getResponseCode());
			for (Map.Entry<String, String> header : response.getHeaders().entrySet())
				System.out.println("  " + header.getKey() + ": " + header.getValue());
			System.out.println("  body: " + response.getBody().size() + " bytes");
		}
	}

	/** What the server sets from its adapter configuration. */
	public static void configure(HTTPStreamerAdapterBase adapter)
	{
		adapter.configure("cupertinostreaming", "com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer", "m3u8,m3u8key,ts,aac,mp3", "cupertinostreamingpacketizer", "cupertinostreamingrepeater");
	}
}
