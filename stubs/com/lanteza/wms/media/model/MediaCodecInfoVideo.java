// Stand-in for the media server's video codec info.
package com.lanteza.wms.media.model;

public class MediaCodecInfoVideo implements IMediaCodecInfo
{
	private int codecId = -1;
	private int videoProfile = 0;
	private int videoLevel = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	public int getCodecId() { return codecId; }
	public void setCodecId(int codecId) { this.codecId = codecId; }
	public int getVideoProfile() { return videoProfile; }
	public void setVideoProfile(int videoProfile) { this.videoProfile = videoProfile; }
	public int getVideoLevel() { return videoLevel; }
	public void setVideoLevel(int videoLevel) { this.videoLevel = videoLevel; }
	public int getDisplayWidth() { return displayWidth; }
	public void setDisplayWidth(int displayWidth) { this.displayWidth = displayWidth; }
	public int getDisplayHeight() { return displayHeight; }
	public void setDisplayHeight(int displayHeight) { this.displayHeight = displayHeight; }
}
