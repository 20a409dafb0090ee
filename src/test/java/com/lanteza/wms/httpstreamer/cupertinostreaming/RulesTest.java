/*
 * Checks the lower layers directly, without the adapter. It covers playlist text from a file index
 * and from a SMIL index, the splitting of request URLs, chunk names, key files and chunk
 * encryption, TS packetizer output at byte level, and the live packetizer's chunk window. Most
 * tests build their own StreamerHarness for properties and files. The helpers read TS fields (crc,
 * timestamp), build packet holders from FLV packets (holder) and flatten chunk blocks
 * (chunkBytes).
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static com.lanteza.wms.httpstreamer.cupertinostreaming.StreamerHarness.*;
import static com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils.*;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexItemBase;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the jobs rest on, each group in one test. */
public class RulesTest
{
	/**
	 * Key info for URL-only checks; the 16-byte key just makes it valid, and only the URL shapes
	 * the playlist.
	 */
	static CupertinoEncInfo enc(String url)
	{
		return new CupertinoEncInfo(null, new byte[16], url);
	}

	@Test
	public void mediaPlaylistRoundsDurationsAndTagsKeysOnUrlChange() throws Exception
	{
		StreamerHarness h = new StreamerHarness();
		// The 2500 ms target appears as TARGETDURATION:2.
		h.vod.getHTTPStreamerProperties().setProperty("cupertinoChunkDurationTarget", "2500");
		HTTPStreamerCupertinoIndexFile index = new HTTPStreamerCupertinoIndexFile();
		index.init(h.context("vod"), null, "x.flv", "flv", "x.flv");
		// The expected durations are 10, 11, 1, 3 and 1. They are the whole-second stops 10, 21,
		// 21, 25 and 26 minus the running total, at least 1 each. The third would be 0, so it is
		// 1, which makes the fourth 25 − 22 = 3, and the total stays 26.
		long[] stops = {10400, 20600, 20700, 25000, 26400};
		// Items 1 and 2 share a URL, so only one tag precedes them. Item 3's null key and item 5's
		// empty URL add no tag. Item 4's URL already has a query, so {query} is joined to it with
		// &.
		CupertinoEncInfo[] keys = {enc("https://k/1"), enc("https://k/1"), null, enc("https://k/2?a=b"), enc("")};
		for (int i = 0; i < stops.length; i++)
		{
			HTTPStreamerCupertinoIndexItemBase item = new HTTPStreamerCupertinoIndexItemBase() {};
			item.setStopTimecode(stops[i]);
			item.setEncInfo(keys[i]);
			index.addIndexItem(item);
		}
		String list = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:1\n#EXT-X-KEY:METHOD=AES-128,URI=\"https://k/1?{query}\"\n#EXTINF:10,\nmedia_1%s?{query}\n#EXTINF:11,\nmedia_2%1$s?{query}\n"
			+ "#EXTINF:1,\nmedia_3%1$s?{query}\n#EXT-X-KEY:METHOD=AES-128,URI=\"https://k/2?a=b&{query}\"\n#EXTINF:3,\nmedia_4%1$s?{query}\n#EXTINF:1,\nmedia_5%1$s?{query}\n#EXT-X-ENDLIST\n";
		assertEquals(String.format(list, ".ts"), index.getPlaylistStr(false));
		assertEquals(String.format(list, ".aac"), index.getPlaylistStr(true));
		// Audio codec 2 changes only the audio chunk extension, to .mp3.
		index.setAudioCodec(2);
		assertEquals(String.format(list, ".mp3"), index.getPlaylistStr(true));

		// With relative items turned off and the index re-initialised, entries become full URLs
		// built from placeholders.
		h.vod.getProperties().setProperty("cupertinoRelativePlaylistItems", "false");
		index.init(h.context("vod"), null, "x.flv", "flv", "x.flv");
		assertTrue(index.getPlaylistStr(false).contains("\n{domain}/{application}/{appInstance}/{stream}/media_1.ts?{query}\n"));
	}

	/**
	 * Writes the SMIL when content is given, indexes it and returns the master text, so passing
	 * null tests a missing file.
	 */
	static String smil(StreamerHarness h, String name, String content) throws Exception
	{
		if (content != null)
			h.write(name, content);
		HTTPStreamerCupertinoIndexPlaylist index = new HTTPStreamerCupertinoIndexPlaylist();
		index.init(h.context("vod"), null, name, "smil", name);
		index.indexFile(null);
		return index.getPlaylistStr(false);
	}

