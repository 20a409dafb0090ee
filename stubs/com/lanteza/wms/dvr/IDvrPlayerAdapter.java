// Stand-in for the media server's DVR player adapter.
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrPlayerAdapter
{
	public boolean isPlaylistReady(String applicationName, IApplicationInstance applicationInstance, String dvrStreamStoreName, String streamBaseName, long partitionStartTimecode);
	public boolean isPlaylistEmpty(String applicationName, IApplicationInstance applicationInstance, String dvrStreamStoreName, String streamBaseName, long partitionStartTimecode);
	public byte[] getAbsolutePlaylist(IDvrStore dvrStore, String streamBaseName, long partitionStartTimecode);
	public byte[] getAbsolutePlaylist(String applicationName, IApplicationInstance applicationInstance, String dvrStreamStoreName, String streamBaseName, long partitionStartTimecode);
	public byte[] getDeltaPlaylist(IDvrStore dvrStore, String streamBaseName, long secondsFromLive);
	public byte[] getDeltaPlaylist(String applicationName, IApplicationInstance applicationInstance, String dvrStreamStoreName, String streamBaseName, long secondsFromLive);
	public Object convertDvrChunks(DvrManifestEntry videoDvrEntry, DvrChunk videoDVRChunk, DvrManifestEntry audioDVREntry, DvrChunk audioDVRChunk);
}
