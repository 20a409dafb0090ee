// Stand-in for the media server's DVR store.
package com.lanteza.wms.dvr;

public interface IDvrStore
{
	public IDvrStreamStore getStreamStore(String streamName, boolean create);
	public DvrManifestEntry getDvrEntryByIndex(String streamName, int type, int index);
	public DvrChunk getDvrChunkByIndex(String streamName, int type, int index);
	public void addChunk(String streamName, int type, DvrManifestEntry entry, DvrChunk chunk);
}
