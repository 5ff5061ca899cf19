// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.core.security;

import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;

public interface IConnectionFilter
{
	void validateAndAddAddress(String address) throws RefusedAddressException;
}
