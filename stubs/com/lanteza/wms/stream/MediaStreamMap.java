// Stand-in for the media server's stream map: live streams with their packetizers, and DVR stores.
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStore;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MediaStreamMap
{
	private IApplicationInstance appInstance;
	private Map<String, Map<String, ILiveStreamPacketizer>> liveStreams = new ConcurrentHashMap<String, Map<String, ILiveStreamPacketizer>>();
	private Map<String, IDvrStore> dvrStores = new ConcurrentHashMap<String, IDvrStore>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	/** Hands a packet of a live stream to its packetizers, created by class name when the stream is first published. */
	public void publishPacket(String streamName, AMFPacket packet)
	{
		Map<String, ILiveStreamPacketizer> packetizers = liveStreams.computeIfAbsent(streamName, name -> {
			Map<String, ILiveStreamPacketizer> created = new HashMap<String, ILiveStreamPacketizer>();
			for (Map.Entry<String, String> entry : appInstance.getLiveStreamPacketizers().entrySet())
			{
				try
				{
					ILiveStreamPacketizer packetizer = (ILiveStreamPacketizer)Class.forName(entry.getValue()).getDeclaredConstructor().newInstance();
					packetizer.init(appInstance, name);
					created.put(entry.getKey(), packetizer);
				}
				catch (Exception e)
				{
					throw new IllegalStateException(e);
				}
			}
			return created;
		});
		for (ILiveStreamPacketizer packetizer : packetizers.values())
			packetizer.handlePacket(packet);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		Map<String, ILiveStreamPacketizer> packetizers = liveStreams.get(streamName);
		return packetizers == null ? null : packetizers.get(packetizerName);
	}

	public IDvrStore getDvrStore(String name, boolean create)
	{
		return create ? dvrStores.computeIfAbsent(name, DvrStore::new) : dvrStores.get(name);
	}
}
