/*
 * Builds MPEG transport stream bytes for one live stream. getTSHeader writes the PAT and PMT and
 * picks the PCR PID, videoCodecConfigIngest keeps the H.264 parameter sets, and the packet methods
 * turn FLV-style payloads into PES packets cut into 188-byte TS packets. State carries across
 * calls: the per-PID continuity counters, the parameter sets, the NAL length size and the AAC
 * config. So in each chunk the header must come before the media, and codec config must arrive
 * before the frames that depend on it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

public class CupertinoTSPacketizer
{
	private static final int PMT_PID = 0x1000;
	private static final int VIDEO_PID = 0x100;
	private static final int AUDIO_PID = 0x101;
	private static final byte[] START_CODE = {0, 0, 0, 1};

	/**
	 * One 4-bit continuity counter for each possible 13-bit PID, bumped for every TS packet on
	 * that PID and kept across chunks.
	 */
	private int[] continuity = new int[0x2000];
	private int pcrPid = VIDEO_PID;
	private byte[] parameterSets = null;
	private int nalLengthSize = 4;
	private byte[] aacConfig = null;

	public byte[] getTSHeader(int videoCodecId, int audioCodecId)
	{
		// Audio codec 10 maps to stream type 0x0F and codec 2 to 0x03; any other codec gets no
		// audio entry. With video codec 7 the PCR rides on the video PID, otherwise on the audio
		// PID.
		int audioType = audioCodecId == 10 ? 0x0F : audioCodecId == 2 ? 0x03 : 0;
		pcrPid = videoCodecId == 7 ? VIDEO_PID : AUDIO_PID;
		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		// The PMT body's length bytes stay 0 here and writeSection fills them in. The entries
		// follow at 5 bytes each, so with both video and audio the section is 22 bytes.
		writeBytes(pmt, 0x02, 0xB0, 0, 0, 0x01, 0xC1, 0, 0, 0xE0 | pcrPid >> 8, pcrPid & 0xFF, 0xF0, 0);
		if (videoCodecId == 7)
			writeBytes(pmt, 0x1B, 0xE0 | VIDEO_PID >> 8, VIDEO_PID & 0xFF, 0xF0, 0);
		if (audioType != 0)
			writeBytes(pmt, audioType, 0xE0 | AUDIO_PID >> 8, AUDIO_PID & 0xFF, 0xF0, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The PAT maps program 1 to the PMT PID. Each table goes out as one TS packet, the PAT
		// first.
		writeSection(out, 0, new byte[]{0, (byte)0xB0, 0, 0, 1, (byte)0xC1, 0, 0, 0, 1, (byte)(0xE0 | PMT_PID >> 8), (byte)PMT_PID});
		writeSection(out, PMT_PID, pmt.toByteArray());
		return out.toByteArray();
	}

	public void videoCodecConfigIngest(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// Only a config packet (second byte 0) of at least 11 bytes is used; anything else leaves
		// the previous parameter sets in place.
		if (data.length < 11 || data[1] != 0)
			return;
		// The low two bits of byte 9, plus one, give the NAL length size that videoPacketToTS
		// uses; for example, 0xFF gives 4.
		nalLengthSize = (data[9] & 3) + 1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 10;
		// From byte 10 come two counted lists, the first count masked to five bits. Each entry is
		// a 2-byte length followed by that many bytes, copied behind a start code. A length that
		// runs past the end is cut to what is left.
		for (int set = 0; set < 2 && pos < data.length; set++)
		{
			int count = data[pos++] & (set == 0 ? 0x1F : 0xFF);
			for (int i = 0; i < count && pos + 2 <= data.length; i++)
			{
				int len = Math.min((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF, data.length - pos - 2);
				out.writeBytes(START_CODE);
				out.write(data, pos + 2, len);
				pos += 2 + len;
			}
		}
		parameterSets = out.toByteArray();
	}

	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		byte[] data = holder.getPacket().getData();
		// Only NAL-unit packets (second byte 1) are converted; any other returns null and adds
		// nothing.
		if (data.length < 5 || data[1] != 1)
			return null;
		// Bytes 2–4 give the composition offset in ms, multiplied by 90 for the 90 kHz clock. The
		// top byte is not masked, so a negative offset keeps its sign. The PTS is the DTS plus
		// this offset.
		long cts = (data[2] << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF) * 90L;
		ByteArrayOutputStream es = new ByteArrayOutputStream(data.length + 64);
		// Each access unit starts with one delimiter of its own; delimiter NAL units found in the
		// data are dropped below. Key frames also get the stored parameter sets in front.
		writeBytes(es, 0, 0, 0, 1, 0x09, 0xF0);
		if (holder.isKey() && parameterSets != null)
			es.writeBytes(parameterSets);
		int pos = 5;
		// Each NAL unit is read as a big-endian length of nalLengthSize bytes followed by its
		// body, which is rewritten behind a start code.
		while (pos + nalLengthSize <= data.length)
		{
			int len = 0;
			for (int i = 0; i < nalLengthSize; i++)
				len = len << 8 | data[pos++] & 0xFF;
			len = Math.min(len, data.length - pos);
			if (len > 0 && (data[pos] & 0x1F) != 9)
			{
				es.writeBytes(START_CODE);
				es.write(data, pos, len);
			}
			pos += len;
		}
		long dts = holder.getTimecode90();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writePES(out, VIDEO_PID, 0xE0, es.toByteArray(), dts + cts, dts, holder.isKey());
		return out.toByteArray();
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		long pts = 0;
		for (CupertinoPacketHolder holder : holders)
		{
			byte[] frame = audioFrame(holder);
			if (frame == null)
				continue;
			// Frames are packed into one PES until the next frame would push it past 0xFF00 bytes,
			// which keeps 8 + payload under the 16-bit PES length. Each PES takes its PTS from its
			// first frame.
			if (es.size() + frame.length > 0xFF00)
			{
				writePES(out, AUDIO_PID, 0xC0, es.toByteArray(), pts, -1, false);
				es.reset();
			}
			if (es.size() == 0)
				pts = holder.getTimecode90();
			es.writeBytes(frame);
		}
		if (es.size() > 0)
			writePES(out, AUDIO_PID, 0xC0, es.toByteArray(), pts, -1, false);
		// Returns null when no holder produced a frame, so callers add no block.
		return out.size() > 0 ? out.toByteArray() : null;
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToRaw(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToRaw(holders);
	}

	/**
	 * Both raw formats are the same frame bytes back to back, with no TS wrapping.
	 */
	private byte[] audioPacketsToRaw(List<CupertinoPacketHolder> holders)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			byte[] frame = audioFrame(holder);
			if (frame != null)
				out.writeBytes(frame);
		}
		return out.size() > 0 ? out.toByteArray() : null;
	}

	private byte[] audioFrame(CupertinoPacketHolder holder)
	{
		byte[] data = holder.getPacket().getData();
		// Codec 2 drops the first byte; codec 10 needs at least 3 bytes.
		if (holder.getCodec() == 2)
			return data.length > 1 ? Arrays.copyOfRange(data, 1, data.length) : null;
		if (holder.getCodec() != 10 || data.length < 3)
			return null;
		// A config packet is stored for later frames and produces no output, so it must come
		// before the frames in the list. Frames seen before any config are dropped.
		if (data[1] == 0)
		{
			aacConfig = Arrays.copyOfRange(data, 2, data.length);
			return null;
		}
		if (aacConfig == null || aacConfig.length < 2)
			return null;
		// Builds a 7-byte ADTS header from the stored config. For example, config 0x12 0x10 gives
		// object type 2, so profile 1, rate index 4 and 2 channels. The frame length counts the
		// header, so a 302-byte packet makes a 307-byte frame.
		int profile = Math.max((aacConfig[0] & 0xFF) >> 3, 1) - 1 & 3;
		int rateIndex = (aacConfig[0] & 7) << 1 | (aacConfig[1] & 0xFF) >> 7;
		int channels = aacConfig[1] >> 3 & 0xF;
		int len = data.length + 5;
		byte[] frame = new byte[len];
		frame[0] = (byte)0xFF;
		frame[1] = (byte)0xF1;
		frame[2] = (byte)(profile << 6 | rateIndex << 2 | channels >> 2);
		frame[3] = (byte)((channels & 3) << 6 | len >> 11);
		frame[4] = (byte)(len >> 3);
		frame[5] = (byte)((len & 7) << 5 | 0x1F);
		frame[6] = (byte)0xFC;
		System.arraycopy(data, 2, frame, 7, data.length - 2);
		return frame;
	}

	private void writePES(ByteArrayOutputStream out, int pid, int streamId, byte[] es, long pts, long dts, boolean key)
	{
		// With a DTS the header carries both PTS and DTS (10 bytes), otherwise only the PTS (5
		// bytes); a dts of -1 means none.
		int headerLen = dts >= 0 ? 10 : 5;
		byte[] pes = new byte[9 + headerLen + es.length];
		// Video gets length 0 (unbounded); any other PES gives the number of bytes after the
		// length field.
		int len = streamId == 0xE0 ? 0 : 3 + headerLen + es.length;
		pes[2] = 1;
		pes[3] = (byte)streamId;
		pes[4] = (byte)(len >> 8);
		pes[5] = (byte)len;
		pes[6] = (byte)0x80;
		pes[7] = (byte)(dts >= 0 ? 0xC0 : 0x80);
		pes[8] = (byte)headerLen;
		putTimestamp(pes, 9, dts >= 0 ? 3 : 2, pts);
		if (dts >= 0)
			putTimestamp(pes, 14, 1, dts);
		System.arraycopy(es, 0, pes, 9 + headerLen, es.length);
		// A PCR goes only on the first TS packet of a PES on the PCR PID, taken from the DTS or,
		// without one, the PTS.
		long pcr = pid == pcrPid ? (dts >= 0 ? dts : pts) : -1;
		for (int pos = 0; pos < pes.length; )
		{
			byte[] ts = new byte[188];
			Arrays.fill(ts, (byte)0xFF);
			// The adaptation field is 8 bytes when it carries a PCR, and it grows to pad the last
			// packet. For example, a 1019-byte PES with a PCR puts 176 bytes in the first packet,
			// 184 in each of the next four and 107 in the last, whose field is 77 bytes of mostly
			// 0xFF stuffing.
			int fieldLen = pos == 0 && pcr >= 0 ? 8 : 0;
			int n = Math.min(184 - fieldLen, pes.length - pos);
			fieldLen = 184 - n;
			ts[0] = 0x47;
			ts[1] = (byte)((pos == 0 ? 0x40 : 0) | pid >> 8);
			ts[2] = (byte)pid;
			ts[3] = (byte)((fieldLen > 0 ? 0x30 : 0x10) | continuity[pid]++ & 0xF);
			if (fieldLen > 0)
				ts[4] = (byte)(fieldLen - 1);
			if (fieldLen > 1)
				ts[5] = (byte)(pos == 0 && pcr >= 0 ? (key ? 0x50 : 0x10) : 0);
			if (pos == 0 && pcr >= 0)
				writeBytes(ts, 6, (int)(pcr >> 25), (int)(pcr >> 17), (int)(pcr >> 9), (int)(pcr >> 1), (int)(pcr << 7 | 0x7E), 0);
			System.arraycopy(pes, pos, ts, 4 + fieldLen, n);
			out.writeBytes(ts);
			pos += n;
		}
	}

	private void writeSection(ByteArrayOutputStream out, int pid, byte[] section)
	{
		// The length patched into bytes 1–2 counts from byte 3 through the 4-byte CRC. It must be
		// set before the CRC runs, because the CRC covers those bytes.
		int len = section.length + 4;
		section[1] |= (len - 3) >> 8;
		section[2] = (byte)(len - 3);
		// A bitwise CRC-32 with polynomial 0x04C11DB7, starting from all ones, with no final
		// inversion.
		int crc = 0xFFFFFFFF;
		for (byte b : section)
		{
			crc ^= b << 24;
			for (int i = 0; i < 8; i++)
				crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
		}
		byte[] ts = new byte[188];
		Arrays.fill(ts, (byte)0xFF);
		// Byte 4 is the pointer field, set to 0, so the section starts right after it; the section
		// plus its CRC must fit in the 183 bytes left.
		writeBytes(ts, 0, 0x47, 0x40 | pid >> 8, pid & 0xFF, 0x10 | continuity[pid]++ & 0xF, 0);
		System.arraycopy(section, 0, ts, 5, section.length);
		writeBytes(ts, 5 + section.length, crc >>> 24, crc >> 16, crc >> 8, crc);
		out.writeBytes(ts);
	}

	private static void putTimestamp(byte[] buf, int off, int prefix, long t)
	{
		// Spreads a 33-bit timestamp over 5 bytes with marker bits, putting the 4-bit prefix in
		// the top nibble.
		writeBytes(buf, off, prefix << 4 | (int)(t >> 29) & 0x0E | 1, (int)(t >> 22), (int)(t >> 14) | 1, (int)(t >> 7), (int)(t << 1) | 1);
	}

	private static void writeBytes(byte[] buf, int off, int... values)
	{
		for (int value : values)
			buf[off++] = (byte)value;
	}

	private static void writeBytes(ByteArrayOutputStream out, int... values)
	{
		for (int value : values)
			out.write(value);
	}
}
