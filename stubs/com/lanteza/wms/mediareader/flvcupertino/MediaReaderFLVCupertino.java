// Stand-in for the media server's FLV reader for HLS: indexes an FLV file and turns its segments into chunks.
package com.lanteza.wms.mediareader.flvcupertino;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexItemBase;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IMediaReaderCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MediaReaderFLVCupertino implements IMediaReaderCupertino
{
	private IApplicationInstance appInstance = null;
	private List<AMFPacket> packets = new ArrayList<AMFPacket>();
	private AMFPacket videoConfig = null;
	private AMFPacket audioConfig = null;
	private byte[] metaData = null;
	private int audioCodec = -1;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	class Item extends HTTPStreamerCupertinoIndexItemBase
	{
		int first;
		int end;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String streamName)
	{
		this.appInstance = appInstance;
	}

	public void open(String basePath, String streamName)
	{
		packets.clear();
		File file = new File(basePath, streamName.endsWith(".flv") ? streamName : streamName + ".flv");
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			in.skipNBytes(13);
			int type;
			byte[] h = new byte[10];
			while ((type = in.read()) >= 0)
			{
				in.readFully(h);
				byte[] body = new byte[u24(h, 0)];
				in.readFully(body);
				in.skipNBytes(4);
				AMFPacket packet = new AMFPacket(type, u24(h, 3) | (h[6] & 0xff) << 24, body);
				if (FLVUtils.isVideoCodecConfig(packet))
					videoConfig = packet;
				else if (FLVUtils.isAudioCodecConfig(packet))
					audioConfig = packet;
				else if (type == 18)
					metaData = body;
				else if (type == 8 || type == 9)
				{
					if (type == 8 && audioCodec < 0)
						audioCodec = FLVUtils.getAudioCodec(packet);
					packets.add(packet);
				}
			}
		}
		catch (EOFException e)
		{
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFLVCupertino.class).error("MediaReaderFLVCupertino.open[" + file + "]: " + e.toString());
		}
	}

	private static int u24(byte[] b, int o)
	{
		return (b[o] & 0xff) << 16 | (b[o + 1] & 0xff) << 8 | b[o + 2] & 0xff;
	}

	private int metaNumber(String key)
	{
		int p = metaData == null ? -1 : new String(metaData, StandardCharsets.ISO_8859_1).indexOf(key) + key.length();
		return p < key.length() || p + 9 > metaData.length || metaData[p] != 0 ? 0 : (int)ByteBuffer.wrap(metaData, p + 1, 8).getDouble();
	}

	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		int target = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);
		long start = 0;
		long last = 0;
		long audioBytes = 0;
		long videoBytes = 0;
		int first = 0;
		for (int i = 0; i < packets.size(); i++)
		{
			AMFPacket packet = packets.get(i);
			long tc = packet.getAbsTimecode();
			boolean cut = videoConfig != null ? FLVUtils.isVideoKeyFrame(packet) : packet.getType() == 8;
			if (cut && i > first && tc - start >= target)
			{
				addItem(index, start, tc, first, i);
				start = tc;
				first = i;
			}
			if (packet.getType() == 8)
				audioBytes += packet.getSize();
			else
				videoBytes += packet.getSize();
			last = Math.max(last, tc);
		}
		if (first < packets.size())
			addItem(index, start, last, first, packets.size());

		long ms = Math.max(last, 1);
		index.setDuration(last / 1000.0);
		index.setAudioBitrate((int)(audioBytes * 8000 / ms));
		index.setVideoBitrate((int)(videoBytes * 8000 / ms));
		index.setStreamMode(1);
		codecInfoVideo = index.getCodecInfoVideo();
		codecInfoAudio = index.getCodecInfoAudio();
		if (audioCodec >= 0)
		{
			index.setAudioCodec(audioCodec);
			codecInfoAudio.setCodecId(audioCodec);
		}
		if (audioConfig != null && audioConfig.getSize() > 2)
			codecInfoAudio.setAudioObjectType((audioConfig.getData()[2] & 0xff) >> 3);
		if (videoConfig != null && videoConfig.getSize() > 8)
		{
			byte[] d = videoConfig.getData();
			codecInfoVideo.setCodecId(7);
			codecInfoVideo.setVideoProfile(d[6] & 0xff);
			codecInfoVideo.setVideoLevel(d[8] & 0xff);
			int width = metaNumber("\0\5width");
			int height = metaNumber("\0\6height");
			if (width > 0 && height > 0)
			{
				codecInfoVideo.setDisplayWidth(width);
				codecInfoVideo.setDisplayHeight(height);
			}
		}
	}

	private void addItem(IHTTPStreamerCupertinoIndex index, long start, long stop, int first, int end)
	{
		Item item = new Item();
		item.setStartTimecode(start);
		item.setStopTimecode(stop);
		item.first = first;
		item.end = end;
		item.setIndex(index.addIndexItem(item));
	}

	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		Item it = (Item)item;
		CupertinoTSPacketizer ts = new CupertinoTSPacketizer();
		chunk.setStreamMode(audioOnly ? (audioCodec == 2 ? 2 : 3) : 1);
		chunk.setDuration(item.getStopTimecode() - item.getStartTimecode());
		chunk.setStartTimecode(item.getStartTimecode());
		chunk.setCodecInfoAudio(codecInfoAudio);
		List<CupertinoPacketHolder> group = new ArrayList<CupertinoPacketHolder>();
		if (audioConfig != null)
			group.add(holder(audioConfig, true));
		int held = group.size();
		if (!audioOnly)
		{
			chunk.setCodecInfoVideo(codecInfoVideo);
			add(chunk, ts.getTSHeader(videoConfig != null ? 7 : 0, audioCodec));
			if (videoConfig != null)
				ts.videoCodecConfigIngest(videoConfig);
		}
		for (AMFPacket packet : packets.subList(it.first, it.end))
		{
			boolean video = packet.getType() == 9;
			if (!audioOnly && group.size() > held && (video || group.size() > 8))
			{
				add(chunk, ts.audioPacketsToTS(group));
				group = new ArrayList<CupertinoPacketHolder>();
				held = 0;
			}
			if (!video)
				group.add(holder(packet, false));
			else if (!audioOnly)
			{
				CupertinoPacketHolder holder = holder(packet, false);
				holder.setKey(FLVUtils.isVideoKeyFrame(packet));
				add(chunk, ts.videoPacketToTS(holder));
			}
		}
		if (audioOnly)
			add(chunk, audioCodec == 2 ? ts.audioPacketsToMP3(group) : ts.audioPacketsToAAC(group));
		else if (group.size() > held)
			add(chunk, ts.audioPacketsToTS(group));
	}

	private CupertinoPacketHolder holder(AMFPacket packet, boolean config)
	{
		int codec = packet.getType() == 8 ? FLVUtils.getAudioCodec(packet) : FLVUtils.getVideoCodec(packet);
		return new CupertinoPacketHolder(packet, packet.getType(), codec, config, packet.getAbsTimecode(), packet.getAbsTimecode() * 90);
	}

	private static void add(LiveStreamPacketizerCupertinoChunk chunk, byte[] data)
	{
		if (data != null && data.length > 0)
			chunk.addBlock(data, 0, data.length);
	}

	public void close()
	{
		packets.clear();
	}
}
