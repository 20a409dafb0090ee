/*
 * Drives the streaming adapter end to end through the StreamerHarness h, one job per test. Each
 * test sends requests with h.get, h.text, h.code or h.body, then checks exact playlist text,
 * status codes, headers, chunk contents (through ts() and adts()) and session state. A session id
 * comes from a master playlist via sessionId or from h.open, and later requests carry it in their
 * query. Properties changed on h between requests show in the next responses. The small module
 * classes, once added with addModule, change the keys, ID3 data and session outcomes that later
 * requests see.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.StreamerHarness.*;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.IHTTPStreamerCupertinoVODActionNotify;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.HTTPConnectionSession;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

/** One test a job, each driven through the adapter's service() on the stand-in host. */
public class AdapterJobsTest
{
	/**
	 * Fragments reused to build request paths and expected text. SID and AO each start a query and
	 * end with the session parameter name, so appending an id completes them; AO puts the
	 * audio-only marker ahead of the session id.
	 */
	static final String VOD = "/vod/sample.flv/";
	static final String LIVE = "/live/myStream/";
	static final String SID = "?wowzasessionid=";
	static final String AO = "?wowzaaudioonly&wowzasessionid=";
	static final String INF = "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=";
	/**
	 * Replaced by setUp before every test.
	 */
	StreamerHarness h;

	@Before
	public void setUp() throws Exception
	{
		h = new StreamerHarness();
		// sample.flv holds 25 s of audio and video packets. With the default 10 s target it splits
		// into chunks of 10, 10 and 5 seconds, the shape several VOD tests assert.
		h.writeFLV("sample.flv", packets(25000, true));
	}

	/**
	 * The constructor refuses when MediaStreamBase.sinfo holds an arbitrary server name and
	 * number. The finally block restores the shared static map, so later tests see what was there
	 * before.
	 */
	@Test(expected = LicensingException.class)
	public void licenceRefusesWhateverSinfoHolds() throws Exception
	{
		Map<String, Object> saved = new HashMap<String, Object>(MediaStreamBase.sinfo);
		MediaStreamBase.sinfo.put("s", "server");
		MediaStreamBase.sinfo.put("k", new BigInteger("1234567890abcdef", 16));
		try
		{
			new HTTPStreamerAdapterCupertinoStreamer();
		}
		finally
		{
			MediaStreamBase.sinfo.clear();
			MediaStreamBase.sinfo.putAll(saved);
		}
	}

	@Test
	public void settingsFromAdapterProperties()
	{
		// Adapter-level properties: playlistMimeType replaces the playlist Content-Type and
		// videoMimeType replaces the .ts Content-Type. audioOnlyQueryParameter replaces the
		// default audio-only marker in both the master links and the chunk links.
		h.configure("playlistMimeType", "text/x-list", "videoMimeType", "video/x-ts", "audioOnlyQueryParameter", "ao");
		RtmpResponseMessage r = h.get(VOD + "playlist.m3u8");
		String id = sessionId(text(r));
		assertEquals("text/x-list", r.getHeaders().get("Content-Type"));
		assertTrue(text(r).contains("playlist.m3u8?ao&wowzasessionid=" + id + "\n"));
		assertTrue(h.text(VOD + "playlist.m3u8?ao&wowzasessionid=" + id).contains("media_1.aac?ao&"));
		assertEquals("video/x-ts", h.get(VOD + "media_1.ts" + SID + id).getHeaders().get("Content-Type"));

		WMSProperties s = h.vod.getHTTPStreamerProperties();
		// Chunk target precedence: the default is 10000 ms, chunkDurationTarget overrides it, and
		// cupertinoChunkDurationTarget overrides both, even when it is given as an Integer rather
		// than a String.
		assertEquals(10000, getChunkDurationTarget(h.vod));
		s.setProperty("chunkDurationTarget", "4000");
		assertEquals(4000, getChunkDurationTarget(h.vod));
		s.setProperty("cupertinoChunkDurationTarget", 3000);
		assertEquals(3000, getChunkDurationTarget(h.vod));

		// A playlist path is accepted despite a .mp4 in its query, while a request whose only .ts
		// is inside the query is refused.
		assertTrue(h.adapter.canHandle("vod/x.flv/playlist.m3u8?a=b.mp4"));
		assertFalse(h.adapter.canHandle("vod/x.mp4?f=a.ts"));
	}