	@Test
	public void smilIndexFallbacksParamsAndLimits() throws Exception
	{
		StreamerHarness h = new StreamerHarness();
		// system-bitrate beats systemBitrate; an empty value falls back to systemBitrate, and a
		// non-numeric one gives 0. The codecs attribute beats the codecIds param. The videoCodecId
		// and audioCodecId params, matched regardless of case, join as "V, A". RESOLUTION needs
		// both width and height as numbers. An audioOnly value of " Yes" makes c audio-only, while
		// d's false attribute overrides its true param.
		String smil = "<smil><body><switch>"
			+ "<video src=\"a.mp4\" system-bitrate=\"800000\" systemBitrate=\"1\" width=\"640\" height=\"360\" wowza-codecs=\"C\"><param name=\"codecIds\" value=\"X\"/></video>"
			+ "<video src=\"b.mp4\" system-bitrate=\"\" systemBitrate=\"400000\" width=\"320\"><param name=\"videoCodecId\" value=\"V\"/><param name=\"AUDIOCODECID\" value=\"A\"/></video>"
			+ "<video src=\"c.mp4\" systemBitrate=\"x\" height=\"9\" wowza-audio-codec=\"A\"><param name=\"audioOnly\" value=\" Yes\"/></video>"
			+ "<video src=\"d.mp4\" wowza-audio-only=\"false\" width=\"a\" height=\"2\"><param name=\"audioOnly\" value=\"true\"/></video>"
			+ "</switch></body></smil>";
		String inf = "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=";
		String url = "{domain}/{application}/{appInstance}/sub/";
		String list = "#EXTM3U\n" + inf + "800000,CODECS=\"C\",RESOLUTION=640x360\n" + url + "a.mp4/playlist.m3u8?{query}\n" + inf + "400000,CODECS=\"V, A\"\n" + url + "b.mp4/playlist.m3u8?{query}\n"
			+ inf + "0,CODECS=\"A\"\n" + url + "c.mp4/playlist.m3u8?{query}{audioOnly}\n" + inf + "0\n" + url + "d.mp4/playlist.m3u8?{query}\n";
		assertEquals(list, smil(h, "sub/x.smil", smil));
		// The padding makes the file exactly 66560 characters (smil, plus 7 for the comment marks,
		// plus the x's), and it still parses. One more space brings it to 66561, which yields just
		// the header.
		String pad = smil.replace("<body>", "<body><!--" + "x".repeat(66560 - smil.length() - 7) + "-->");
		assertEquals(list, smil(h, "sub/y.smil", pad));
		assertEquals("#EXTM3U\n", smil(h, "sub/z.smil", pad.replace("<!--", "<!-- ")));
		// A missing file and an empty switch both give just the header.
		assertEquals("#EXTM3U\n", smil(h, "sub/none.smil", null));
		assertEquals("#EXTM3U\n", smil(h, "e.smil", "<smil><body><switch></switch></body></smil>"));
		// Relative playlist links drop the domain and start from the application.
		h.vod.getProperties().setProperty("cupertinoRelativePlaylistPlaylists", "true");
		assertTrue(smil(h, "g.smil", smil).contains("\n/{application}/{appInstance}/a.mp4/playlist.m3u8?{query}\n"));
	}

	static void assertUrl(String url, boolean hasFileName, String... parts)
	{
		CupertinoStreamingURL u = new CupertinoStreamingURL(url, hasFileName);
		// Absent parts are compared as null.
		assertArrayEquals(url, parts, new String[] {u.getAppName(), u.getAppInstanceName(), u.getStreamName(), u.getFileName(), u.getQueryStr()});
	}

	@Test
	public void streamingUrlParts()
	{
		// Without an instance segment the instance is _definst_. A stream name with an mp4: prefix
		// keeps its slashes, and a query may contain slashes. With hasFileName false the whole
		// tail is the stream, and a file directly under the application has no stream.
		assertUrl("vod/sample.flv/playlist.m3u8", true, "vod", "_definst_", "sample.flv", "playlist.m3u8", null);
		assertUrl("vod/inst/sample.flv/media_1.ts?a=b&c", true, "vod", "inst", "sample.flv", "media_1.ts", "a=b&c");
		assertUrl("vod/mp4:dir/sub/x.mp4/playlist.m3u8", true, "vod", "_definst_", "mp4:dir/sub/x.mp4", "playlist.m3u8", null);
		assertUrl("live/inst/mp4:a/b/playlist.m3u8?x=1/2", true, "live", "inst", "mp4:a/b", "playlist.m3u8", "x=1/2");
		assertUrl("live/myStream/playlist.m3u8", true, "live", "_definst_", "myStream", "playlist.m3u8", null);
		assertUrl("vod/inst/sample.flv", false, "vod", "inst", "sample.flv", null, null);
		assertUrl("vod/key.m3u8key", true, "vod", "_definst_", null, "key.m3u8key", null);
	}

