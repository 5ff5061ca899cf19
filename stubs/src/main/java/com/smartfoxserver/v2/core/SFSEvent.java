// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.v2.core;

import java.util.Map;

public class SFSEvent
{
	private final SFSEventType type;
	private final Map<ISFSEventParam, Object> params;

	public SFSEvent(SFSEventType type, Map<ISFSEventParam, Object> params)
	{
		this.type = type;
		this.params = params;
	}

	public String toString()
	{
		return "{SFSEvent - " + type + ", " + params + "}";
	}
}
