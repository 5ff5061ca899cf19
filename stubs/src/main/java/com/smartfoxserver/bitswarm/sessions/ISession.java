// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.sessions;

public interface ISession
{
	String getHashId();
	String getAddress();
	Object getSystemProperty(String key);
	void setSystemProperty(String key, Object value);
}
