// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.sessions;

import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.exceptions.MessageQueueFullException;

public interface IPacketQueue
{
	IPacket peek();
	IPacket take();
	void put(IPacket packet) throws MessageQueueFullException;
	void clear();
	int getSize();
	int getMaxSize();
	void setMaxSize(int size);
	float getPercentageUsed();
	boolean isEmpty();
	boolean isFull();
	IPacketQueuePolicy getPacketQueuePolicy();
	void setPacketQueuePolicy(IPacketQueuePolicy policy);
}