	@Test
	public void availabilityCheck() throws Exception
	{
		// Even a bare <smil/> file and a live stream with a single published packet count as
		// present. A Range of bytes=0-1 returns just the two bytes "#E", and unknown files, SMIL
		// files, streams and applications all answer 404.
		h.write("show.smil", "<smil/>");
		h.live.getStreams().publishPacket("myStream", packets(100, true).get(0));
		for (String path : new String[] {VOD + "playlist.m3u8", "/vod/show.smil/playlist.m3u8", LIVE + "playlist.m3u8"})
			assertEquals(path, "#E", text(h.get(path, "Range", "bytes=0-1")));
		for (String path : new String[] {"/vod/none.flv/playlist.m3u8", "/vod/none.smil/playlist.m3u8", "/live/none/playlist.m3u8", "/none/x.flv/playlist.m3u8"})
			assertEquals(path, 404, h.code(path, "Range", "bytes=0-1"));
		// A wider range still reaches the first variant line, which starts at byte 8, right after
		// "#EXTM3U\n".
		assertTrue(text(h.get(VOD + "playlist.m3u8", "Range", "bytes=0-100")).contains("#EXT-X-STREAM-INF"));
	}

	@Test
	public void vodMasterPlaylist() throws Exception
	{
		// The first variant's BANDWIDTH is the index's audio plus video bitrate, and the second,
		// audio-only variant uses the audio bitrate alone. Links are absolute and carry the new
		// session id.
		String m = h.text(VOD + "playlist.m3u8");
		String id = sessionId(m);
		IHTTPStreamerCupertinoIndex index = h.index(id, "sample.flv");
		int a = index.getAudioBitrate();
		int av = a + index.getVideoBitrate();
		assertEquals("#EXTM3U\n" + INF + av + ",CODECS=\"avc1.66.30, mp4a.40.2\",RESOLUTION=320x240\nhttp://localhost:1935/vod/sample.flv/playlist.m3u8?wowzasessionid=" + id
			+ "\n" + INF + a + ",CODECS=\"mp4a.40.2\"\nhttp://localhost:1935/vod/sample.flv/playlist.m3u8" + AO + id + "\n", m);

		// The adjustment factor 150 scales the combined rate by 150/100 (av 1000 would give 1500),
		// and the audio line is capped at exactly 1000. Relative links keep the caller's u=1 with
		// the session id after it; in the audio-only link the marker comes first.
		WMSProperties c = h.context("vod").getProperties();
		c.setProperty("cupertinoBitrateAdjustmentFactor", "150");
		c.setProperty("cupertinoMaxCalculatedAudioBitrate", "1000");
		h.vod.getProperties().setProperty("cupertinoRelativePlaylistPlaylists", "true");
		m = h.text(VOD + "playlist.m3u8?u=1");
		id = sessionId(m);
		assertEquals("#EXTM3U\n" + INF + av * 150 / 100 + ",CODECS=\"avc1.66.30, mp4a.40.2\",RESOLUTION=320x240\nplaylist.m3u8?u=1&wowzasessionid=" + id
			+ "\n" + INF + "1000,CODECS=\"mp4a.40.2\"\nplaylist.m3u8?wowzaaudioonly&u=1&wowzasessionid=" + id + "\n", m);
		// With a video cap of 5000 added, the first variant comes out at exactly 5000, even though
		// the 150 factor is still set.
		c.setProperty("cupertinoMaxCalculatedVideoBitrate", "5000");
		assertEquals(5000, bandwidth(h.text(VOD + "playlist.m3u8"), 0));

		// An audio-only file gets a single variant, which lists the audio codec and has no
		// audio-only marker in its link.
		h.writeFLV("radio.flv", packets(5000, false));
		m = h.text("/vod/radio.flv/playlist.m3u8");
		assertEquals(1, m.split("STREAM-INF").length - 1);
		assertTrue(m.contains(",CODECS=\"mp4a.40.2\"\nplaylist.m3u8?wowzasessionid="));
	}

