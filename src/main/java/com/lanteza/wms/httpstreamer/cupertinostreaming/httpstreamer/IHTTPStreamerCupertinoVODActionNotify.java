/*
 * A callback pair that HTTPStreamerApplicationContextCupertinoStreamer calls on each registered
 * listener, through notifyVODListenerOnFillChunkStart and notifyVODListenerOnFillChunkEnd. Each
 * call passes on the index, item, chunk and audio-only flag unchanged.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;

/**
 * A module's listener for VOD chunks, added to the application context with addVODActionListener.
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
}
