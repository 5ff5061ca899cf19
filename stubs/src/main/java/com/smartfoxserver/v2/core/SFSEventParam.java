// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.v2.core;

public enum SFSEventParam implements ISFSEventParam
{
	ZONE, USER, UPLOAD_FILE_LIST, UPLOAD_HTTP_PARAMS
}
