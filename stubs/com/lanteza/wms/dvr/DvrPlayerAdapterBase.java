// Stand-in for the media server's DVR player adapter base: readiness of a stream's playlist.
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	private IDvrStreamStore getStreamStore(IApplicationInstance applicationInstance, String dvrStreamStoreName, String streamBaseName)
	{
		IDvrStore dvrStore = applicationInstance.getStreams().getDvrStore(dvrStreamStoreName, false);
		return dvrStore == null ? null : dvrStore.getStreamStore(streamBaseName, false);
	}

	public boolean isPlaylistReady(String applicationName, IApplicationInstance applicationInstance, String dvrStreamStoreName, String streamBaseName, long partitionStartTimecode)
	{
		return getStreamStore(applicationInstance, dvrStreamStoreName, streamBaseName) != null;
	}

	public boolean isPlaylistEmpty(String applicationName, IApplicationInstance applicationInstance, String dvrStreamStoreName, String streamBaseName, long partitionStartTimecode)
	{
		IDvrStreamStore streamStore = getStreamStore(applicationInstance, dvrStreamStoreName, streamBaseName);
		return streamStore == null || streamStore.getManifest().getDvrEntriesAtTime(9, partitionStartTimecode).isEmpty();
	}
}
