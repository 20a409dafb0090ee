// Stand-in for the media server's codec info interface.
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getCodecId();
	public void setCodecId(int codecId);
}
