/*
 * Turns a live stream of FLV-style packets (type 18 metadata, 9 video, 8 audio) into HLS chunks
 * and playlists. handlePacket updates the codec info and the TS packetizer and starts a new chunk
 * at a key frame once the target duration has passed; with no video it cuts on duration alone.
 * Video goes into a combined TS chunk, and audio is batched into both that chunk and an audio-only
 * chunk. Finished pairs go into a short list under a lock, where the playlist, lookup and bitrate
 * methods read them. init must run first.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexBase;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertino implements ILiveStreamPacketizer
{
	// chunks listed in the playlist; two older ones stay held for clients still fetching them
	private static final int PLAYLIST_CHUNKS = 3;
	/**
	 * Example: after ten finished chunks, chunks 6–10 are held and chunks 8–10 are listed.
	 */
	private static final int HELD_CHUNKS = PLAYLIST_CHUNKS + 2;

	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	private MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	private CupertinoEncInfo encInfo = null;
	private int chunkDurationTarget = 10000;
	private int chunkIndex = 0;
	/**
	 * The chunk being filled; it joins chunks only when the next one starts, so playlists list
	 * finished chunks only.
	 */
	private LiveStreamPacketizerCupertinoChunk chunk = null;
	private LiveStreamPacketizerCupertinoChunk chunkAudio = null;
	private boolean chunkHasVideo = false;
	private CupertinoPacketHolder audioConfig = null;
	/**
	 * Audio waits here until its packets span 500 ms or the chunk ends, then goes out as one
	 * batch.
	 */
	private List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
	private long audioGroupStart = 0;
	/**
	 * Each entry pairs the combined chunk at index 0 with the audio-only chunk at index 1; the
	 * list is guarded by its own lock.
	 */
	private List<LiveStreamPacketizerCupertinoChunk[]> chunks = new ArrayList<LiveStreamPacketizerCupertinoChunk[]>();

	public void init(IApplicationInstance appInstance, String streamName)
	{
		chunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

		String baseURL = appInstance.getHTTPStreamerProperties().getPropertyStr("cupertinoEncryptionBaseURL", null);
		// The instance's own property overrides the HTTP streamer setting.
		baseURL = appInstance.getProperties().getPropertyStr("cupertinoEncryptionBaseURL", baseURL);
		if (baseURL != null)
		{
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// With a base URL but no key from the context, the stream stays unencrypted; the
			// utility lookup runs only when no base URL is set.
			if (encKeyBytes != null)
			{
				// The key URL is the base with a trailing "/", then the application, the instance,
				// the URL-encoded stream name and key.m3u8key; the key is also kept as hex.
				String encUrl = baseURL.endsWith("/")?baseURL:baseURL+"/";
				encUrl += appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+HTTPStreamerUtils.urlEncode(streamName)+"/key.m3u8key";
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrl);
				encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
	}

	public void handlePacket(AMFPacket packet)
	{
		long tc = packet.getAbsTimecode();
		int type = packet.getType();
		byte[] data = packet.getData();
		if (type == 18)
		{
			// Each field keeps its current value when the metadata lacks it.
			codecInfoVideo.setDisplayWidth(metaNumber(data, "width", codecInfoVideo.getDisplayWidth()));
			codecInfoVideo.setDisplayHeight(metaNumber(data, "height", codecInfoVideo.getDisplayHeight()));
			codecInfoVideo.setCodecId(metaNumber(data, "videocodecid", codecInfoVideo.getCodecId()));
			codecInfoAudio.setCodecId(metaNumber(data, "audiocodecid", codecInfoAudio.getCodecId()));
		}
		else if (type == 9)
		{
			codecInfoVideo.setCodecId(FLVUtils.getVideoCodec(packet));
			// A codec config packet feeds the packetizer's parameter sets and supplies the profile
			// and level at bytes 6 and 8. It is never written into a chunk.
			if (FLVUtils.isVideoCodecConfig(packet))
			{
				tsPacketizer.videoCodecConfigIngest(packet);
				if (data.length > 8)
				{
					codecInfoVideo.setVideoProfile(data[6] & 0xff);
					codecInfoVideo.setVideoLevel(data[8] & 0xff);
				}
				return;
			}
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			// A key frame starts a new chunk when there is none, when the current one began
			// without video, or when the target has passed. With a 10000 ms target and a chunk
			// started at 5000, a key frame at 14999 stays in it, while one at 15000 starts a new
			// chunk.
			if (isKey && (chunk == null || !chunkHasVideo || tc - chunk.getStartTimecode() >= chunkDurationTarget))
				startChunk(tc);
			// Frames that arrive before the first chunk are dropped.
			if (chunk == null)
				return;
			// Timecodes are in milliseconds; multiplying by 90 gives the 90 kHz clock.
			CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, codecInfoVideo.getCodecId(), false, tc, tc*90);
			holder.setKey(isKey);
			byte[] block = tsPacketizer.videoPacketToTS(holder);
			if (block != null)
				chunk.addBlock(block, 0, block.length);
		}
		else if (type == 8)
		{
			int codec = FLVUtils.getAudioCodec(packet);
			codecInfoAudio.setCodecId(codec);
			if (FLVUtils.isAudioCodecConfig(packet))
			{
				// The top five bits of byte 2 are kept as the audio object type, and the config
				// holder is kept to be put in front of every batch.
				if (data.length > 2)
					codecInfoAudio.setAudioObjectType((data[2] & 0xff) >> 3);
				audioConfig = new CupertinoPacketHolder(packet, 8, codec, true, tc, tc*90);
				return;
			}
			// Audio cuts chunks only while no video codec is known, on duration alone.
			if (!isVideo() && (chunk == null || tc - chunk.getStartTimecode() >= chunkDurationTarget))
				startChunk(tc);
			if (chunk == null)
				return;
			if (audioGroup.isEmpty())
				audioGroupStart = tc;
			audioGroup.add(new CupertinoPacketHolder(packet, 8, codec, false, tc, tc*90));
			// For example, a batch started at 1000 ms is flushed when the packet at 1500 arrives,
			// that packet included.
			if (tc - audioGroupStart >= 500)
				flushAudio();
		}
	}

	private boolean isVideo()
	{
		return codecInfoVideo.getCodecId() > 0;
	}

	private boolean isAudio()
	{
		return codecInfoAudio.getCodecId() > 0;
	}

	/**
	 * Callers reach this only with a chunk in place, so chunk and chunkAudio are both set.
	 */
	private void flushAudio()
	{
		if (audioGroup.isEmpty())
			return;
		// The config goes first so the packetizer stores it before the frames in the same list; it
		// is sent again with every batch.
		if (audioConfig != null)
			audioGroup.add(0, audioConfig);
		// The audio chunk's mode follows the codec: 2 for codec 2, otherwise 3. The same batch
		// goes into both the TS chunk and the raw audio chunk.
		chunkAudio.setStreamMode(codecInfoAudio.getCodecId() == 2?2:3);
		byte[] block = tsPacketizer.audioPacketsToTS(audioGroup);
		if (block != null)
			chunk.addBlock(block, 0, block.length);
		block = chunkAudio.getStreamMode() == 2?tsPacketizer.audioPacketsToMP3(audioGroup):tsPacketizer.audioPacketsToAAC(audioGroup);
		if (block != null)
			chunkAudio.addBlock(block, 0, block.length);
		audioGroup.clear();
	}

	private void startChunk(long tc)
	{
		if (chunk != null)
		{
			// Pending audio is flushed first so that it lands in the chunk being closed.
			flushAudio();
			LiveStreamPacketizerCupertinoChunk[] done = {chunk, chunkAudio};
			for (LiveStreamPacketizerCupertinoChunk c : done)
			{
				// A chunk's duration runs up to the timecode of the packet that starts the next
				// chunk.
				c.setDuration(tc - c.getStartTimecode());
				if (encInfo != null)
				{
					c.setEncUrl(encInfo.getEncUrl());
					// Each chunk is encrypted as it closes, before it is added to the list that
					// readers see.
					LiveStreamPacketizerCupertinoUtils.encryptChunk(c, encInfo);
				}
			}
			synchronized (chunks)
			{
				chunks.add(done);
				// At most one pair is added per call and the oldest is dropped, so the list never
				// exceeds HELD_CHUNKS.
				if (chunks.size() > HELD_CHUNKS)
					chunks.remove(0);
			}
		}
		// Indexes start at 1, and both chunks of a pair share the same index.
		chunkIndex++;
		chunk = newChunk(1, tc);
		chunkAudio = newChunk(3, tc);
		chunkHasVideo = isVideo();
		// Every chunk opens with its own PAT and PMT, built from the codecs known at this moment;
		// a codec not yet seen is left out of that chunk's PMT.
		byte[] header = tsPacketizer.getTSHeader(isVideo()?codecInfoVideo.getCodecId():0, isAudio()?codecInfoAudio.getCodecId():0);
		chunk.addBlock(header, 0, header.length);
	}

	private LiveStreamPacketizerCupertinoChunk newChunk(int streamMode, long tc)
	{
		LiveStreamPacketizerCupertinoChunk c = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
		c.setStreamMode(streamMode);
		c.setStartTimecode(tc);
		c.setCacheable(true);
		// All chunks share the same codec info objects, so later metadata changes also show in
		// older chunks.
		c.setCodecInfoVideo(codecInfoVideo);
		c.setCodecInfoAudio(codecInfoAudio);
		return c;
	}

	private static int metaNumber(byte[] data, String key, int value)
	{
		// Finds the key as an AMF string (a 2-byte length, then the name) followed by the number
		// marker 0, and reads the 8-byte double at p + key length + 3, cut to an int. Keys of 256
		// or more characters never match.
		int p = new String(data, StandardCharsets.ISO_8859_1).indexOf("\0"+(char)key.length()+key+"\0");
		if (p >= 0 && p+key.length()+11 <= data.length)
			value = (int)ByteBuffer.wrap(data, p+key.length()+3, 8).getDouble();
		return value;
	}

	private List<LiveStreamPacketizerCupertinoChunk> getChunks(int i, boolean listed)
	{
		List<LiveStreamPacketizerCupertinoChunk> ret = new ArrayList<LiveStreamPacketizerCupertinoChunk>();
		synchronized (chunks)
		{
			// With listed set, takes the last three pairs; otherwise takes all held pairs. Items
			// are copied out so callers work without the lock.
			for (LiveStreamPacketizerCupertinoChunk[] c : chunks.subList(listed?Math.max(0, chunks.size()-PLAYLIST_CHUNKS):0, chunks.size()))
				ret.add(c[i]);
		}
		return ret;
	}

	private String playlist(int i)
	{
		List<LiveStreamPacketizerCupertinoChunk> list = getChunks(i, true);
		// The target duration is the longest listed chunk rounded up to whole seconds, at least 1;
		// for example, durations of 9800 and 10400 give 11.
		long maxDuration = 1000;
		for (LiveStreamPacketizerCupertinoChunk c : list)
			maxDuration = Math.max(maxDuration, c.getDuration());
		StringBuffer ret = new StringBuffer("#EXTM3U\n#EXT-X-TARGETDURATION:"+((maxDuration+999)/1000)+"\n");
		// The media sequence is the index of the first listed chunk, or the current index when
		// nothing is listed.
		ret.append("#EXT-X-MEDIA-SEQUENCE:"+(list.isEmpty()?chunkIndex:list.get(0).getChunkIndex())+"\n");
		if (encInfo != null && encInfo.getEncUrl() != null)
			ret.append("#EXT-X-KEY:METHOD=AES-128,URI=\""+encInfo.getEncUrl()+(encInfo.getEncUrl().indexOf("?") >= 0?"&":"?")+"{query}\"\n");
		for (LiveStreamPacketizerCupertinoChunk c : list)
		{
			ret.append("#EXTINF:"+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(c.getDuration())+",\n");
			ret.append("media_"+c.getChunkIndex()+LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(c.getStreamMode())+"?{query}\n");
		}
		return ret.toString();
	}

	private LiveStreamPacketizerCupertinoChunk chunkByFilename(int i, String name)
	{
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(name);
		// Searches all held chunks, not only the listed ones, so a client on an older playlist
		// still gets its chunk; an index that has aged out gives null.
		for (LiveStreamPacketizerCupertinoChunk c : getChunks(i, false))
		{
			if (c.getChunkIndex() == index)
				return c;
		}
		return null;
	}

	private long bitrate(int i)
	{
		long bytes = 0;
		long duration = 0;
		for (LiveStreamPacketizerCupertinoChunk c : getChunks(i, false))
		{
			bytes += c.getSize();
			duration += c.getDuration();
		}
		// Bits per second over all held chunks: five chunks of 1250000 bytes and 10000 ms each
		// give 1000000, and zero total duration gives 0.
		return duration > 0?bytes*8*1000/duration:0;
	}

	public String getPlaylistStr()
	{
		return playlist(0);
	}

	public String getPlaylistAudioStr()
	{
		return playlist(1);
	}

	public boolean isEmptyPlaylist()
	{
		synchronized (chunks)
		{
			return chunks.isEmpty();
		}
	}

	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String name)
	{
		return chunkByFilename(0, name);
	}

	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String name)
	{
		return chunkByFilename(1, name);
	}

	public CupertinoEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public long getCalculatedBitrate()
	{
		return bitrate(0);
	}

	public long getCalculatedAudioBitrate()
	{
		return bitrate(1);
	}

	public boolean isAudioOnlyRendition()
	{
		return isAudio() && isVideo();
	}

	public String getCodecsStr()
	{
		String video = HTTPStreamerCupertinoIndexBase.codecInfoVideoToCodecsStr(codecInfoVideo);
		String audio = getCodecsAudioStr();
		// Joins the video and audio codec strings with ", ", or returns whichever one exists.
		return video == null?audio:(audio == null?video:video+", "+audio);
	}

	public String getCodecsAudioStr()
	{
		return HTTPStreamerCupertinoIndexBase.codecInfoAudioToCodecsStr(codecInfoAudio);
	}

	public String getResolutionStr()
	{
		return HTTPStreamerCupertinoIndexBase.codecInfoVideoToResolutionStr(codecInfoVideo);
	}
}
