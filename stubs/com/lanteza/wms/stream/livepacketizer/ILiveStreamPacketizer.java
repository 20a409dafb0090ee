// Stand-in for the media server's live packetizer interface: created per published stream, fed its packets.
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;

public interface ILiveStreamPacketizer
{
	public void init(IApplicationInstance appInstance, String streamName);
	public void handlePacket(AMFPacket packet);
}
