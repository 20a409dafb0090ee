/*
 * Holds a session's HLS state: a cache of stream indexes keyed by extension and resolved name, and
 * counts of the VOD and live chunks logged. An index is built on the first request that finds its
 * file on disk. getIndex is the entry point, and it uses the static file check.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The HLS session: one index per stream, created on first use, and a count of the chunks served
 * (their bytes go to the session's IO counter).
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	private int vodChunkCount = 0;
	private int liveChunkCount = 0;

	public static boolean doesFileExist(IHTTPStreamerApplicationContext appCtx, String rawStreamName, String streamExt, String resolvedName)
	{
		// A match is either the name as given or the name with "." and the extension appended,
		// both under the instance's storage path; directories don't count.
		String storagePath = appCtx.getAppInstance().getStreamStoragePath();
		return new File(storagePath, resolvedName).isFile() || new File(storagePath, resolvedName + "." + streamExt).isFile();
	}

	/**
	 * Synchronized so that two requests for the same stream build and cache one index, not two.
	 */
	public synchronized IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String rawStreamName, String streamExt, String resolvedName)
	{
		// For example "mp4:sample.mp4", so the same name under another extension gets its own
		// index.
		String key = streamExt + ":" + resolvedName;
		IHTTPStreamerCupertinoIndex index = indexes.get(key);
		if (index == null && doesFileExist(appCtx, rawStreamName, streamExt, resolvedName))
		{
			index = streamExt.equals("smil") ? new HTTPStreamerCupertinoIndexPlaylist() : new HTTPStreamerCupertinoIndexFile();
			// The index is set up, opened and fully indexed before it is cached, so only a
			// completed index ever enters the map. If the file is missing, null is returned and
			// nothing is cached, so the next call checks the disk again.
			index.init(appCtx, httpSession, rawStreamName, streamExt, resolvedName);
			index.open();
			index.indexFile(httpSession);
			indexes.put(key, index);
		}
		return index;
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		// A null chunk is not counted.
		if (chunk != null)
			vodChunkCount++;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
			liveChunkCount++;
	}

	public int getVODChunkCount()
	{
		return vodChunkCount;
	}

	public int getLiveChunkCount()
	{
		return liveChunkCount;
	}
}
