/*
 * Builds the segment index for a file-backed stream and fills each segment with data on request.
 * init wraps the stream name in a disconnected media stream and reads the encryption settings.
 * open looks up a media reader named after the stream extension plus "cupertino" and keeps it only
 * if it is an IMediaReaderCupertino. indexFile has that reader index the file through this object,
 * then picks the encryption info and assigns it, or per-chunk variants of it, to every item.
 * fillChunk later writes header ID3 frames, the reader's media data and footer ID3 frames into a
 * chunk, then encrypts it with the item's info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Set only by open, and only when the factory returns a Cupertino-capable reader; while null,
	 * indexFile and fillChunk skip the reader calls.
	 */
	private IMediaReaderCupertino mediaReader = null;
	private String cupertinoEncryptionBaseURL = null;
	private String cupertinoEncryptionLiveRepeaterSharedSecret = null;

	/**
	 * There are two pairs of frame sets: this header and footer pair for normal chunks, and a
	 * separate pair picked when a chunk is audio-only.
	 */
	private ID3Frames id3FramesHeader = new ID3Frames();
	private ID3Frames id3FramesFooter = new ID3Frames();
	private ID3Frames id3FramesHeaderAudio = new ID3Frames();
	private ID3Frames id3FramesFooterAudio = new ID3Frames();
	
	/**
	 * When true, keys come from the module callbacks instead of the base URL or the packetizer
	 * lookup, and the per-item loop in indexFile may change the key from chunk to chunk.
	 */
	private boolean cupertinoEncryptionAPIBased = false;

	/**
	 * Kept as passed to init because the key URL built in indexFile URL-encodes this name rather
	 * than streamName.
	 */
	private String rawStreamName = null;
	

    /**
     * Order matters here because encryption runs last, over every block already added, so the ID3
     * header and footer are encrypted along with the media data.
     */
    public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
    {
    	((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, audioOnly);
    	
    	// This local shadows the field so the audio-only variant can be chosen without touching
    	// the field.
    	ID3Frames id3FramesHeader = audioOnly?this.id3FramesHeaderAudio:this.id3FramesHeader;
    	if (!id3FramesHeader.isEmpty())
    	{
    		byte[] data = id3FramesHeader.serialize(true, true, 0);
    		chunk.addBlock(data, 0, data.length);
    	}
    	
    	// With no reader, only the ID3 blocks end up in the chunk, if there are any.
    	if (mediaReader != null)
    		mediaReader.fillChunk(item, chunk, audioOnly);

    	ID3Frames id3FramesFooter = audioOnly?this.id3FramesFooterAudio:this.id3FramesFooter;
    	if (!id3FramesFooter.isEmpty())
    	{
    		byte[] data = id3FramesFooter.serialize(true, true, 0);
    		chunk.addBlock(data, 0, data.length);
    	}

    	// The info was attached by indexFile, and a null means the chunk goes out unencrypted.
    	CupertinoEncInfo encInfo = item.getEncInfo();
    	if (encInfo != null)
    	{
			// In API mode the module callback gets the chunk's index and the same encInfo object
			// that encryptChunk uses next.
			if (cupertinoEncryptionAPIBased)
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, encInfo, chunk.getChunkIndex(), 3);
    		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encInfo);
    	}

    	((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, audioOnly);
    }
    
	/**
	 * Must run before open and indexFile, since it creates the stream that open reads through and
	 * sets the raw name and encryption settings that indexFile uses.
	 */
	@Override
	public void init(IHTTPStreamerApplicationContext appContext,IHTTPStreamerSession httpStreamerSession, String rawStreamName, String streamExt,String streamName)
	{
		super.init(appContext,httpStreamerSession, rawStreamName, streamExt, streamName);

		// The disconnected stream carries the name and extension set here, and open reaches the
		// app instance and vhost through its getStreams().
		MediaStreamMap streams = this.appInstance.getStreams();
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0, new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null,0.0,-1.0,1);
		
		this.rawStreamName = rawStreamName;

		WMSProperties appProps = appContext.getProperties();
		WMSProperties appInstanceProps = appInstance.getProperties();
		
		// Each setting is read from the application properties and then from the instance
		// properties, with each read defaulting to the value so far, so an instance value
		// overrides the application value and a missing key keeps the earlier one.
		cupertinoEncryptionBaseURL = appProps.getPropertyStr("cupertinoEncryptionBaseURL", cupertinoEncryptionBaseURL);
		cupertinoEncryptionBaseURL = appInstanceProps.getPropertyStr("cupertinoEncryptionBaseURL", cupertinoEncryptionBaseURL);
		cupertinoEncryptionLiveRepeaterSharedSecret = appProps.getPropertyStr("cupertinoEncryptionLiveRepeaterSharedSecret", cupertinoEncryptionLiveRepeaterSharedSecret);
		cupertinoEncryptionLiveRepeaterSharedSecret = appInstanceProps.getPropertyStr("cupertinoEncryptionLiveRepeaterSharedSecret", cupertinoEncryptionLiveRepeaterSharedSecret);
		cupertinoEncryptionAPIBased = appProps.getPropertyBoolean("cupertinoEncryptionAPIBased", cupertinoEncryptionAPIBased);
		cupertinoEncryptionAPIBased = appInstanceProps.getPropertyBoolean("cupertinoEncryptionAPIBased", cupertinoEncryptionAPIBased);
	}
	
    /**
     * Run after open so the reader can index the file before the items are walked. Encryption is
     * chosen in this order: the API callback, then a key from the HTTP streamer context when a
     * base URL is set, and otherwise the packetizer utility's lookup.
     */
    public void indexFile(IHTTPStreamerSession httpStreamerSession)
    {
    	if (mediaReader != null)
    		mediaReader.indexFile(this);
    	
    	String streamNameStr = appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+streamName;
    	
    	// Apply encryption
    	if (cupertinoEncryptionAPIBased)
    	{
    		// The callback fills a fresh info with chunk index -1, and it becomes the base info
    		// only if isValid is true; otherwise encInfo keeps its earlier value.
    		CupertinoEncInfo tmpEncInfo = new CupertinoEncInfo();
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, tmpEncInfo, -1, 1);
			if (tmpEncInfo.isValid())
				encInfo = tmpEncInfo;
    	}
    	else if (cupertinoEncryptionBaseURL != null)
    	{
			// A null key leaves encInfo unchanged, so this branch then adds no encryption.
			byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if (encKeyBytes != null)
			{
		    	// Without a session the create callback is skipped, but the key is still used.
		    	if (httpStreamerSession != null)
		    		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpStreamerSession, encKeyBytes);
				
				// A missing trailing slash is added, so base "K" and "K/" both give
				// "K/<app>/<instance>/<encoded raw name>/key.m3u8key".
				String encUrl = cupertinoEncryptionBaseURL;
				if (!encUrl.endsWith("/"))
					encUrl += "/";
				encUrl += appInstance.getApplication().getName()+"/"+appInstance.getName()+"/"+HTTPStreamerUtils.urlEncode(rawStreamName)+"/key.m3u8key";

				// The key is stored both as a hex string and as raw bytes, and the info is flagged
				// internal.
				encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrl);
				encInfo.setInternal(true);
			}
    	}
    	else
    	{
    		encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
    	}
    	
    	
    	if (encInfo != null)
    	{
    		// Only the key text from character 28 onward is logged, behind an asterisk.
    		if (encInfo.getEncKey() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("HTTPStreamerCupertinoIndexFile.init["+streamNameStr+"]: Encrypt Cupertino stream: key: *"+encInfo.getEncKey().substring(28));

    		if (encInfo.getEncUrl() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info("HTTPStreamerCupertinoIndexFile.init["+streamNameStr+"]: Encrypt Cupertino stream: url: "+encInfo.getEncUrl());
    	}

    	// Each item gets the most recently accepted info, so consecutive items share one object
    	// until the callback gives a different valid one.
    	CupertinoEncInfo currentEncInfo = encInfo;
    	long chunkIndex = 0;
    	for(IHTTPStreamerCupertinoIndexItem item : items)
    	{
    		if (cupertinoEncryptionAPIBased)
    		{
    			// The callback works on a clone, or on a fresh info when there is no base, so
    			// encInfo itself is not changed. The pre-increment makes chunk indexes start at 1,
    			// so three items give 1, 2 and 3.
    			CupertinoEncInfo tmpEncInfo = encInfo==null?new CupertinoEncInfo():encInfo.clone();
    			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpStreamerSession, this, tmpEncInfo, ++chunkIndex, 2);
    			// A result that is invalid, or equal to the current info, leaves the previous key
    			// in place for this item.
    			if (tmpEncInfo.isValid()&& !tmpEncInfo.equals(currentEncInfo))
    				currentEncInfo = tmpEncInfo;
    		}
    		item.setEncInfo(currentEncInfo);
    	}
    }

	@Override
	public void close()
	{
		super.close();
		
	    // Errors from the reader's close are logged, not rethrown.
	    try
	    {
	    	if  (this.mediaReader != null)
	    		this.mediaReader.close();
	    	this.mediaReader = null;
	    }
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error("HTTPStreamerCupertinoIndexFile.close: "+e.toString());
		}
	}

	/**
	 * An existing reader is released through close(), which also calls super.close() after
	 * super.open() has already run.
	 */
	@Override
	public void open()
	{
		super.open();
		
		if (this.mediaReader != null)
			close();

		this.mediaReader = null;
		
		try
		{
			// For example, extension "mp4" gives reader name "mp4cupertino".
			String readerName = this.streamExt+"cupertino";
			IMediaReader mediaReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), readerName);
			// A null from the factory returns quietly and leaves mediaReader null.
			if (mediaReader == null)
				return;

			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String mediaCacheDir = appInstance.getStreamStoragePath();

			mediaReader.init(appInstance, this.stream, readerName, mediaCacheDir, streamName);
			mediaReader.open(mediaCacheDir, streamName);
			
			// The reader is opened before this type check, so a reader of the wrong type is closed
			// again and the field stays null.
			if (!(mediaReader instanceof IMediaReaderCupertino))
			{
				mediaReader.close();
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error("HTTPStreamerCupertinoIndexFile.open: MediaReader is not an Cupertino MediaReader: "+this.streamExt+":"+this.streamName);
				return;
			}
			
			// This is assigned last, so any earlier failure or exception leaves the field null.
			this.mediaReader = (IMediaReaderCupertino)mediaReader;
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error("HTTPStreamerCupertinoIndexFile.open: "+e.toString());
	    }
	}
	
	/**
	 * Extra bitrate that the ID3 header and footer add to each chunk: size in bits times 1000,
	 * divided by chunkDurationTarget.
	 */
	@Override
	public int getID3Bitrate(boolean audioOnly)
	{
		int id3Bitrate = 0;

    	ID3Frames id3FramesHeader = audioOnly?this.id3FramesHeaderAudio:this.id3FramesHeader;
    	ID3Frames id3FramesFooter = audioOnly?this.id3FramesFooterAudio:this.id3FramesFooter;
    	
		// A target of zero or less returns 0 and avoids dividing by zero. Each term is computed in
		// long and truncated on its own, so a 100-byte header and 50-byte footer with a target of
		// 10000 give 80 + 40 = 120.
		if (chunkDurationTarget > 0)
	    	id3Bitrate += (id3FramesHeader.getSize()*8l*1000l/chunkDurationTarget)+(id3FramesFooter.getSize()*8l*1000l/chunkDurationTarget);
		return id3Bitrate;
	}
    
	/**
	 * Null until open succeeds.
	 */
	public IMediaReaderCupertino getMediaReader() {
		return mediaReader;
	}
	
	/**
	 * These getters return the live objects, so frames added through them show up in every later
	 * fillChunk and in getID3Bitrate.
	 */
	@Override
	public ID3Frames getID3FramesHeader() {
		return id3FramesHeader;
	}

	@Override
	public ID3Frames getID3FramesFooter() {
		return id3FramesFooter;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio() {
		return id3FramesHeaderAudio;
	}


	@Override
	public ID3Frames getID3FramesFooterAudio() {
		return id3FramesFooterAudio;
	}
}
