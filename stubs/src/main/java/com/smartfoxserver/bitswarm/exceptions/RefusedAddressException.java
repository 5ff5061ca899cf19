// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.exceptions;

public class RefusedAddressException extends Exception
{
	private static final long serialVersionUID = 1L;

	public RefusedAddressException(String message)
	{
		super(message);
	}
}
