// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.sessions;

public interface IPacketQueuePolicy
{
}
