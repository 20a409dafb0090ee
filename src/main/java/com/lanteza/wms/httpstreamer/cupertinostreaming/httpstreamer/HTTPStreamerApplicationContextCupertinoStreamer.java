/*
 * Resolves one application context's Cupertino settings as typed values and passes VOD chunk-fill
 * events on to the listeners that modules register. Every getter reads the properties afresh on
 * each call, so later property changes show up. The string, boolean and int getters share one
 * lookup with a fallback to a default. The relative-playlist flag uses its own four-step lookup.
 * The two notify methods hand the same arguments to each listener in the order the listeners were
 * added.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-application settings of the Cupertino adapter. Each getter reads the cupertino-prefixed
 * property from the context, then from the instance's HTTP streamer properties, then the default.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * A copy-on-write list: each notification walks a snapshot, so a listener added while an event
	 * is being sent is first called on the next event.
	 */
	private List<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new CopyOnWriteArrayList<IHTTPStreamerCupertinoVODActionNotify>();

	/**
	 * The default is turned into its string form so that every typed getter goes through one parse
	 * path. A found value is trimmed, and an empty string still counts as found.
	 */
	private String getCupertinoProperty(String name, Object defaultValue)
	{
		String value = getProperties().getPropertyStr(name, null);
		if (value == null)
			value = getAppInstance().getHTTPStreamerProperties().getPropertyStr(name, null);
		return value == null ? String.valueOf(defaultValue) : value.trim();
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case, so any other set value,
	 * such as "yes", turns a default-true flag off.
	 */
	private boolean getCupertinoBoolean(String name, boolean defaultValue)
	{
		return Boolean.parseBoolean(getCupertinoProperty(name, defaultValue));
	}

	/**
	 * A value that isn't an integer, including an empty one, falls back to the default instead of
	 * throwing.
	 */
	private int getCupertinoInt(String name, int defaultValue)
	{
		try
		{
			return Integer.parseInt(getCupertinoProperty(name, defaultValue));
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public String getPlaylistHostDomain()
	{
		// An empty setting, or no setting at all, yields null, so callers can test for a
		// configured domain with a null check.
		String value = getCupertinoProperty("cupertinoPlaylistHostDomain", "");
		return value.length() > 0 ? value : null;
	}

	public String getPlaylistHostProtocol()
	{
		return getCupertinoProperty("cupertinoPlaylistHostProtocol", "http://");
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return getCupertinoBoolean("cupertinoAutoCreateMultibitratePlaylist", true);
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return getCupertinoBoolean("cupertinoUseCalculatedVideoBitrate", true);
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return getCupertinoBoolean("cupertinoUseCalculatedAudioBitrate", true);
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return getCupertinoBoolean("cupertinoCalculatePlaylistBitrates", true);
	}

	public boolean isCalculateCodecs()
	{
		return getCupertinoBoolean("cupertinoCalculateCodecs", true);
	}

	public boolean isCalculateResolution()
	{
		return getCupertinoBoolean("cupertinoCalculateResolution", true);
	}

	/**
	 * Read under the same names and in the same order as HTTPStreamerCupertinoIndexBase.init.
	 */
	public boolean isRelativePlaylistPlaylists()
	{
		WMSProperties appCtxProps = getProperties();
		// These are the instance's general properties, not the HTTP streamer properties that the
		// other getters fall back to.
		WMSProperties appInstProps = getAppInstance().getProperties();
		boolean relativePlaylistPlaylists = false;
		// Each later read overrides the earlier ones when its name is set. The cupertino-prefixed
		// name beats the plain one, and for each name the instance beats the context. With nothing
		// set, the result is false.
		relativePlaylistPlaylists = appCtxProps.getPropertyBoolean("relativePlaylistPlaylists", relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstProps.getPropertyBoolean("relativePlaylistPlaylists", relativePlaylistPlaylists);
		relativePlaylistPlaylists = appCtxProps.getPropertyBoolean("cupertinoRelativePlaylistPlaylists", relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstProps.getPropertyBoolean("cupertinoRelativePlaylistPlaylists", relativePlaylistPlaylists);
		return relativePlaylistPlaylists;
	}

	public int getDefaultVideoBitrate()
	{
		return getCupertinoInt("cupertinoDefaultVideoBitrate", 500000);
	}

	public int getDefaultAudioBitrate()
	{
		return getCupertinoInt("cupertinoDefaultAudioBitrate", 64000);
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return getCupertinoInt("cupertinoMaxCalculatedVideoBitrate", 0);
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return getCupertinoInt("cupertinoMaxCalculatedAudioBitrate", 0);
	}

	public int getBitrateAdjustmentFactor()
	{
		return getCupertinoInt("cupertinoBitrateAdjustmentFactor", 100);
	}

	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify listener)
	{
		vodActionListeners.add(listener);
	}

	/**
	 * Listeners run in the order they were added, on the caller's thread; an exception thrown by
	 * one stops the rest for that event.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		for (IHTTPStreamerCupertinoVODActionNotify listener : vodActionListeners)
			listener.onFillChunkStart(index, item, chunk, audioOnly);
	}

	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
		for (IHTTPStreamerCupertinoVODActionNotify listener : vodActionListeners)
			listener.onFillChunkEnd(index, item, chunk, audioOnly);
	}
}
