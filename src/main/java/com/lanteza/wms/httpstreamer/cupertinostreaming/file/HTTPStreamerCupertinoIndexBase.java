package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * The item at position i serves chunk number i+1. getChunk and the playlist numbering both
	 * rely on this offset.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected int chunkDurationTarget = 10000;
	/**
	 * Cleared after the first init() so that the chunk duration properties are read only once per
	 * index.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = false;
	// 1 = TS stream mode
	protected int streamMode = 1;
	protected int audioBitrate = -1;
	// 10 = AAC
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	public HTTPStreamerCupertinoIndexBase()
	{
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String rawStreamName, String streamExt, String streamName)
	{
		this.appContext = appContext;
		this.appInstance = this.appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		// 7 = H.264, 10 = AAC
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);
		
		WMSProperties appCtxProps = appContext.getProperties();
		WMSProperties appInstProps = this.appInstance.getProperties();
		
		// Each later read overrides the one before it. Instance properties beat context
		// properties, and the cupertino-prefixed name beats the generic one.
		relativePlaylistItems = appCtxProps.getPropertyBoolean("relativePlaylistItems", relativePlaylistItems); 
		relativePlaylistItems = appInstProps.getPropertyBoolean("relativePlaylistItems", relativePlaylistItems); 
		
		relativePlaylistItems = appCtxProps.getPropertyBoolean("cupertinoRelativePlaylistItems", relativePlaylistItems); 
		relativePlaylistItems = appInstProps.getPropertyBoolean("cupertinoRelativePlaylistItems", relativePlaylistItems); 
		
		relativePlaylistPlaylists = appCtxProps.getPropertyBoolean("relativePlaylistPlaylists", relativePlaylistPlaylists); 
		relativePlaylistPlaylists = appInstProps.getPropertyBoolean("relativePlaylistPlaylists", relativePlaylistPlaylists); 
		
		relativePlaylistPlaylists = appCtxProps.getPropertyBoolean("cupertinoRelativePlaylistPlaylists", relativePlaylistPlaylists); 
		relativePlaylistPlaylists = appInstProps.getPropertyBoolean("cupertinoRelativePlaylistPlaylists", relativePlaylistPlaylists); 
	}

	protected String adjustStreamName(String streamName)
	{
		String streamNameStr = null;
		String defaultExtension = "mp4";
		// The cast requires the concrete ApplicationInstance class to resolve play aliases.
		String streamNameTmp = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);

		if (streamNameTmp != null)
		{
			String extension[] = ModuleUtils.decodeStreamExtension(streamNameTmp, defaultExtension);

			streamNameStr = extension[0];

			// Names containing "://" keep their query string. Only plain names are cut at "?".
			int urlPos = streamNameStr.indexOf("://");
			int qPos = streamNameStr.indexOf("?");
			// strip the query string from non-URL stream names
			if (urlPos < 0 && qPos >= 0)
			{
				streamNameStr = streamNameStr.substring(0, qPos);
			}
		}

		return streamNameStr;
	}

	public void close()
	{

	}

	public void open()
	{

	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		
		String finalStreamName = adjustStreamName(streamName);
		if (finalStreamName != null)
			streamNames.add(finalStreamName);
		return streamNames;
	}

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, boolean isAudioOnly)
	{
		LiveStreamPacketizerCupertinoChunk dataChunk = null;
		// An index of 0 or below, or one past the item count, yields null. Chunk 1 maps to
		// items.get(0).
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		if (index > 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = null;

			if ((index - 1) < items.size())
				indexItem = items.get(index - 1);

			if (indexItem != null)
			{
				dataChunk = new LiveStreamPacketizerCupertinoChunk(index);
				fillChunk(indexItem, dataChunk, isAudioOnly);
			}
		}

		return dataChunk;
	}
	
	public void init()
	{
		if (init)
		{
			WMSProperties appCtxProps = appContext.getProperties();
			WMSProperties appInstProps = appContext.getAppInstance().getHTTPStreamerProperties();

			// Same precedence as in init(appContext, ...): context, then instance, then the
			// cupertino-prefixed names.
			chunkDurationTarget = appCtxProps.getPropertyInt("chunkDurationTarget", chunkDurationTarget);
			chunkDurationTarget = appInstProps.getPropertyInt("chunkDurationTarget", chunkDurationTarget);
			
			chunkDurationTarget = appCtxProps.getPropertyInt("cupertinoChunkDurationTarget", chunkDurationTarget);
			chunkDurationTarget = appInstProps.getPropertyInt("cupertinoChunkDurationTarget", chunkDurationTarget);
			
			init = false;
		}
	}
	
	public String getPlaylistStr(boolean isAudioOnly)
	{
		init();
		
		StringBuffer retStr = new StringBuffer();

		long startTimecode = 0;

		int indexCount = 0;
		int chunkMaxDuration = 0;
		String endListHeaderStr;

		// chunkDurationTarget/1000 is integer division, so it truncates before the rounding. 10000
		// gives 10, and 2500 gives 2.
		chunkMaxDuration = Math.round(chunkDurationTarget/1000);
		endListHeaderStr = "#EXT-X-ENDLIST";

		String targetDurationStr = chunkMaxDuration + "";
		String mediaSequenceStr = 1 + "";

		
		retStr.append("#EXTM3U\n");
		retStr.append("#EXT-X-TARGETDURATION:" + targetDurationStr + "\n");
		retStr.append("#EXT-X-MEDIA-SEQUENCE:" + mediaSequenceStr + "\n");

		String tmpStr;
		// Placeholders are left in the line for later substitution. Relative mode lists only the
		// filename.
		String urlPat = relativePlaylistItems ? "{filename}?{query}" : "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
		String encKeyURL = null;
		String lastEncURL = "";
		for (IHTTPStreamerCupertinoIndexItem indexItem : items)
		{
			CupertinoEncInfo encInfo = indexItem.getEncInfo();
			if(encInfo != null)
			{
				encKeyURL = encInfo.getEncUrl();
				if (encKeyURL == null)
					encKeyURL = "";
				// A key tag is written only when a non-empty URL differs from the last one
				// written. Later segments keep using the last key tag.
				if(encKeyURL.length() > 0 && !lastEncURL.equals(encKeyURL))
				{
					lastEncURL = encKeyURL;
					String encKeyTag = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
					
					String parameterSeperator = "?";
					// If the key URL already has a query, the appended {query} is joined with "&".
					if(encKeyURL.indexOf("?") >= 0)
						parameterSeperator = "&";
					
					retStr.append(encKeyTag.replace("{encmethod}", "AES-128").replace("{enckeyurl}", encKeyURL +  parameterSeperator + "{query}")+"\n");	
				}
				
			}
			
			
			
			// The start advances by the rounded duration, not the real stop time, so rounding does
			// not accumulate. For example, stops at 10400 and 20600 give round(10.4)=10 (start
			// becomes 10000), then round(10.6)=11 (start becomes 21000).
			int duration = (int) Math.round((indexItem.getStopTimecode() - startTimecode) / 1000.0);

			// A segment is always listed as at least one second long.
			if (duration <= 0)
				duration = 1;

			startTimecode = startTimecode + (duration * 1000);

			indexCount++;

			// Segments are numbered from 1, for example media_1 followed by the stream mode's
			// extension.
			tmpStr = "media_{index}{ext}";
			tmpStr = tmpStr.replace("{index}", indexCount + "");

			int streamMode = this.streamMode;
			if(isAudioOnly)
			{
				// audio codec 2 = MP3 -> stream mode 2 (MP3), otherwise stream mode 3 (AAC)
				if(audioCodec == 2)
					streamMode = 2;
				else
					streamMode = 3;
			}
			String ext = LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode);
			tmpStr = tmpStr.replace("{ext}", ext);

			retStr.append("#EXTINF:" + duration + "," + titleStr + "\n");

			tmpStr = urlPat.replace("{filename}", tmpStr);

			retStr.append(tmpStr + "\n");
		}

		// ENDLIST marks the playlist as complete, so no further segments are expected.
		retStr.append(endListHeaderStr + "\n");
		return retStr.toString();
	}

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		items.add(indexItem);
		// Returns the zero-based position. The matching chunk number is this value plus one.
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
			return items.get(index);
		return null;
	}

	public String getTitleStr()
	{
		return this.titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * This reflects only the index-level encInfo. getPlaylistStr reads each item's own encInfo
	 * instead.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public String getEncURL()
	{
		String retStr = null;

		if(encInfo != null)
			retStr = encInfo.getEncUrl();
		
		return retStr;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getID3Bitrate(boolean isAudioOnly)
	{
		return 0;
	}


	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}
	
	public int getVideoBitrate()
	{
		return videoBitrate;
	}
	
	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooter()
	{
		return null;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}
	
	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}	
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}	
	
	/**
	 * Video comes first when both are known. Returns null when neither codec maps to a string.
	 */
	public String getCodecsStr()
	{
		String retStr = null;
		String audioStr = codecInfoAudioToCodecsStr(codecInfoAudio);
		String videoStr = codecInfoVideoToCodecsStr(codecInfoVideo);
		if(videoStr != null && audioStr != null)
		{
			retStr = videoStr + ", " + audioStr;
		}
		else if(videoStr != null)
		{
			retStr = videoStr;
		}
		else if(audioStr != null)
		{
			retStr = audioStr;
		}
		return retStr;
	}
	
	@Override
	public String getCodecsAudioStr()
	{
		return codecInfoAudioToCodecsStr(codecInfoAudio);
	}
	
	@Override
	public String getResolutionStr()
	{
		return codecInfoVideoToResolutionStr(codecInfoVideo);
	}
	
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio info)
	{
		String retStr = null;
		
		if(info != null)
		{
			switch(info.getCodecId())
			{
				case 2 : // MP3
					retStr = "mp4a.40.34";
					break;
				case 10 : // AAC
					if(info.getAudioObjectType() > 0)
						retStr = "mp4a.40."+info.getAudioObjectType();
					break;
			}
		}
		
		return retStr;
	}
	
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo info)
	{
		String retStr = null;
		
		if(info != null)
		{
			switch(info.getCodecId())
			{
				case 7 : // H.264
					int level = info.getVideoLevel();
					int profile = info.getVideoProfile();
					// Profile and level are written in decimal. Profile 66 with level 30 gives
					// "avc1.66.30".
					if(level > 0 && profile > 0)
						retStr = "avc1."+profile+"."+level;
					break;
			}
		}
		
		return retStr;
	}	
	
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo info)
	{
		String retStr = null;

		if(info != null)
		{
			int displayWidth = info.getDisplayWidth();
			int displayHeight = info.getDisplayHeight();
			
			// Both dimensions must be positive, for example "1280x720". Otherwise the result is
			// null.
			if(displayWidth > 0 && displayHeight > 0)
				retStr = displayWidth + "x" + displayHeight;
		}
		
		return retStr;
	}
	
	@Override
	public double getDuration()
	{
		return duration;
	}

	@Override
	public void setDuration(double duration)
	{
		this.duration = duration;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}		
}
