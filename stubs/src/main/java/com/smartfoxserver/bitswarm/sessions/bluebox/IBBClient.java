// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import com.smartfoxserver.bitswarm.sessions.ISession;

import java.util.List;

import org.eclipse.jetty.continuation.Continuation;

public interface IBBClient
{
	String getSessionId();
	ISession getSession();
	String getIpAddress();
	void enqueueMessage(byte[] data);
	int getMessageQueueSize();
	List<byte[]> getMessagesInQueue(boolean getAndRemove);
	long getLastActivityTime();
	void setLastActivityTime(long value);
	void setLastRequestTime(long value);
	void setSuspendedRequest(Continuation suspendedRequest);
}
