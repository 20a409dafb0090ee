// Stand-in for the media server's IO counter.
package com.lanteza.wms.util;

import java.util.concurrent.atomic.AtomicLong;

public class IOPerformanceCounter
{
	private AtomicLong messagesOutBytes = new AtomicLong();
	private AtomicLong messagesOutCount = new AtomicLong();

	public void incrementMessagesOut(long bytes, int count)
	{
		messagesOutBytes.addAndGet(bytes);
		messagesOutCount.addAndGet(count);
	}

	public long getMessagesOutBytes()
	{
		return messagesOutBytes.get();
	}
}
