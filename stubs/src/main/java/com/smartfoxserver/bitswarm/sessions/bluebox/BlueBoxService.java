// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.sessions.bluebox;

public class BlueBoxService
{
	private final BlueBoxStats bbStats = new BlueBoxStats();

	public BlueBoxStats getBbStats()
	{
		return bbStats;
	}
}
