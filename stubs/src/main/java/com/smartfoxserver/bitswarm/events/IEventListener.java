// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.events;

public interface IEventListener
{
	void handleEvent(IEvent event);
}
