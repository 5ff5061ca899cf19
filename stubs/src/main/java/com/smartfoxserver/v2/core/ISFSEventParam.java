// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.v2.core;

public interface ISFSEventParam
{
}
