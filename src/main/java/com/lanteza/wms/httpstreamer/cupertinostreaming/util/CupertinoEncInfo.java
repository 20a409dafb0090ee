/*
 * Carries one AES key, as bytes and as lowercase hex, together with the URL a player fetches it
 * from and an internal flag. setEncKeyBytes keeps the hex in step with the bytes, but the
 * three-argument constructor stores both as given and never checks that they agree. isValid
 * accepts only a 16-byte key with a non-null URL, and getEncInfo relies on it to reject key files.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

public class CupertinoEncInfo
{
	private String encKey = null;
	private byte[] encKeyBytes = null;
	private String encUrl = null;
	private boolean internal = false;

	public CupertinoEncInfo()
	{
	}

	public CupertinoEncInfo(String encKeyHex, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKeyHex;
		this.encKeyBytes = encKeyBytes;
		this.encUrl = encUrl;
	}

	public String getEncKey()
	{
		return encKey;
	}

	public byte[] getEncKeyBytes()
	{
		return encKeyBytes;
	}

	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		this.encKey = encKeyBytes == null ? null : HexFormat.of().formatHex(encKeyBytes);
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public boolean isValid()
	{
		return encKeyBytes != null && encKeyBytes.length == 16 && encUrl != null;
	}

	@Override
	public CupertinoEncInfo clone()
	{
		// Only the key array is copied; the strings are immutable, so they are shared.
		CupertinoEncInfo encInfo = new CupertinoEncInfo(encKey, encKeyBytes == null ? null : encKeyBytes.clone(), encUrl);
		encInfo.internal = internal;
		return encInfo;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality ignores the hex string. The hash leaves out internal, which is still
		// consistent, because equal objects already have equal arrays and URLs.
		return obj instanceof CupertinoEncInfo other && Arrays.equals(encKeyBytes, other.encKeyBytes) && Objects.equals(encUrl, other.encUrl) && internal == other.internal;
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(encKeyBytes) + Objects.hashCode(encUrl);
	}
}
