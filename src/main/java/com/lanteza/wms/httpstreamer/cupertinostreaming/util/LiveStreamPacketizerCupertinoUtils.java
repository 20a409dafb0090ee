/*
 * Static helpers for chunk handling. They turn chunk file names into chunk numbers, pick a file
 * extension from a stream mode, round milliseconds to whole seconds, load a per-stream key file,
 * and encrypt a chunk in place, replacing its blocks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * The name needs a media_ or dvr_ prefix, one to nine digits (so the number always fits an
	 * int) and a word extension. The whole name must match, otherwise the result is -1.
	 */
	private static final Pattern CHUNK_NAME = Pattern.compile("(?:media|dvr)_(\\d{1,9})\\.\\w+");

	public static int chunkFilenameToIndex(String chunkName)
	{
		Matcher matcher = CHUNK_NAME.matcher(chunkName);
		return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
	}

	public static String streamModeToFileExtension(int streamMode)
	{
		switch (streamMode)
		{
			case 2:
				return ".mp3";
			case 3:
				return ".aac";
			default:
				return ".ts";
		}
	}

	public static long millisToSecondsDuration(long millis)
	{
		// Rounds half up, so 2500 gives 3 and 2499 gives 2.
		return Math.round(millis / 1000.0);
	}

	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		// Reads <stream storage>/<stream>.key in Properties form, with a hex key and a url. A
		// missing key property, bad hex or a read error falls into the catch and gives null, as
		// does an invalid result.
		File file = new File(appInstance.getStreamStoragePath(), streamName + ".key");
		if (!file.isFile())
			return null;

		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			props.load(in);
			String key = props.getProperty("key").trim();
			CupertinoEncInfo encInfo = new CupertinoEncInfo(key, HexFormat.of().parseHex(key), props.getProperty("url"));
			return encInfo.isValid() ? encInfo : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		// Joins the block slices, in list order, into one plaintext.
		ByteArrayOutputStream plain = new ByteArrayOutputStream(chunk.getSize());
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			plain.write(block.getBuffer(), block.getOffset(), block.getLen());

		byte[] cipherText;
		try
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV is 16 bytes, zero except the chunk index stored as a big-endian long in the
			// last 8 bytes; chunk 5 gives fifteen zero bytes followed by 5.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encInfo.getEncKeyBytes(), "AES"), new IvParameterSpec(ByteBuffer.allocate(16).putLong(8, chunk.getChunkIndex()).array()));
			// PKCS5 padding always adds bytes up to the next multiple of 16, so 28 bytes of
			// plaintext give 32.
			cipherText = cipher.doFinal(plain.toByteArray());
		}
		catch (Exception e)
		{
			throw new IllegalStateException("encryptChunk: " + e, e);
		}
		// The block list ends up as a single block holding the padded ciphertext, so the chunk
		// size afterwards is the encrypted length.
		chunk.getBlockList().clear();
		chunk.addBlock(cipherText, 0, cipherText.length);
	}
}