	@Test
	public void chunkNamesKeyFilesAndChunkEncryption() throws Exception
	{
		// A valid name needs media_ or dvr_, digits and an extension, and the whole name must
		// match.
		assertEquals(12, chunkFilenameToIndex("media_12.ts"));
		assertEquals(3, chunkFilenameToIndex("dvr_3.ts"));
		assertEquals(2, chunkFilenameToIndex("media_2.aac"));
		for (String name : new String[] {"playlist.m3u8", "media_.ts", "media_1", "xmedia_1.ts", "media_1.ts.key", "key.m3u8key"})
			assertEquals(name, -1, chunkFilenameToIndex(name));

		StreamerHarness h = new StreamerHarness();
		// Spaces around the key value are accepted. A bad hex digit, a missing url or a missing
		// file each make getEncInfo return null.
		h.write("s.key", "key = 000102030405060708090a0b0c0d0e0f\nurl=https://k/s?x\n");
		CupertinoEncInfo info = getEncInfo(h.vod, "s");
		assertArrayEquals(AdapterJobsTest.key(0), info.getEncKeyBytes());
		assertEquals("https://k/s?x", info.getEncUrl());
		assertFalse(info.isInternal());
		h.write("bad.key", "key=00zz\n");
		assertNull(getEncInfo(h.vod, "bad"));
		h.write("nourl.key", "key=000102030405060708090a0b0c0d0e0f\n");
		assertNull(getEncInfo(h.vod, "nourl"));
		assertNull(getEncInfo(h.vod, "none"));

		// Chunk 5 holds 20 bytes plus an 8-byte slice from offset 2. Encryption turns those 28
		// bytes into one 32-byte block, and decrypting with number 5 gives back exactly the 28.
		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(5);
		byte[] a = new byte[20];
		byte[] b = {9, 9, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9};
		chunk.addBlock(a, 0, 20);
		chunk.addBlock(b, 2, 8);
		encryptChunk(chunk, info);
		assertEquals(1, chunk.getBlockList().size());
		assertEquals(32, chunk.getSize());
		byte[] plain = Arrays.copyOf(a, 28);
		System.arraycopy(b, 2, plain, 20, 8);
		assertArrayEquals(plain, decrypt(info.getEncKeyBytes(), 5, chunk.getBlockList().get(0).getBuffer()));
	}

	/**
	 * CRC-32 in the form MPEG-2 sections use: polynomial 0x04C11DB7, MSB first, starting from all
	 * ones, with no final XOR. Running it over a section together with its stored CRC gives 0.
	 */
	static int crc(byte[] b, int off, int len)
	{
		int crc = -1;
		for (int i = off; i < off + len; i++)
		{
			crc ^= b[i] << 24;
			for (int k = 0; k < 8; k++)
				crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
		}
		return crc;
	}

	static CupertinoPacketHolder holder(AMFPacket p)
	{
		int b = p.getData()[0];
		// The codec id is the high nibble of the first byte for audio (type 8) and the low nibble
		// for video. Times go from ms to 90 kHz ticks by × 90, and a video packet is key when its
		// high nibble is 1.
		CupertinoPacketHolder holder = new CupertinoPacketHolder(p, p.getType(), p.getType() == 8 ? b >> 4 & 0xf : b & 0xf, false, p.getAbsTimecode(), p.getAbsTimecode() * 90);
		holder.setKey(p.getType() == 9 && (b & 0xf0) == 0x10);
		return holder;
	}

	/**
	 * Returns the first offset where part occurs in b, or -1.
	 */
	static int indexOf(byte[] b, byte[] part)
	{
		for (int i = 0; i + part.length <= b.length; i++)
			if (Arrays.equals(b, i, i + part.length, part, 0, part.length))
				return i;
		return -1;
	}

