package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.server.ExampleServer;
import com.lanteza.wms.server.HTTPConnectionSession;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-in server set up as the media server would, with the adapter taken from behind its
 * licence check: the constructor throws, and a finalizer keeps the object it left.
 */
public class StreamerHarness
{
	static class KeptAdapter extends HTTPStreamerAdapterCupertinoStreamer
	{
		static volatile KeptAdapter kept = null;

		KeptAdapter() throws LicensingException
		{
			super();
		}

		@Override
		protected void finalize()
		{
			kept = this;
		}
	}

	public final VHost vhost = new VHost();
	public final File contentDir;
	public final ApplicationInstance vod;
	public final ApplicationInstance live;
	public final HTTPStreamerAdapterCupertinoStreamer adapter;
	public HTTPConnectionSession connection = new HTTPConnectionSession();

	public StreamerHarness() throws Exception
	{
		contentDir = Files.createTempDirectory("hls").toFile();
		vod = vhost.addApplication("vod").addAppInstance("_definst_", contentDir.getPath(), "default");
		live = vhost.addApplication("live").addAppInstance("_definst_", contentDir.getPath(), "live");
		adapter = adapterBehindLicenceCheck();
		ExampleServer.configure(adapter);
		adapter.init();
	}

	public static HTTPStreamerAdapterCupertinoStreamer adapterBehindLicenceCheck()
	{
		synchronized (KeptAdapter.class)
		{
			KeptAdapter.kept = null;
			for (int i = 0; i < 100 && KeptAdapter.kept == null; i++)
			{
				try
				{
					new KeptAdapter();
					throw new AssertionError("the licence check let the adapter load");
				}
				catch (LicensingException e)
				{
				}
				System.gc();
				System.runFinalization();
			}
			if (KeptAdapter.kept == null)
				throw new AssertionError("no adapter kept");
			return KeptAdapter.kept;
		}
	}

	/** Sets the adapter's properties, then init() as the server would. */
	public void configure(String... namesAndValues)
	{
		for (int i = 0; i + 1 < namesAndValues.length; i += 2)
			adapter.getProperties().setProperty(namesAndValues[i], namesAndValues[i + 1]);
		adapter.init();
	}

