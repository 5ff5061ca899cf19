// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.v2.entities.managers;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.entities.User;

public interface IUserManager
{
	User getUserBySession(ISession session);
}
