/*
 * Turns a small SMIL file of alternate renditions into an HLS master playlist. indexFile reads the
 * whole file through a random-access reader, selects every /smil/body/switch/video element, and
 * appends one PlaylistNode per element to the shared nodes list. The per-index getters, the
 * stream-name lists and getPlaylistStr then read that list, so indexFile must run first. Otherwise
 * they see no entries, and getPlaylistStr returns only the header line.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Entries in document order. The list is never cleared here, so each indexFile call appends to
	 * what earlier calls left.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	/**
	 * Files longer than this many bytes are refused before any byte is read, which also keeps the
	 * int cast of the length in indexFile in range.
	 */
	private long maxFileSize = 66560;

	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
	{
	}
	
	@Override
	public List<String> getStreamNamesRaw()
	{
		// Names come back exactly as indexFile built them, including the directory prefix taken
		// from the playlist's own path.
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode node : nodes)
			streamNames.add(node.streamName);
		return streamNames;
	}
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for(PlaylistNode node : nodes)
		{
			// Each name goes through the inherited adjustStreamName, and names for which it
			// returns null are left out, so this list can be shorter than the raw one.
			String sname= adjustStreamName(node.streamName);
			if (sname != null)
				streamNames.add(sname);
		}
		return streamNames;
	}
	
	public int getItemWidth(int index)
	{
		int width = 0;
		// An index at or past the end, or a null entry, gives 0. A width is only set when both
		// dimensions parsed as positive, so 0 also means no resolution.
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				width = node.getWidth();
		}
		return width;
	}
	
	public int getItemHeight(int index)
	{
		int height = 0;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				height = node.getHeight();
		}
		return height;
	}
	
	
	public boolean isAudioOnlyItem(int index)
	{
		boolean audioOnly = false;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				audioOnly = node.isAudioOnly();
		}
		return audioOnly;
	}
		
	public String getCodecStrItem(int index)
	{
		String codecsStr = null;
		if (index < nodes.size())
		{
			PlaylistNode node = nodes.get(index);
			if (node != null)
				codecsStr = node.getCodecsStr();
		}
		return codecsStr;
	}
	
	/**
	 * DOM getAttribute gives an empty string for an absent attribute, so absent and empty both
	 * become null here. Callers can then use null alone to mean missing and fall back to the next
	 * source.
	 */
	private String getAttributeCheckEmpty(Element parent, String name)
	{
		String temp = parent.getAttribute(name);
		if (temp != null && temp.length() <= 0)
			temp = null;
		return temp;
	}
	
	/**
	 * Collects the param children of one video element. The relative path "param" is evaluated
	 * against that element, not the document root.
	 */
	private Map<String, String> getSMILParams(XPath xpath, Node smilParent)
	{
		Map<String, String> smilParams = new HashMap<String, String>();
		try
		{
			XPathExpression xpe = xpath.compile("param");
			Object result = xpe.evaluate(smilParent, XPathConstants.NODESET);
			NodeList smilParamList = (NodeList) result;
			for (int i = 0; i < smilParamList.getLength(); i++)
			{
				Element smilParam = (Element) smilParamList.item(i);
				String name = getAttributeCheckEmpty(smilParam, "name");
				String value = getAttributeCheckEmpty(smilParam, "value");

				// Params lacking either a name or a value are skipped. Names are lowercased so
				// lookups such as "audioonly" match any case, and a repeated name keeps its last
				// value.
				if (name != null && value != null)
				{
					smilParams.put(name.toLowerCase(), value);
				}
			}
		}
		catch (Exception e)
		{
		}
		
		return smilParams;
	}
	
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		IRandomAccessReader fileReader = null;
		String contextName = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamExt + ":" + streamName;
		
		try
		{
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			// The disconnected stream exists only to carry the name and extension into the reader
			// factory; it is not connected to any source.
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			
			// The reader implementation can be chosen through the media reader properties. The
			// named direct reader is used when none is set.
			String randomAccessReaderClass = appInstance.getMediaReaderProperties().getPropertyStr("randomAccessReaderClass", "com.lanteza.io.DirectRandomAccessReader");
			String httpStreamingRoot = appInstance.getStreamStoragePath();

			fileReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, httpStreamingRoot, streamName, streamExt, stream);
			if (fileReader == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn("HTTPStreamerCupertinoIndexPlaylist.indexFile["+contextName+"]: File not found.");
				return;
			}
			
			fileReader.open();
			
			long fileLength = fileReader.length();
			
			if (fileLength > maxFileSize)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn("HTTPStreamerCupertinoIndexPlaylist.indexFile["+contextName+"]: File too large for playlist file: "+fileLength + ">" + maxFileSize);
				return;
			}	

			if (httpSession != null)
			{
				// The playlist's size is registered with the session before parsing, so it is
				// recorded even if the parse below fails.
				HTTPStreamerFileInfo playlistFileInfo = new HTTPStreamerFileInfo(getStreamName(), fileReader.length(), 0.0);
				httpSession.putFileInfo(getStreamName(), playlistFileInfo);
			}

			
			byte data[] = new byte[(int) fileLength];
			int bytesRead = fileReader.read(data, 0, data.length);
			// A short read is treated as a failure rather than retried, and the method returns
			// with nodes unchanged.
			if (bytesRead != data.length)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn("HTTPStreamerCupertinoIndexPlaylist.indexFile["+contextName+"]: Error reading file: "+bytesRead + " != " + data.length);
				return;
			}	
			
			try
			{
				fileReader.close();
			}
			catch(Exception e) {}
			// Nulling the reader after the early close stops the finally block from closing it a
			// second time.
			fileReader = null;
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities and DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(dis);
			
			XPathFactory factory = XMLUtils.newXPathFactory();
		    XPath xpath = factory.newXPath();
		    XPathExpression xpe = xpath.compile("/smil/body/switch/video");
		    
		    Object result = xpe.evaluate(dom, XPathConstants.NODESET);
		    NodeList videoList = (NodeList) result;
		    String xpathStr = "/smil/body/switch/video";
		    
		    // A null result and an empty result are logged differently, but in both cases nothing
		    // is added.
		    if (videoList == null)
		    {
		    	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn("HTTPStreamerCupertinoIndexPlaylist.indexFile["+contextName+"]: No results: "+ xpathStr);
		    	return;
		    }

		    if (videoList.getLength() <= 0)
		    {
		    	WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn("HTTPStreamerCupertinoIndexPlaylist.indexFile["+contextName+"]: Playlist file is empty. Entries must be of the form: "+ xpathStr);
		    	return;
		    }
		    
		    String streamDirectory=""; 
			int pos = streamName.lastIndexOf("/");
			// The directory part of the playlist's own name prefixes every src. For example,
			// "vod/show.smil" with src "a.mp4" gives "vod/a.mp4". A name with no slash, or only a
			// leading one as in "/show.smil", gets no prefix.
			if (pos > 0)
			{
				streamDirectory = streamName.substring(0, pos)+"/";
			}

		    for(int ii=0; ii<videoList.getLength(); ii++)
		    {
		    	Node videoNode = videoList.item(ii);
		    	Element videoElem = (Element) videoNode;
				
				Map<String, String> smilParams = getSMILParams(xpath, videoNode);
	
				String sSrc = videoElem.getAttribute("src");
				long sBitrate = 0L;
				String temp = "";
				boolean sAudioOnly = false;
				String sCodecsStr = null;
				String sAudioCodecsStr = null;
				String sVideoCodecsStr = null;
				int sWidth = 0;
				int sHeight = 0;
				
				// get stream name
				String sStreamName = streamDirectory + sSrc;
				
				// bitrate
				temp = getAttributeCheckEmpty(videoElem, "system-bitrate");
				// The hyphenated spelling wins when both are present. A value that is not a whole
				// number leaves the bitrate at 0.
				if (temp == null)
					temp = getAttributeCheckEmpty(videoElem, "systemBitrate");
				if (temp != null)
				{
					try
					{
						sBitrate = Long.parseLong(temp);
					}
					catch (Exception e)
					{
					}
				}
				
				// resolution
				String sWidthStr = getAttributeCheckEmpty(videoElem, "width");
				String sHeightStr = getAttributeCheckEmpty(videoElem, "height");
				// Both values must be present to try parsing. If width parses but height does not,
				// sWidth is set and sHeight stays 0, and the check before the node is built then
				// drops both.
				if (sWidthStr != null && sHeightStr != null)
				{
					try
					{
						sWidth = Integer.parseInt(sWidthStr);
						sHeight = Integer.parseInt(sHeightStr);
					}
					catch (Exception e)
					{
					}
				}
				
				// audio only
				String sAudioOnlyStr = null;

				// check the WMS preset parameter
				if (sAudioOnlyStr == null)
					sAudioOnlyStr = getAttributeCheckEmpty(videoElem, "wowza-audio-only");
				// check SMIL standard parameters
				if (sAudioOnlyStr == null)
					sAudioOnlyStr = smilParams.get("audioonly");

				// Only the first letter after trimming and lowercasing counts. " True ", "yes" and
				// "t" mean audio-only, while "1" or "false" do not.
				if (sAudioOnlyStr != null)
				{
					sAudioOnlyStr = sAudioOnlyStr.trim().toLowerCase();
					if (sAudioOnlyStr.startsWith("y") || sAudioOnlyStr.startsWith("t"))
						sAudioOnly = true;
				}
				
				// codecs
				if (sCodecsStr == null)
					sCodecsStr = getAttributeCheckEmpty(videoElem, "wowza-codecs");
				if (sCodecsStr == null)
					sCodecsStr = smilParams.get("codecids");						

				if (sAudioCodecsStr == null)
					sAudioCodecsStr = getAttributeCheckEmpty(videoElem, "wowza-audio-codec");
				if (sAudioCodecsStr == null)
					sAudioCodecsStr = smilParams.get("audiocodecid");						
				
				if (sVideoCodecsStr == null)
					sVideoCodecsStr = getAttributeCheckEmpty(videoElem, "wowza-video-codec");
				if (sVideoCodecsStr == null)
					sVideoCodecsStr = smilParams.get("videocodecid");						
				
				PlaylistNode node = new PlaylistNode(sStreamName, sBitrate, sAudioOnly);
				// A resolution is stored only when both sides are positive, so RESOLUTION is
				// omitted for that entry in getPlaylistStr.
				if (sWidth > 0 && sHeight > 0)
				{
					node.setWidth(sWidth);
					node.setHeight(sHeight);
				}
				node.setCodecsStr(sCodecsStr);
				node.setAudioCodecsStr(sAudioCodecsStr);
				node.setVideoCodecsStr(sVideoCodecsStr);					

				nodes.add(node);
		    }
		}
		catch (Exception e)
		{
		    // Any parse or I/O error is logged and stops the loop. Nodes already added by this
		    // call remain in the list.
		    WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error("HTTPStreamerCupertinoIndexPlaylist.indexFile["+contextName+"]: "+e.toString());
		}
		finally
		{
			if (fileReader != null)
			{
				try
				{
					fileReader.close();
				}
				catch(Exception e) {}
				fileReader = null;
			}
		}
		
		
	}
	
	/**
	 * Builds the text from nodes alone, one STREAM-INF line and one URL line per entry. For
	 * example, bitrate 800000 at 640x360 with no codecs gives
	 * "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=800000,RESOLUTION=640x360".
	 */
	@Override
	public String getPlaylistStr(boolean isAudioOnly)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("#EXTM3U\n");
		for (PlaylistNode node : nodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();
			String resolutionStr = "";
			String codecStr = node.getCodecsStr();
			if (codecStr != null)
				codecStr=",CODECS=\""+codecStr+"\"";
			else
				codecStr="";
			
			if (width > 0 && height > 0)
				resolutionStr=",RESOLUTION="+width + "x" + height;
			
			sb.append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH="+node.bitrate+codecStr+resolutionStr+"\n");
			// Only {stream} and {filename} are filled in here. The other placeholders stay in the
			// text, and with the inherited relative flag set {domain} becomes empty, so the URL
			// starts with "/".
			String urlTemplate = "{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
			if (relativePlaylistPlaylists)
				urlTemplate = urlTemplate.replace("{domain}", "");
			String urlStr = urlTemplate.replace("{stream}", node.streamName).replace("{filename}", "playlist.m3u8");
			// Audio-only entries carry an extra {audioOnly} placeholder right after {query}, to be
			// filled in along with the others.
			if (node.isAudioOnly())
				urlStr=urlStr.replace("{query}", "{query}{audioOnly}");
			sb.append(urlStr+"\n");			
		}
		return sb.toString();
	}
	
	/**
	 * One rendition from the SMIL file. A zero width or height means no resolution was given, and
	 * the codec fields stay null when the file gave none.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("{PlaylistNode ");
			sb.append("streamName: \""+streamName+"\", ");
			sb.append("bitrate: "+bitrate+", ");
			sb.append("audioOnly: "+audioOnly+", ");
			sb.append("width: "+width+", ");
			sb.append("height: "+height+", ");
			sb.append("codecsStr: "+getCodecsStr()+", ");
			sb.append("audioCodecsStr: "+audioCodecsStr+", ");
			sb.append("videoCodecsStr: "+videoCodecsStr+"");
			sb.append("}");
			return sb.toString();
		}
		
		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * The combined string wins when set. Otherwise video and audio are joined as "V, A", or
		 * whichever one exists is returned, and null means no codec information at all.
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;
			if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr+", "+audioCodecsStr;
			if (audioCodecsStr != null)
				return audioCodecsStr;
			if (videoCodecsStr != null)
				return videoCodecsStr;
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}
	}

}
