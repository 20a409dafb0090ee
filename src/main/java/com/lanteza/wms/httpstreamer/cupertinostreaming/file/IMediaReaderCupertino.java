/*
 * Adds the two VOD steps to the media reader: indexing a whole file into an index, then filling
 * one chunk for an index item, optionally audio-only.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.stream.IMediaReader;

public interface IMediaReaderCupertino extends IMediaReader
{
	public void indexFile(IHTTPStreamerCupertinoIndex index);

	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
}
