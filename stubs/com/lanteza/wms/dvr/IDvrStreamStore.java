// Stand-in for the media server's DVR store of one stream.
package com.lanteza.wms.dvr;

public interface IDvrStreamStore
{
	public DvrManifest getManifest();
	public DvrManifest getTimeController();
}
