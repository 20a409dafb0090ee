/*
 * Describes one segment of a Cupertino index: its start and stop timecodes, its position in the
 * index, and optional per-segment encryption details.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public interface IHTTPStreamerCupertinoIndexItem
{	
	public long getStartTimecode();
	public void setStartTimecode(long startTimecode);
	
	public long getStopTimecode();
	public void setStopTimecode(long endTimecode);
	
	public int getIndex();
	public void setIndex(int index);
	
	public CupertinoEncInfo getEncInfo();
	public void setEncInfo(CupertinoEncInfo encInfo);

}
