// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Session implements ISession
{
	private final String hashId;
	private final Map<String, Object> systemProperties = new ConcurrentHashMap<String, Object>();

	public Session(String hashId)
	{
		this.hashId = hashId;
	}

	public String getHashId()
	{
		return hashId;
	}

	/**
	 * A BlueBox session has no socket: its address is its client's.
	 */
	public String getAddress()
	{
		IBBClient client = (IBBClient) getSystemProperty("bbClient");
		return client == null ? null : client.getIpAddress();
	}

	public Object getSystemProperty(String key)
	{
		return systemProperties.get(key);
	}

	public void setSystemProperty(String key, Object value)
	{
		systemProperties.put(key, value);
	}

	public String toString()
	{
		return "{Session - " + hashId + "}";
	}
}