	@Test
	public void vodMediaPlaylist()
	{
		String id = h.open(VOD + "playlist.m3u8");
		// In the template, %1$s and %2$s reuse the extension and the query for every entry. The
		// playlist starts at sequence 1 and ends with EXT-X-ENDLIST, and the audio-only session
		// gets .aac names.
		String list = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:10,\nmedia_1%s?%s\n#EXTINF:10,\nmedia_2%1$s?%2$s\n#EXTINF:5,\nmedia_3%1$s?%2$s\n#EXT-X-ENDLIST\n";
		assertEquals(String.format(list, ".ts", "wowzasessionid=" + id), h.text(VOD + "playlist.m3u8" + SID + id));
		assertEquals(String.format(list, ".aac", "wowzaaudioonly&wowzasessionid=" + id), h.text(VOD + "playlist.m3u8" + AO + id));
	}

	@Test
	public void vodChunks()
	{
		String id = h.open(VOD + "playlist.m3u8");
		// media_3 is the last 5 s. ts() reports 125 under 0x1B, the same 25 per second that gives
		// 50 for the 2 s live chunks below.
		RtmpResponseMessage r = h.get(VOD + "media_3.ts" + SID + id);
		assertEquals("video/MP2T", r.getHeaders().get("Content-Type"));
		Map<Integer, Integer> pes = ts(r.getBody().toByteArray());
		assertEquals(Set.of(0x1B, 0x0F), pes.keySet());
		assertEquals(125, (int)pes.get(0x1B));
		r = h.get(VOD + "media_3.aac" + AO + id);
		assertEquals("audio/x-aac", r.getHeaders().get("Content-Type"));
		assertTrue(adts(r.getBody().toByteArray()));
		// Chunk 4 is past the end, numbering starts at 1 so chunk 0 does not exist, and media_x
		// has no number; all three give 404.
		for (String chunk : new String[] {"media_4.ts", "media_0.ts", "media_x.ts"})
			assertEquals(chunk, 404, h.code(VOD + chunk + SID + id));
	}

	@Test
	public void smilMultiBitrate() throws Exception
	{
		// a.flv is 12 s long, and b.flv and c.flv are never written, so the master comes from the
		// SMIL attributes alone. BANDWIDTH comes from system-bitrate, CODECS from the codecs
		// attribute or the audioCodecId param, and RESOLUTION from width and height. The audioOnly
		// param adds the audio-only marker after the session id.
		h.writeFLV("a.flv", packets(12000, true));
		h.write("show.smil", "<smil><body><switch><video src=\"a.flv\" system-bitrate=\"800000\" width=\"640\" height=\"360\" wowza-codecs=\"avc1.66.30, mp4a.40.2\"/>"
			+ "<video src=\"b.flv\" system-bitrate=\"400000\" width=\"320\" height=\"180\"/>"
			+ "<video src=\"c.flv\" system-bitrate=\"64000\"><param name=\"audioOnly\" value=\"true\"/><param name=\"audioCodecId\" value=\"mp4a.40.2\"/></video></switch></body></smil>");
		String m = h.text("/vod/show.smil/playlist.m3u8");
		String id = sessionId(m);
		String url = "http://localhost:1935/vod/_definst_/";
		assertEquals("#EXTM3U\n" + INF + "800000,CODECS=\"avc1.66.30, mp4a.40.2\",RESOLUTION=640x360\n" + url + "a.flv/playlist.m3u8?wowzasessionid=" + id
			+ "\n" + INF + "400000,RESOLUTION=320x180\n" + url + "b.flv/playlist.m3u8?wowzasessionid=" + id
			+ "\n" + INF + "64000,CODECS=\"mp4a.40.2\"\n" + url + "c.flv/playlist.m3u8?wowzasessionid=" + id + "&wowzaaudioonly\n", m);
		// Through the instance path, a.flv's 12 s splits into chunks of 10 and 2 seconds. media_2
		// is only fetched and passed through ts(); its result is not checked.
		String list = h.text("/vod/_definst_/a.flv/playlist.m3u8" + SID + id);
		assertTrue(list, list.contains("#EXTINF:10,\nmedia_1.ts" + SID + id + "\n#EXTINF:2,\nmedia_2.ts") && list.endsWith("#EXT-X-ENDLIST\n"));
		ts(h.body("/vod/_definst_/a.flv/media_2.ts" + SID + id));
	}

