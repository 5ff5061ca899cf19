// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.v2.entities;

public class User
{
	private final String name;
	private final Zone zone;

	public User(String name, Zone zone)
	{
		this.name = name;
		this.zone = zone;
	}

	public Zone getZone()
	{
		return zone;
	}

	public String toString()
	{
		return "{User - " + name + ", " + zone + "}";
	}
}
