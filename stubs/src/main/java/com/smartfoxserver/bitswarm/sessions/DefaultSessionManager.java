// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.v2.util.MD5;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DefaultSessionManager
{
	private final ConcurrentMap<String, ISession> sessionsByHash = new ConcurrentHashMap<String, ISession>();

	public ISession createBlueBoxSession()
	{
		return new Session(MD5.getInstance().getHash(UUID.randomUUID().toString()));
	}

	public void addSession(ISession session)
	{
		sessionsByHash.put(session.getHashId(), session);
	}

	public ISession getLocalSessionByHash(String hashId)
	{
		return sessionsByHash.get(hashId);
	}

	/**
	 * Removes the session and raises "sessionLost" with it under the parameter "session".
	 */
	public void terminateSession(ISession session)
	{
		if (sessionsByHash.remove(session.getHashId()) != null)
			BitSwarmEngine.getInstance().dispatchEvent("sessionLost", name -> "session".equals(name) ? session : null);
	}
}
