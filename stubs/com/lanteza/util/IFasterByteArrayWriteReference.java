// Stand-in for the media server's output stream that can keep a reference to the bytes written.
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buffer, int offset, int len, boolean keepReference);
}
