// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.v2.entities;

public class Zone
{
	private final String name;

	public Zone(String name)
	{
		this.name = name;
	}

	/**
	 * The system property sfs.allowUploads, read when asked.
	 */
	public boolean isUploadEnabled()
	{
		return Boolean.getBoolean("sfs.allowUploads");
	}

	public String toString()
	{
		return "{Zone - " + name + "}";
	}
}