	@Test
	public void tsPacketizerTablesContinuityPesAndAudioFrames()
	{
		CupertinoTSPacketizer ts = new CupertinoTSPacketizer();
		List<AMFPacket> p = packets(2000, true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes the tables, the video config, then video frames one at a time and audio in
		// batches of five, then the tables again.
		out.writeBytes(ts.getTSHeader(7, 10));
		ts.videoCodecConfigIngest(p.get(1));
		List<CupertinoPacketHolder> audio = new ArrayList<CupertinoPacketHolder>();
		for (AMFPacket packet : p.subList(2, p.size()))
		{
			if (packet.getType() == 9)
				out.writeBytes(ts.videoPacketToTS(holder(packet)));
			else if (audio.add(holder(packet)) && audio.size() == 5)
			{
				out.writeBytes(ts.audioPacketsToTS(audio));
				audio.clear();
			}
		}
		out.writeBytes(ts.getTSHeader(7, 10));
		byte[] b = out.toByteArray();
		Map<Integer, Integer> pes = ts(b);
		assertEquals(50, (int)pes.get(0x1B));
		int[] cc = new int[0x2000];
		Arrays.fill(cc, -1);
		// Walks the 188-byte packets, reading each 13-bit PID and checking that its 4-bit
		// continuity counter steps by 1 mod 16, across both table writes.
		for (int o = 0; o < b.length; o += 188)
		{
			int pid = (b[o + 1] & 0x1f) << 8 | b[o + 2] & 0xff;
			if (cc[pid] >= 0)
				assertEquals("continuity of PID " + pid, (cc[pid] + 1) & 0xf, b[o + 3] & 0xf);
			cc[pid] = b[o + 3] & 0xf;
		}
		// The first two and last two packets hold the tables. Each section starts at o + 5, after
		// the 4-byte header and the pointer byte, and runs for 3 plus its 12-bit length, CRC
		// included, so a valid one gives 0.
		for (int o : new int[] {0, 188, b.length - 376, b.length - 188})
			assertEquals(0, crc(b, o + 5, 3 + ((b[o + 6] & 0xf) << 8 | b[o + 7] & 0xff)));
		// PID 0 appeared twice, with counters 0 then 1, so the second table write continues the
		// count.
		assertEquals(1, cc[0]);

		// In a fresh header the second packet's section starts at 193. An audio packet with codec
		// nibble 2 becomes one entry under 0x03.
		byte[] header = ts.getTSHeader(0, 2);
		assertEquals(0, crc(header, 193, 3 + ((header[194] & 0xf) << 8 | header[195] & 0xff)));
		assertEquals(Map.of(0x03, 1), ts(concat(header, ts.audioPacketsToTS(List.of(holder(new AMFPacket(8, 0, new byte[] {0x2F, 1, 2, 3})))))));
		// In that section, bytes 201-202 hold the PCR PID and bytes 206-207 the first stream's
		// PID; the two must match.
		assertEquals((header[206] & 0x1f) << 8 | header[207] & 0xff, (header[201] & 0x1f) << 8 | header[202] & 0xff);

		// A key frame at 1000 ms with a 40 ms offset gets an access unit delimiter followed by SPS
		// and PPS; an inter frame gets only the delimiter before its slice. The PTS at PES offset
		// 9 is 1040 × 90 = 93600, and the DTS at 14 is 1000 × 90 = 90000.
		byte[] key = ts.videoPacketToTS(holder(video(1000, true, 40)));
		byte[] inter = ts.videoPacketToTS(holder(video(1040, false, 0)));
		assertTrue(indexOf(key, new byte[] {0, 0, 0, 1, 9, (byte)0xF0, 0, 0, 0, 1, 0x67, 0x42}) > 0 && indexOf(key, concat(new byte[] {0, 0, 0, 1}, PPS)) > 0);
		assertTrue(indexOf(inter, new byte[] {0, 0, 0, 1, 9, (byte)0xF0, 0, 0, 0, 1, 0x41}) > 0 && indexOf(inter, SPS) < 0);
		int pesAt = indexOf(key, new byte[] {0, 0, 1, (byte)0xE0});
		assertEquals(93600, timestamp(key, pesAt + 9));
		assertEquals(90000, timestamp(key, pesAt + 14));

		List<CupertinoPacketHolder> aac = List.of(holder(p.get(2)), holder(p.get(3)));
		// Two AAC packets become exactly these ADTS bytes. MP3 output drops each packet's first
		// byte and joins the rest, {1,2} and {3,4,5}.
		assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 1, (byte)0xBF, (byte)0xFC, 0x21, 0x10, 4, 0x60, (byte)0x8C, 0x1C}, ts.audioPacketsToAAC(aac));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, ts.audioPacketsToMP3(List.of(holder(new AMFPacket(8, 0, new byte[] {0x2F, 1, 2})), holder(new AMFPacket(8, 0, new byte[] {0x2F, 3, 4, 5})))));
	}

	static long timestamp(byte[] b, int o)
	{
		// Reads a 33-bit PES timestamp from five bytes, skipping the marker bits: 3 bits from byte
		// 0, then 15 and 15.
		return (b[o] & 0x0eL) << 29 | (b[o + 1] & 0xff) << 22 | (b[o + 2] & 0xfe) << 14 | (b[o + 3] & 0xff) << 7 | (b[o + 4] & 0xff) >> 1;
	}

	static byte[] concat(byte[] a, byte[] b)
	{
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	@Test
	public void liveWindowListsThreeAndHoldsFiveChunks() throws Exception
	{
		StreamerHarness h = new StreamerHarness();
		// With 3 s chunks, 22 s of packets closes chunks 1 to 7. The playlist lists the last three
		// from sequence 5, chunks 3 to 7 stay fetchable, 2 is dropped and 8 isn't closed. 75 is 3
		// s at 25 per second, and isAudioOnlyRendition() is true here but false for the audio-only
		// stream below.
		h.live.getHTTPStreamerProperties().setProperty("chunkDurationTarget", "3000");
		LiveStreamPacketizerCupertino live = new LiveStreamPacketizerCupertino();
		live.init(h.live, "s");
		assertTrue(live.isEmptyPlaylist());
		for (AMFPacket packet : packets(22000, true))
			live.handlePacket(packet);
		String list = "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:5\n#EXTINF:3,\nmedia_5%s?{query}\n#EXTINF:3,\nmedia_6%1$s?{query}\n#EXTINF:3,\nmedia_7%1$s?{query}\n";
		assertEquals(String.format(list, ".ts"), live.getPlaylistStr());
		assertEquals(String.format(list, ".aac"), live.getPlaylistAudioStr());
		assertNull(live.getChunkByFilename("media_2.ts"));
		assertNull(live.getChunkByFilename("media_8.ts"));
		assertEquals(75, (int)ts(chunkBytes(live.getChunkByFilename("media_3.ts"))).get(0x1B));
		assertTrue(adts(chunkBytes(live.getChunkAudioByFilename("media_3.aac"))));
		assertTrue(live.isAudioOnlyRendition());

		// audio before the video config: the chunks still declare all the video they carry
		live = new LiveStreamPacketizerCupertino();
		live.init(h.live, "late");
		List<AMFPacket> late = packets(7000, true);
		live.handlePacket(late.get(3));
		for (AMFPacket packet : late)
			live.handlePacket(packet);
		// The three chunks together must report 150.
		int frames = 0;
		for (int i = 1; i <= 3; i++)
			frames += ts(chunkBytes(live.getChunkByFilename("media_" + i + ".ts"))).getOrDefault(0x1B, 0);
		assertEquals(150, frames);

		// With a base URL, the audio-only stream's chunks are encrypted. Chunk 2 decrypts with the
		// context's key and number 2 into TS with a single entry type and into valid ADTS.
		h.live.getProperties().setProperty("cupertinoEncryptionBaseURL", "https://k");
		live = new LiveStreamPacketizerCupertino();
		live.init(h.live, "radio");
		for (AMFPacket packet : packets(7000, false))
			live.handlePacket(packet);
		assertFalse(live.isAudioOnlyRendition());
		assertTrue(live.getPlaylistStr().contains("#EXT-X-MEDIA-SEQUENCE:1\n#EXT-X-KEY:METHOD=AES-128,URI=\"https://k/live/_definst_/radio/key.m3u8key?{query}\"\n#EXTINF:3,\nmedia_1.ts?{query}\n#EXTINF:3,\nmedia_2.ts"));
		byte[] key = h.vhost.getHTTPStreamerContext().getEncKey(h.live, "radio");
		assertEquals(1, ts(decrypt(key, 2, chunkBytes(live.getChunkByFilename("media_2.ts")))).keySet().size());
		assertTrue(adts(decrypt(key, 2, chunkBytes(live.getChunkAudioByFilename("media_2.aac")))));
	}

	/**
	 * Joins the blocks' slices in list order, as encryptChunk does before encrypting.
	 */
	static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		chunk.getBlockList().forEach(b -> out.write(b.getBuffer(), b.getOffset(), b.getLen()));
		return out.toByteArray();
	}
}
