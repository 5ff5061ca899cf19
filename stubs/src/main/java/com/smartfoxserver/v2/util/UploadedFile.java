// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.v2.util;

public class UploadedFile
{
	private final String originalName;
	private final String tempFilePath;

	public UploadedFile(String originalName, String tempFilePath)
	{
		this.originalName = originalName;
		this.tempFilePath = tempFilePath;
	}

	public String getOriginalName()
	{
		return originalName;
	}

	public String toString()
	{
		return "{UploadedFile - " + originalName + ", " + tempFilePath + "}";
	}
}