	/**
	 * When mode is 2, this module gives every chunk except 2 its own key and URL. It also rejects
	 * every key request, which shows up later as a 403.
	 */
	public static class KeyModule
	{
		public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino s, IHTTPStreamerCupertinoIndex i, CupertinoEncInfo e, long chunk, int mode)
		{
			if (mode == 2 && chunk != 2)
			{
				e.setEncKeyBytes(key(chunk));
				e.setEncUrl("https://k/" + chunk + "?t=1");
			}
		}

		public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino s, IHTTPRequest q, IHTTPResponse r)
		{
			s.rejectSession();
		}
	}

	/**
	 * Sixteen bytes counting up from seed, wrapping as bytes. key(0) is 0 to 15, the same bytes as
	 * the hex in the key files these tests write, and key(1) is 1 to 16.
	 */
	static byte[] key(long seed)
	{
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++)
			key[i] = (byte)(seed + i);
		return key;
	}

	@Test
	public void vodEncryption() throws Exception
	{
		String id = h.open(VOD + "playlist.m3u8");
		// Plain chunks are fetched before any encryption property is set, for comparison with
		// decrypted bodies later. decrypt takes the chunk number because the IV is built from it.
		byte[] plain1 = h.body(VOD + "media_1.ts" + SID + id);
		byte[] plain2 = h.body(VOD + "media_2.ts" + SID + id);

		// With a base URL, EXT-X-KEY points under that base at the stream's key.m3u8key, followed
		// by the session query. The adapter serves 16 key bytes there, and they decrypt media_2.
		h.vod.getProperties().setProperty("cupertinoEncryptionBaseURL", "https://keys.test/");
		id = h.open(VOD + "playlist.m3u8");
		String list = h.text(VOD + "playlist.m3u8" + SID + id);
		assertTrue(list, list.contains("\n#EXT-X-KEY:METHOD=AES-128,URI=\"https://keys.test/vod/_definst_/sample.flv/key.m3u8key" + SID + id + "\"\n#EXTINF:10,\nmedia_1"));
		byte[] key = h.body("/vod/_definst_/sample.flv/key.m3u8key" + SID + id);
		assertEquals(16, key.length);
		assertArrayEquals(plain2, decrypt(key, 2, h.body(VOD + "media_2.ts" + SID + id)));

		// A key file supplies both the key and the URL instead. The tag uses the file's URL plus
		// the session query, the adapter's own key URL answers 404, and chunk 1 decrypts with
		// key(0).
		h.vod.getProperties().remove("cupertinoEncryptionBaseURL");
		h.write("sample.flv.key", "key=000102030405060708090a0b0c0d0e0f\nurl=https://ext/k\n");
		id = h.open(VOD + "playlist.m3u8");
		assertTrue(h.text(VOD + "playlist.m3u8" + SID + id).contains("URI=\"https://ext/k" + SID + id + "\"\n"));
		assertEquals(404, h.code("/vod/_definst_/sample.flv/key.m3u8key" + SID + id));
		assertArrayEquals(plain1, decrypt(key(0), 1, h.body(VOD + "media_1.ts" + SID + id)));

		// With API-based keys and KeyModule, chunks 1 and 3 each get a tag with their module URL.
		// Chunk 2 gets none and is still encrypted with key(1), the key set for chunk 1.
		h.vod.getProperties().setProperty("cupertinoEncryptionAPIBased", "true");
		h.vod.addModule(new KeyModule());
		id = h.open(VOD + "playlist.m3u8");
		list = h.text(VOD + "playlist.m3u8" + SID + id);
		assertEquals(2, list.split("#EXT-X-KEY").length - 1);
		assertTrue(list, list.contains("URI=\"https://k/1?t=1&wowzasessionid=" + id + "\"\n#EXTINF:10,\nmedia_1") && list.contains("URI=\"https://k/3?t=1&wowzasessionid=" + id + "\"\n#EXTINF:5,\nmedia_3"));
		assertArrayEquals(plain2, decrypt(key(1), 2, h.body(VOD + "media_2.ts" + SID + id)));

		// Back on the adapter's key URL, KeyModule is still added, so its key-request handler
		// rejects the session and the key fetch returns 403.
		h.vod.getProperties().remove("cupertinoEncryptionAPIBased");
		h.vod.getProperties().setProperty("cupertinoEncryptionBaseURL", "https://keys.test/");
		id = h.open(VOD + "playlist.m3u8");
		assertEquals(403, h.code("/vod/_definst_/sample.flv/key.m3u8key" + SID + id));
	}

	@Test
	public void liveStream()
	{
		// With a 2 s target, 7 s of published packets closes chunks 1 to 3 and leaves the rest
		// open, so media_4 is 404. The master uses the packetizer's calculated bitrates.
		h.live.getHTTPStreamerProperties().setProperty("cupertinoChunkDurationTarget", "2000");
		List<AMFPacket> p = packets(20000, true);
		h.publish("myStream", p, 0, 7000);
		String m = h.text(LIVE + "playlist.m3u8");
		String id = sessionId(m);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)h.live.getStreams().getLiveStreamPacketizer("myStream", "cupertinostreamingpacketizer", false);
		assertEquals("#EXTM3U\n" + INF + packetizer.getCalculatedBitrate() + ",CODECS=\"avc1.66.30, mp4a.40.2\",RESOLUTION=320x240\nhttp://localhost:1935/live/myStream/playlist.m3u8" + SID + id
			+ "\n" + INF + packetizer.getCalculatedAudioBitrate() + ",CODECS=\"mp4a.40.2\"\nhttp://localhost:1935/live/myStream/playlist.m3u8" + AO + id + "\n", m);
		// The first %d is both the media sequence and, through %1$d, the first chunk number. The
		// later plain %d take the fourth and fifth arguments, because explicit indexes don't
		// advance the ordinary ones.
		String list = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:%d\n#EXTINF:2,\nmedia_%1$d%s?%s\n#EXTINF:2,\nmedia_%d%2$s?%3$s\n#EXTINF:2,\nmedia_%d%2$s?%3$s\n";
		assertEquals(String.format(list, 1, ".ts", "wowzasessionid=" + id, 2, 3), h.text(LIVE + "playlist.m3u8" + SID + id));
		assertEquals(String.format(list, 1, ".aac", "wowzaaudioonly&wowzasessionid=" + id, 2, 3), h.text(LIVE + "playlist.m3u8" + AO + id));
		assertEquals(50, (int)ts(h.body(LIVE + "media_2.ts" + SID + id)).get(0x1B));
		assertTrue(adts(h.body(LIVE + "media_3.aac" + AO + id)));
		assertEquals(404, h.code(LIVE + "media_4.ts" + SID + id));

		// Publishing through 20 s closes chunks up to 9. The list slides to 7, 8 and 9 and media_1
		// is gone, yet media_5 is still served even though it is no longer listed.
		h.publish("myStream", p, 7000, 20000);
		assertEquals(String.format(list, 7, ".ts", "wowzasessionid=" + id, 8, 9), h.text(LIVE + "playlist.m3u8" + SID + id));
		assertEquals(404, h.code(LIVE + "media_1.ts" + SID + id));
		ts(h.body(LIVE + "media_5.ts" + SID + id));
	}

	static List<AMFPacket> part(List<AMFPacket> p, int type, long start, long stop)
	{
		// Keeps the packets of one type inside [start, stop), plus every packet whose second data
		// byte is 0, whatever its time, so each part also carries the codec config packets.
		return p.stream().filter(x -> x.getType() == type && (x.getData()[1] == 0 || x.getAbsTimecode() >= start && x.getAbsTimecode() < stop)).collect(Collectors.toList());
	}

	@Test
	public void dvr()
	{
		// Three 2 s entries per type (8 and 9), indexed 1 to 3, go straight into the DVR store. A
		// ?DVR playlist then lists dvr_ chunks from sequence 1 with EXT-X-ALLOW-CACHE:NO.
		IDvrStore store = h.vod.getStreams().getDvrStore("dvr", true);
		List<AMFPacket> p = packets(6000, true);
		MediaCodecInfoAudio a = new MediaCodecInfoAudio();
		a.setCodecId(10);
		MediaCodecInfoVideo v = new MediaCodecInfoVideo();
		v.setCodecId(7);
		for (int i = 1; i <= 3; i++)
			for (int type = 8; type <= 9; type++)
				store.addChunk("myStream", type, new DvrManifestEntry(i, i * 2000 - 2000, i * 2000), new DvrChunk(part(p, type, i * 2000 - 2000, i * 2000), a, v));
		String id = h.open("/vod/myStream/playlist.m3u8?DVR");
		String q = "?DVR&wowzasessionid=" + id;
		assertEquals("#EXTM3U\n#EXT-X-ALLOW-CACHE:NO\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:1\n#EXTINF:2,\ndvr_1.ts" + q + "\n#EXTINF:2,\ndvr_2.ts" + q + "\n#EXTINF:2,\ndvr_3.ts" + q + "\n",
			h.text("/vod/myStream/playlist.m3u8" + q));
		// Chunk 2 covers 2000 to 4000 ms and reports 50 under 0x1B and 1 under 0x0F.
		Map<Integer, Integer> pes = ts(h.body("/vod/myStream/dvr_2.ts?DVR"));
		assertEquals(50, (int)pes.get(0x1B));
		assertEquals(1, (int)pes.get(0x0F));
		assertEquals(404, h.code("/vod/myStream/dvr_4.ts?DVR"));

		// convertDvrChunks takes the video entry and chunk first, then the audio ones. The
		// expected size counts every audio packet from 4000 to 6000, its config included, and
		// every video packet except the config.
		DvrPlayerAdapterCupertino dvr = new DvrPlayerAdapterCupertino();
		LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)dvr.convertDvrChunks(store.getDvrEntryByIndex("myStream", 9, 3), store.getDvrChunkByIndex("myStream", 9, 3), store.getDvrEntryByIndex("myStream", 8, 3), store.getDvrChunkByIndex("myStream", 8, 3));
		long size = 0;
		for (AMFPacket x : part(p, 8, 4000, 6000))
			size += x.getSize();
		for (AMFPacket x : part(p, 9, 4000, 6000))
			size += x.getData()[1] == 0 ? 0 : x.getSize();
		assertEquals(size, chunk.getDataSize());
		assertEquals(4000, chunk.getStartTimecode());
		assertEquals(2000, chunk.getDuration());
		assertFalse(chunk.isCacheable());
		// A missing audio entry makes convertDvrChunks return null, and getDeltaPlaylist returns
		// null for an unknown store or an unknown stream.
		assertNull(dvr.convertDvrChunks(store.getDvrEntryByIndex("myStream", 9, 3), store.getDvrChunkByIndex("myStream", 9, 3), null, store.getDvrChunkByIndex("myStream", 8, 3)));
		assertNull(dvr.getDeltaPlaylist("vod", h.vod, "nostore", "myStream", -30));
		assertNull(dvr.getDeltaPlaylist("vod", h.vod, "dvr", "nostream", -30));
	}

	@Test
	public void sessionEvents() throws Exception
	{
		// Only 1 s is published at first, below the 2 s target, so no chunk exists yet. The
		// playlist request is held pending with an empty body, and events keep it pending until
		// publishing up to 6 s lets the next event answer it with media_1.
		h.live.getHTTPStreamerProperties().setProperty("cupertinoChunkDurationTarget", "2000");
		List<AMFPacket> p = packets(6000, true);
		h.publish("myStream", p, 0, 1000);
		h.publish("empty", p, 0, 1000);
		String id = h.open(LIVE + "playlist.m3u8");
		assertEquals(0, h.get(LIVE + "playlist.m3u8" + SID + id).getBody().size());
		assertTrue(h.connection.getSessionInfo().isPendingRequest());
		assertEquals(0, h.event().getBody().size());
		assertTrue(h.connection.getSessionInfo().isPendingRequest());
		h.publish("myStream", p, 1000, 6000);
		assertTrue(text(h.event()).contains("media_1.ts" + SID + id));
		assertFalse(h.connection.getSessionInfo().isPendingRequest());

		// A held request created 10 s ago stays pending, with the event answering 200, under a 60
		// s requestTimeout. Once the timeout is 8 s, it is answered with 404 and dropped.
		String other = h.open("/live/empty/playlist.m3u8");
		RtmpRequestMessage old = h.request("/live/empty/playlist.m3u8" + SID + other);
		old.setCreateTime(System.currentTimeMillis() - 10000);
		h.send(old);
		h.configure("requestTimeout", "60000");
		assertEquals(200, h.event().getResponseCode());
		assertTrue(h.connection.getSessionInfo().isPendingRequest());
		h.configure("requestTimeout", "8000");
		assertEquals(404, h.event().getResponseCode());
		assertFalse(h.connection.getSessionInfo().isPendingRequest());

		// An event refreshes the session's last touch while the connection stays open; the 5 ms
		// sleeps make the new time differ from the old one. With tcpKeepAliveTimeout at 0, the
		// event closes the connection and leaves the touch time unchanged.
		IHTTPStreamerSession session = h.session(id);
		long touched = session.getLastTouch();
		Thread.sleep(5);
		h.event();
		assertFalse(h.connection.isClosing());
		assertTrue(session.getLastTouch() > touched);
		h.configure("tcpKeepAliveTimeout", "0");
		touched = session.getLastTouch();
		Thread.sleep(5);
		h.event();
		assertTrue(h.connection.isClosing());
		assertEquals(touched, session.getLastTouch());

		// A connection with 100 bytes still scheduled for writing is not closed by the first
		// event, only by the one 5 ms later.
		h.connection = new HTTPConnectionSession()
		{
			@Override
			public int getScheduledWriteBytes()
			{
				return 100;
			}
		};
		h.event();
		assertFalse(h.connection.isClosing());
		Thread.sleep(5);
		h.event();
		assertTrue(h.connection.isClosing());

		h.connection = new HTTPConnectionSession();
		// With tcpTimeToLive at 0 and a 5 s keep-alive, an ordinary request leaves the connection
		// open. A request carrying Connection: close gets it closed on the next event.
		h.configure("tcpTimeToLive", "0", "tcpKeepAliveTimeout", "5000");
		h.get(VOD + "playlist.m3u8");
		h.event();
		assertFalse(h.connection.isClosing());
		h.get(VOD + "playlist.m3u8", "Connection", "close");
		h.event();
		assertTrue(h.connection.isClosing());
	}

	/**
	 * Rejects every new session, so requests that have no session id answer 403.
	 */
	public static class Rejecter
	{
		public void onHTTPSessionCreate(IHTTPStreamerSession s)
		{
			s.rejectSession();
		}
	}

	@Test
	public void sessionChecks() throws Exception
	{
		h.writeFLV("other.flv", packets(3000, true));
		String id = h.open(VOD + "playlist.m3u8");
		// A session opened for sample.flv is refused with 403 on another stream's playlist and
		// chunks, but is served on its own stream.
		assertEquals(403, h.code("/vod/other.flv/playlist.m3u8" + SID + id));
		assertEquals(403, h.code("/vod/other.flv/media_1.ts" + SID + id));
		assertEquals(200, h.code(VOD + "media_1.ts" + SID + id));
		h.vod.addModule(new Rejecter());
		assertEquals(403, h.code(VOD + "playlist.m3u8"));
		assertEquals(403, h.code(VOD + "media_1.ts"));
	}

	@Test
	public void vodActionListenersHearChunkStartAndEnd()
	{
		List<String> heard = new ArrayList<String>();
		// onFillChunkStart comes while the chunk is still empty (size 0), with the item's start
		// time, which is 10000 for chunk 2. onFillChunkEnd comes after filling. Each request fires
		// its own pair, in order, with that request's audio-only flag.
		h.context("vod").addVODActionListener(new IHTTPStreamerCupertinoVODActionNotify()
		{
			public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
			{
				heard.add("start " + chunk.getChunkIndex() + " " + item.getStartTimecode() + " " + chunk.getSize() + " " + audioOnly);
			}

			public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
			{
				heard.add("end " + chunk.getChunkIndex() + " " + (chunk.getSize() > 0) + " " + audioOnly);
			}
		});
		String id = h.open(VOD + "playlist.m3u8");
		h.get(VOD + "media_2.ts" + SID + id);
		h.get(VOD + "media_1.aac" + AO + id);
		assertEquals(List.of("start 2 10000 0 false", "end 2 true false", "start 1 0 0 true", "end 1 true true"), heard);
	}

	/**
	 * When mode is 1, adds a 990-byte PRIV frame to the index's ID3 header.
	 */
	public static class Id3Module
	{
		public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino s, IHTTPStreamerCupertinoIndex i, CupertinoEncInfo e, long chunk, int mode)
		{
			if (mode == 1)
				i.getID3FramesHeader().putFrame("PRIV", new byte[990]);
		}
	}

	@Test
	public void id3FramesInChunksAndBandwidth()
	{
		// The ID3 tag adds 1010 bytes per chunk: 990 of payload plus a 10-byte frame header and a
		// 10-byte tag header. Over 10 s chunks that is 1010 × 8 × 1000 / 10000 = 808 extra bits
		// per second on the first variant, while the audio-only variant is unchanged.
		String m = h.text(VOD + "playlist.m3u8");
		h.vod.getProperties().setProperty("cupertinoEncryptionAPIBased", "true");
		h.vod.addModule(new Id3Module());
		String m2 = h.text(VOD + "playlist.m3u8");
		assertEquals(bandwidth(m, 0) + 1010 * 8 * 1000 / 10000, bandwidth(m2, 0));
		assertEquals(bandwidth(m, 1), bandwidth(m2, 1));
		// The .ts chunk starts with the tag, its TS packets follow from byte 1010, and the .aac
		// chunk still passes adts().
		byte[] chunk = h.body(VOD + "media_1.ts" + SID + sessionId(m2));
		assertEquals("ID3", new String(chunk, 0, 3));
		ts(java.util.Arrays.copyOfRange(chunk, 1010, chunk.length));
		assertTrue(adts(h.body(VOD + "media_1.aac" + AO + sessionId(m2))));
	}
}
