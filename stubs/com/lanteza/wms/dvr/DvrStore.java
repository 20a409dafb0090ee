// Stand-in for the media server's DVR store: an in-memory store that chunks are added to.
package com.lanteza.wms.dvr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DvrStore implements IDvrStore
{
	private String name;
	private Map<String, StreamStore> streamStores = new ConcurrentHashMap<String, StreamStore>();

	public DvrStore(String name)
	{
		this.name = name;
	}

	public IDvrStreamStore getStreamStore(String streamName, boolean create)
	{
		return create ? streamStores.computeIfAbsent(streamName, k -> new StreamStore()) : streamStores.get(streamName);
	}

	public void addChunk(String streamName, int type, DvrManifestEntry entry, DvrChunk chunk)
	{
		StreamStore streamStore = (StreamStore)getStreamStore(streamName, true);
		streamStore.manifest.addEntry(type, entry);
		streamStore.entries.put(type + ":" + entry.getIndex(), entry);
		streamStore.chunks.put(type + ":" + entry.getIndex(), chunk);
	}

	public DvrManifestEntry getDvrEntryByIndex(String streamName, int type, int index)
	{
		StreamStore streamStore = streamStores.get(streamName);
		return streamStore == null ? null : streamStore.entries.get(type + ":" + index);
	}

	public DvrChunk getDvrChunkByIndex(String streamName, int type, int index)
	{
		StreamStore streamStore = streamStores.get(streamName);
		return streamStore == null ? null : streamStore.chunks.get(type + ":" + index);
	}

	static class StreamStore implements IDvrStreamStore
	{
		DvrManifest manifest = new DvrManifest();
		Map<String, DvrManifestEntry> entries = new ConcurrentHashMap<String, DvrManifestEntry>();
		Map<String, DvrChunk> chunks = new ConcurrentHashMap<String, DvrChunk>();

		public DvrManifest getManifest()
		{
			return manifest;
		}

		public DvrManifest getTimeController()
		{
			return manifest;
		}
	}
}
