// Stand-in for the media server's DVR manifest entry: one stored chunk's index and time range.
package com.lanteza.wms.dvr;

public class DvrManifestEntry
{
	private int index;
	private long startTimecode;
	private long stopTimecode;

	public DvrManifestEntry(int index, long startTimecode, long stopTimecode)
	{
		this.index = index;
		this.startTimecode = startTimecode;
		this.stopTimecode = stopTimecode;
	}

	public int getIndex()
	{
		return index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}
}