	public RtmpRequestMessage request(String path, String... headers)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(0, vhost, path);
		request.setHeader("host", "localhost:1935");
		for (int i = 0; i + 1 < headers.length; i += 2)
			request.setHeader(headers[i], headers[i + 1]);
		return request;
	}

	public RtmpResponseMessage send(RtmpRequestMessage request)
	{
		RtmpResponseMessage response = new RtmpResponseMessage();
		adapter.service(connection, request, response);
		return response;
	}

	public RtmpResponseMessage get(String path, String... headers)
	{
		return send(request(path, headers));
	}

	public int code(String path, String... headers)
	{
		return get(path, headers).getResponseCode();
	}

	/** A session event (request type 3). */
	public RtmpResponseMessage event()
	{
		return send(new RtmpRequestMessage(3, vhost, null));
	}

	public String text(String path)
	{
		return text(get(path));
	}

	public byte[] body(String path)
	{
		RtmpResponseMessage response = get(path);
		assertEquals(path, 200, response.getResponseCode());
		return response.getBody().toByteArray();
	}

	/** The session id of a new session's master playlist. */
	public String open(String path)
	{
		return sessionId(text(path));
	}

	public HTTPStreamerApplicationContextCupertinoStreamer context(String appName)
	{
		return (HTTPStreamerApplicationContextCupertinoStreamer)adapter.getHTTPStreamerAppContext(vhost, appName, "_definst_", adapter.getAdapterName());
	}

	public HTTPStreamerSessionCupertino session(String id)
	{
		return (HTTPStreamerSessionCupertino)vhost.getHTTPStreamerContext().getSessions().getSession(id);
	}

	public IHTTPStreamerCupertinoIndex index(String id, String name)
	{
		return session(id).getIndex(context("vod"), session(id), name, name.substring(name.lastIndexOf('.') + 1), name);
	}

	public void publish(String stream, List<AMFPacket> packets, long from, long to)
	{
		for (AMFPacket packet : packets)
			if (packet.getAbsTimecode() >= from && packet.getAbsTimecode() < to)
				live.getStreams().publishPacket(stream, packet);
	}

	public File write(String name, String content) throws Exception
	{
		File file = new File(contentDir, name);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	public static String text(RtmpResponseMessage response)
	{
		return response.getBody().toString();
	}

	/** The wowzasessionid of the first link in a playlist. */
	public static String sessionId(String playlist)
	{
		Matcher m = Pattern.compile("wowzasessionid=(\\d+)").matcher(playlist);
		assertTrue(playlist, m.find());
		return m.group(1);
	}

	public static int bandwidth(String playlist, int variant)
	{
		return Integer.parseInt(playlist.split("BANDWIDTH=")[variant + 1].split("[,\n]")[0]);
	}

	public static byte[] decrypt(byte[] key, long chunkIndex, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, chunkIndex).array()));
		return cipher.doFinal(data);
	}

	/**
	 * Checks a transport stream (188-byte packets, sync bytes, PAT on PID 0 naming the PMT, PES
	 * starts) and counts the PES starts by the PMT's stream type of their PID.
	 */
	public static Map<Integer, Integer> ts(byte[] b)
	{
		assertTrue(b.length > 0 && b.length % 188 == 0);
		Map<Integer, Integer> types = new HashMap<Integer, Integer>();
		Map<Integer, Integer> pes = new HashMap<Integer, Integer>();
		int pmt = -1;
		for (int o = 0; o < b.length; o += 188)
		{
			assertEquals(0x47, b[o] & 0xff);
			int pid = (b[o + 1] & 0x1f) << 8 | b[o + 2] & 0xff;
			int p = o + 4 + ((b[o + 3] & 0x20) != 0 ? 1 + (b[o + 4] & 0xff) : 0);
			if (o == 0)
				assertEquals(0, pid);
			if (pid == 0)
				pmt = (b[p + 11] & 0x1f) << 8 | b[p + 12] & 0xff;
			else if (pid == pmt)
			{
				int end = p + ((b[p + 2] & 0xf) << 8 | b[p + 3] & 0xff);
				for (int e = p + 13 + ((b[p + 11] & 0xf) << 8 | b[p + 12] & 0xff); e < end; e += 5 + ((b[e + 3] & 0xf) << 8 | b[e + 4] & 0xff))
					types.put((b[e + 1] & 0x1f) << 8 | b[e + 2] & 0xff, b[e] & 0xff);
			}
			else if ((b[o + 1] & 0x40) != 0)
			{
				assertEquals(1, (b[p] & 0xff) << 16 | (b[p + 1] & 0xff) << 8 | b[p + 2] & 0xff);
				pes.merge(types.get(pid), 1, Integer::sum);
			}
		}
		return pes;
	}

	public static boolean adts(byte[] b)
	{
		return (b[0] & 0xff) == 0xff && (b[1] & 0xf0) == 0xf0;
	}

	// ---- synthetic H.264 + AAC media as FLV packets ----

	static final byte[] SPS = {0x67, 0x42, (byte)0xC0, 0x1E, 0x11, 0x22};
	static final byte[] PPS = {0x68, (byte)0xCE, 0x3C, (byte)0x80};

	/**
	 * Metadata (320x240), video every 40 ms with a key frame each second, AAC every ~23 ms, for
	 * the given length.
	 */
	public static List<AMFPacket> packets(long durationMs, boolean withVideo)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		if (withVideo)
		{
			ByteBuffer meta = ByteBuffer.allocate(33);
			meta.put(new byte[] {0, 5}).put("width".getBytes()).put((byte)0).putDouble(320);
			meta.put(new byte[] {0, 6}).put("height".getBytes()).put((byte)0).putDouble(240);
			packets.add(new AMFPacket(18, 0, meta.array()));
			ByteArrayOutputStream cfg = new ByteArrayOutputStream();
			cfg.writeBytes(new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xC0, 0x1E, (byte)0xFF, (byte)0xE1, 0, (byte)SPS.length});
			cfg.writeBytes(SPS);
			cfg.writeBytes(new byte[] {1, 0, (byte)PPS.length});
			cfg.writeBytes(PPS);
			packets.add(new AMFPacket(9, 0, cfg.toByteArray()));
		}
		packets.add(new AMFPacket(8, 0, new byte[] {(byte)0xAF, 0, 0x12, 0x10}));
		long audioTc = 0;
		for (long tc = 0; tc < durationMs; tc += 40)
		{
			for (; audioTc <= tc; audioTc += 23)
				packets.add(new AMFPacket(8, audioTc, new byte[] {(byte)0xAF, 1, 0x21, 0x10, 0x04, 0x60, (byte)0x8C, 0x1C}));
			if (withVideo)
				packets.add(video(tc, tc % 1000 == 0, 0));
		}
		return packets;
	}

	/** An H.264 frame with one NAL unit and the given composition offset in ms. */
	public static AMFPacket video(long tc, boolean key, int cts)
	{
		byte[] nal = new byte[key ? 300 : 60];
		nal[0] = (byte)(key ? 0x65 : 0x41);
		byte[] body = new byte[9 + nal.length];
		body[0] = (byte)(key ? 0x17 : 0x27);
		body[1] = 1;
		body[4] = (byte)cts;
		body[8] = (byte)nal.length;
		body[7] = (byte)(nal.length >> 8);
		System.arraycopy(nal, 0, body, 9, nal.length);
		return new AMFPacket(9, tc, body);
	}

	/** The packets as an FLV file in the content folder. */
	public File writeFLV(String name, List<AMFPacket> packets) throws Exception
	{
		// the header, then the tags each followed by its size, as a DVR chunk stores them
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
		out.writeBytes(new DvrChunk(packets, null, null).getData());
		File file = new File(contentDir, name);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}
}
