package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> CLASS = DvrPlayerAdapterCupertino.class;
	private static final String CLASSNAME = "DvrPlayerAdapterCupertino";
	private static final boolean debug = false;	

	/**
	 * One packetizer is shared by every chunk this adapter converts, so any state it keeps from
	 * ingested codec config carries over between calls.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	public DvrPlayerAdapterCupertino()
	{
	}
	
	@Override
	public byte[] getAbsolutePlaylist(IDvrStore dvrStore, String streamBaseName, long partitionStartTimecode)
	{
		if (dvrStore == null || streamBaseName == null)
			return null;
		
		IDvrStreamStore dvrStreamStore = dvrStore.getStreamStore(streamBaseName, false);
		if (dvrStreamStore == null)
			return null;
		
		StringBuffer playlistStr = new StringBuffer();
		// Target duration and media sequence are fixed at 2 and 1 no matter which entries are
		// listed.
		String targetDurationStr = "2";
		String mediaSequenceStr = "1";
		
		playlistStr.append("#EXTM3U\n");		
		playlistStr.append("#EXT-X-ALLOW-CACHE:NO\n");
		playlistStr.append("#EXT-X-TARGETDURATION:" + targetDurationStr + "\n");
		playlistStr.append("#EXT-X-MEDIA-SEQUENCE:" + mediaSequenceStr + "\n");

		// Entries are fetched with type 9, the value addToChunk handles as video. Each entry
		// becomes one segment line.
		List<DvrManifestEntry> dvrManifestList = dvrStreamStore.getManifest().getDvrEntriesAtTime(9, partitionStartTimecode);
		playlistStr.append(getVideoManifest(dvrManifestList));

		// getBytes uses the platform default charset.
		return playlistStr.toString().getBytes();				
	}
	
	@Override
	public byte[] getAbsolutePlaylist(String applicationName, IApplicationInstance applicationInstance, String dvrStreamStoreName, String streamBaseName, long partitionStartTimecode)
	{
		if (applicationName == null || applicationInstance == null || dvrStreamStoreName == null || streamBaseName == null)
			return null;
		
		IDvrStore dvrStore = applicationInstance.getStreams().getDvrStore(dvrStreamStoreName, false);	
		if(dvrStore == null)
			return null;
		
		return getAbsolutePlaylist(dvrStore,streamBaseName,partitionStartTimecode);
	}
	
	
	@Override
	public byte[] getDeltaPlaylist(IDvrStore dvrStore, String streamBaseName, long secondsFromLive)
	{
		if (dvrStore == null || streamBaseName == null)
			return null;
		
		IDvrStreamStore dvrStreamStore = dvrStore.getStreamStore(streamBaseName, false);
		if(dvrStreamStore == null)
			return null;

		// secondsFromLive is added in milliseconds, so a negative value moves back from the
		// current time. For example, current time 600000 and secondsFromLive -30 give 570000. A
		// result below 0 is clamped to the start of the store.
		long partitionStartTimecode = dvrStreamStore.getTimeController().getCurrentTime() + (secondsFromLive * 1000);
		if (partitionStartTimecode < 0)
			partitionStartTimecode = 0;

		return getAbsolutePlaylist(dvrStore,streamBaseName,partitionStartTimecode);
	}

	@Override
	public byte[] getDeltaPlaylist(String applicationName, IApplicationInstance applicationInstance, String dvrStreamStoreName, String streamBaseName, long secondsFromLive)
	{
		if (applicationName == null || applicationInstance == null || dvrStreamStoreName == null || streamBaseName == null)
			return null;

		IDvrStore dvrStore = applicationInstance.getStreams().getDvrStore(dvrStreamStoreName, false);
		if(dvrStore == null)
			return null;
		IDvrStreamStore dvrStreamStore = dvrStore.getStreamStore(streamBaseName, false);
		if(dvrStreamStore == null)
			return null;
		
		long partitionStartTimecode = dvrStreamStore.getTimeController().getCurrentTime() + (secondsFromLive * 1000);
		if (partitionStartTimecode < 0)
			partitionStartTimecode = 0;
		
		return getAbsolutePlaylist(applicationName,applicationInstance,dvrStreamStoreName,streamBaseName,partitionStartTimecode);
	}
	
	private void addToChunk(LiveStreamPacketizerCupertinoChunk liveChunk, CupertinoPacketHolder packet, int streamMode)
	{
		CupertinoTSHolder chunkTSPacket = null;

		// packet types: 8 = audio, 9 = video, 18 = data
		if (packet.getType() == 8)
		{
			byte[] tsPacketBlock = null;
			// stream modes: 2 = MP3, 3 = AAC, otherwise TS
			if (streamMode == 2)
				tsPacketBlock = tsPacketizer.audioPacketsToMP3(packet.getHolders());
			else if (streamMode == 3)
				tsPacketBlock = tsPacketizer.audioPacketsToAAC(packet.getHolders());
			else
				tsPacketBlock = tsPacketizer.audioPacketsToTS(packet.getHolders());

			if (tsPacketBlock != null)
			{
				chunkTSPacket = new CupertinoTSHolder(8, packet.getCodec(), tsPacketBlock, 0, tsPacketBlock.length, packet.getTimecode(), packet.getTimecode90());
				chunkTSPacket.setDataLen(packet.getDataLen());
			}
		}
		else if (packet.getType() == 9)
		{
			// A codec config packet is handed to the shared packetizer instead of being written.
			// chunkTSPacket stays null, so nothing is added to the chunk for it.
			if(packet.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(packet.getPacket());
			} else {
				byte[] tsPacketBlock = tsPacketizer.videoPacketToTS(packet);
				if (tsPacketBlock != null)
				{
					chunkTSPacket = new CupertinoTSHolder(9, packet.getCodec(), tsPacketBlock, 0, tsPacketBlock.length, packet.getTimecode(), packet.getTimecode90());
					chunkTSPacket.setDataLen(packet.getDataLen());
					chunkTSPacket.setKey(packet.isKey());
				}
			}			
		}
		else if (packet.getType() == 18)
		{
			
		}
		
		// A null holder, from a skipped packet or a failed conversion, is ignored here.
		encryptAndAddTS(liveChunk, chunkTSPacket);			
	}

	private String getVideoManifest(List<DvrManifestEntry> dvrManifestEntryList)
	{
		StringBuffer allChunkURLStr = new StringBuffer();
		
		int chunkCount = dvrManifestEntryList.size();
		if(chunkCount > 0)
		{
			for(int i=0;i<chunkCount;i++)
			{
				DvrManifestEntry manifestEntry = dvrManifestEntryList.get(i);
				// Start and stop are in milliseconds. millisToSecondsDuration turns the difference
				// into the EXTINF seconds value.
				long durationTimecode = manifestEntry.getStopTimecode() - manifestEntry.getStartTimecode();
		
				allChunkURLStr.append("#EXTINF:" + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(durationTimecode) + ",\n");
				// The {query} placeholder is left literal for later substitution. Entry index 42
				// gives "dvr_42.ts?{query}".
				String chunkFileName = String.format("dvr_%d.ts?%s", manifestEntry.getIndex(),"{query}");
				allChunkURLStr.append(chunkFileName).append("\n");			
			}			
		}

		return allChunkURLStr.toString();		
	}
	
	/**
	 * Builds one TS chunk in a fixed order: stream header, every video packet, then all audio as
	 * one block. Timing comes from the video entry. Returns null if any entry or chunk is null.
	 */
	@Override
	public Object convertDvrChunks(DvrManifestEntry videoDvrEntry, DvrChunk videoDVRChunk, DvrManifestEntry audioDVREntry, DvrChunk audioDVRChunk)
	{
		if (videoDvrEntry == null || videoDVRChunk == null || audioDVREntry == null || audioDVRChunk == null)
			return null;

		// TS stream mode
		int streamMode = 1;

		long chunkStartTimecode = videoDvrEntry.getStartTimecode();
		long chunkDuration = videoDvrEntry.getStopTimecode() - videoDvrEntry.getStartTimecode();
	
	    // Milliseconds times 90 gives 90 kHz ticks. For example, 1000 ms becomes 90000.
	    long chunkStartTimecode90 = (chunkStartTimecode*90);

	    LiveStreamPacketizerCupertinoChunk liveStreamPacketizerCupertinoChunk = new LiveStreamPacketizerCupertinoChunk(0);
	    liveStreamPacketizerCupertinoChunk.setStartTimecode(chunkStartTimecode);
	    liveStreamPacketizerCupertinoChunk.setCacheable(false);
	    liveStreamPacketizerCupertinoChunk.setEncUrl(null);
	    liveStreamPacketizerCupertinoChunk.setEncRepeaterBytes(null);
	    liveStreamPacketizerCupertinoChunk.setStreamMode(streamMode);
	    liveStreamPacketizerCupertinoChunk.setDuration(chunkDuration);
  		liveStreamPacketizerCupertinoChunk.setCodecInfoAudio((MediaCodecInfoAudio)audioDVRChunk.getMediaInfoAudio());
  		liveStreamPacketizerCupertinoChunk.setCodecInfoVideo((MediaCodecInfoVideo)videoDVRChunk.getMediaInfoVideo());

  		//set the audio codec id
	    int audioCodecId = 10;
  		IMediaCodecInfo codecInfoAudio = audioDVRChunk.getMediaInfoAudio();
  		if (codecInfoAudio != null)
  			audioCodecId = codecInfoAudio.getCodecId();
  		
	    // Video codec id 7 is always passed. The audio id comes from the audio chunk.
	    byte[] cupertinoHeader = getCupertinoHeader(streamMode, 7, audioCodecId);
	    if (cupertinoHeader != null)
	    {
	    	CupertinoTSHolder headerHolder = new CupertinoTSHolder(18, -1, cupertinoHeader, 0, cupertinoHeader.length, chunkStartTimecode, chunkStartTimecode90);
	        encryptAndAddTS(liveStreamPacketizerCupertinoChunk, headerHolder);						        
	    }

		DvrChunkToAMFPacketParser dvrChunkToAMFPacketParser = new DvrChunkToAMFPacketParser();	    
	    List<AMFPacket> videoAMFPacketList = dvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoDVRChunk);
	  	for(AMFPacket videoPacket: videoAMFPacketList)
  		{	    		  		
  	  		CupertinoPacketHolder packet = packetToHolder(videoPacket);
			addToChunk(liveStreamPacketizerCupertinoChunk,packet,streamMode);	    		
  		}

	  	List<AMFPacket> audioAMFPacketList = dvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioDVRChunk);
	  	
  		// All audio packets go into one holder so that the packetizer gets the whole audio list in
  		// a single call and writes one audio block after all video.
  		CupertinoPacketHolder audioPacketGroup = new CupertinoPacketHolder();
		audioPacketGroup.setType(8);

  		for(AMFPacket audioPacket: audioAMFPacketList)
  		{
			CupertinoPacketHolder packetHolder = packetToHolder(audioPacket);
			audioPacketGroup.addHolder(packetHolder);
  		}
  		
  		addToChunk(liveStreamPacketizerCupertinoChunk,audioPacketGroup,streamMode);	  		
  		
  		// addToChunkTS counted the grouped audio block as one packet. This call replaces that
  		// count with the number of audio packets actually gathered.
  		liveStreamPacketizerCupertinoChunk.setAudioCount(audioPacketGroup.getPacketCount());  		
	    
		return liveStreamPacketizerCupertinoChunk;
	}		

	/**
	 * Both timecodes come from the packet's absolute timecode. The codec stays 0 for types other
	 * than 8 and 9, and only video packets get a key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket amfPacket)
	{
		long timecode = amfPacket.getAbsTimecode();
		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket) || FLVUtils.isVideoCodecConfig(amfPacket);
		int packetType = amfPacket.getType();

	    int codec = 0;
		if (packetType == 8)
		{
			codec = FLVUtils.getAudioCodec(amfPacket);
		}
		else if (packetType == 9)
		{
			codec = FLVUtils.getVideoCodec(amfPacket);
		}		
		
		CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(amfPacket, packetType, codec, isCodecConfig, timecode, (timecode*90));
		
		if (packetType == 9)
		{
	        boolean isKey = FLVUtils.isVideoKeyFrame(amfPacket);
	        packetHolder.setKey(isKey);
		}
		
		return packetHolder;
	}	
	
	/**
	 * Only stream mode 1 has a header. Other modes get null, and no header block is added.
	 */
	private byte[] getCupertinoHeader(int streamMode, int videoCodecId, int audioCodecId)
	{
		byte tsHeader[] = null;

    	if (streamMode == 1)
    		tsHeader = tsPacketizer.getTSHeader(videoCodecId, audioCodecId);

	    return tsHeader;
	}
	
  	private void encryptAndAddTS(LiveStreamPacketizerCupertinoChunk liveChunk, CupertinoTSHolder chunkTSPacket)
	{
  		if (chunkTSPacket == null)
  			return;
  		
 		addToChunkTS(liveChunk,chunkTSPacket);
	}
	
	/**
	 * Only types 8 and 9 change the counters. A type-18 header still adds its bytes and data
	 * length.
	 */
	private void addToChunkTS(LiveStreamPacketizerCupertinoChunk liveChunk, CupertinoTSHolder chunkTSPacket)
	{
		if(liveChunk == null)
			return;
		
		byte[] chunkTSPacketBlock = chunkTSPacket.getBlock();
		
		switch(chunkTSPacket.getType())
		{
			case 8:
				liveChunk.incAudioCount();		
				break;
			case 9:
				liveChunk.incVideoCount();	
				if (chunkTSPacket.isKey())
					liveChunk.incVideoKeyCount();
				break;
		}

		liveChunk.addBlock(chunkTSPacketBlock, chunkTSPacket.getOffset(), chunkTSPacket.getLen());
		liveChunk.incDataSize(chunkTSPacket.getDataLen());	
	}	
}
