// Stand-in for the media server's audio codec info.
package com.lanteza.wms.media.model;

public class MediaCodecInfoAudio implements IMediaCodecInfo
{
	private int codecId = -1;
	private int audioObjectType = 0;

	public int getCodecId() { return codecId; }
	public void setCodecId(int codecId) { this.codecId = codecId; }
	public int getAudioObjectType() { return audioObjectType; }
	public void setAudioObjectType(int audioObjectType) { this.audioObjectType = audioObjectType; }
}
