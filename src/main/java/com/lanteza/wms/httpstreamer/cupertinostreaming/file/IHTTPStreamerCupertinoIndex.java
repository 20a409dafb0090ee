/*
 * Declares the contract for one HLS index built from a file: setup through init and indexFile,
 * per-segment items and chunks, encryption details, stream names, media properties, and the
 * playlist text. The SMIL-backed implementation in this package fills only the playlist-related
 * parts from its parsed entries.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String rawStreamName, String streamExt, String streamName);
	/**
	 * In the SMIL implementation, a null session is allowed and only skips registering the file's
	 * size. Entries are appended to any left by an earlier call.
	 */
	public void indexFile(IHTTPStreamerSession httpSession);
	public void close();

	public void open();
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem cupertinoItem);
	public int getIndexCount();
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index);
	public String getTitleStr();
	public void setTitleStr(String title);
	public boolean isDoEncryption();
	public String getEncURL();
	public CupertinoEncInfo getEncInfo();
	
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, boolean isAudioOnly);
	/**
	 * Fills the given chunk with the media for one index item. The flag selects the audio-only
	 * form of that chunk.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	public IHTTPStreamerApplicationContext getApplicationContext();
	public IHTTPStreamerSession getHttpStreamerSession();
	
	
	String getStreamName();
	List<String> getStreamNames(); 
	/**
	 * The raw names are the ones the index built itself. getStreamNames returns the same names
	 * passed through an adjustment step, with any that come back null left out.
	 */
	List<String> getStreamNamesRaw();

	int getStreamMode();
	void setStreamMode(int streamMode);
	
	int getAudioBitrate();
	void setAudioBitrate(int audioBitrate);
	
	int getVideoBitrate();
	void setVideoBitrate(int videoBitrate);
	
	int getAudioCodec();
	void setAudioCodec(int audioCodec);
	
	int getID3Bitrate(boolean audioOnly);
	
	ID3Frames getID3FramesHeader();
	ID3Frames getID3FramesFooter();
	ID3Frames getID3FramesHeaderAudio();
	ID3Frames getID3FramesFooterAudio();
	
	MediaCodecInfoVideo getCodecInfoVideo();
	MediaCodecInfoAudio getCodecInfoAudio();
	
	String getCodecsStr();
	String getCodecsAudioStr();
	
	String getResolutionStr();
	
	double getDuration();
	void setDuration(double duration);
	/**
	 * Returns the full text of an HLS playlist. The SMIL implementation builds a master list with
	 * one variant per entry and leaves URL placeholders for later substitution.
	 */
	String getPlaylistStr(boolean isAudioOnly);
	
	WMSProperties getProperties();

}
