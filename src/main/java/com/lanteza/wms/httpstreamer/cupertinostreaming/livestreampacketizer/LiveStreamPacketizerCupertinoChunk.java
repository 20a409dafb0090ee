/*
 * Holds one HLS chunk as an ordered list of byte blocks, together with its index, start timecode,
 * duration, stream mode, encryption URL, codec info and counters. The live packetizer adds the
 * blocks and sets the timing; readers then take the block list and the size.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex;
	/**
	 * Blocks stay in the order they were added; getBlockList returns this list itself, not a copy.
	 */
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Mode 1 is the default. The live packetizer uses it for the combined chunk and 2 or 3 for
	 * audio-only ones.
	 */
	private int streamMode = 1;
	private boolean cacheable = true;
	private long startTimecode = 0;
	/**
	 * The duration stays 0 until it is set; the live packetizer computes it from the same
	 * timecodes as the start.
	 */
	private long duration = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	private long dataSize = 0;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] buffer, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(buffer, offset, len));
	}

	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Recomputed on each call as the sum of the block lengths; for example, blocks of 188 and 376
	 * give 564. It is separate from dataSize.
	 */
	public int getSize()
	{
		int size = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			size += block.getLen();
		return size;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public void incAudioCount()
	{
		audioCount++;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incVideoCount()
	{
		videoCount++;
	}

	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}

	public void incDataSize(long size)
	{
		// dataSize grows only through this method, never through addBlock.
		dataSize += size;
	}

	public long getDataSize()
	{
		return dataSize;
	}
}
