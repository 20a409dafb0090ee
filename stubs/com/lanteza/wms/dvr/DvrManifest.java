// Stand-in for the media server's DVR manifest and time controller of one stream: entries by type.
package com.lanteza.wms.dvr;

import java.util.ArrayList;
import java.util.List;

public class DvrManifest
{
	private List<DvrManifestEntry> audioEntries = new ArrayList<DvrManifestEntry>();
	private List<DvrManifestEntry> videoEntries = new ArrayList<DvrManifestEntry>();

	public synchronized void addEntry(int type, DvrManifestEntry entry)
	{
		(type == 8 ? audioEntries : videoEntries).add(entry);
	}

	/** Entries of the type (8 audio, 9 video) that end after the given time. */
	public synchronized List<DvrManifestEntry> getDvrEntriesAtTime(int type, long timecode)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (DvrManifestEntry entry : type == 8 ? audioEntries : videoEntries)
			if (entry.getStopTimecode() > timecode)
				entries.add(entry);
		return entries;
	}

	/** The end of the newest video entry. */
	public synchronized long getCurrentTime()
	{
		return videoEntries.isEmpty() ? 0 : videoEntries.get(videoEntries.size() - 1).getStopTimecode();
	}
}
