// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import java.util.List;

public interface IBBConnectionManager
{
	void init();
	void addClient(String sessionId, IBBClient client);
	IBBClient getClient(String sessionId);
	void removeClient(String sessionId);
	List<IBBClient> getAllClients();
	int getClientCount();
	BlueBoxStats getBBStats();
}
