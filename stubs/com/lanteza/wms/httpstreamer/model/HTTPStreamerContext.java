// Stand-in for the media server's HTTP streamer context: the session map and a key per stream.
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPStreamerContext
{
	private Sessions sessions = new Sessions();
	private Map<String, byte[]> encKeys = new ConcurrentHashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public Sessions getSessions()
	{
		return sessions;
	}

	/** A random 16-byte key per stream, kept for later requests. */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		String key = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName;
		return encKeys.computeIfAbsent(key, k -> {
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			return bytes;
		});
	}

	public static class Sessions
	{
		private Map<String, IHTTPStreamerSession> sessions = new ConcurrentHashMap<String, IHTTPStreamerSession>();

		public IHTTPStreamerSession getSession(String sessionId)
		{
			return sessions.get(sessionId);
		}

		/** Registers the session under the requested id when it is free, else under a new random id. */
		public synchronized void putSession(IHTTPStreamerSession session, String requestedId, SecureRandom random)
		{
			String sessionId = requestedId;
			while (sessionId == null || sessions.containsKey(sessionId))
				sessionId = Integer.toString(random.nextInt(Integer.MAX_VALUE));
			session.setSessionId(sessionId);
			sessions.put(sessionId, session);
		}
	}

	public SecureRandom getRandom()
	{
		return random;
	}
}
