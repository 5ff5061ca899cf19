// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.sessions.bluebox;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the packets and bytes that pass through BlueBox.
 */
public class BlueBoxStats
{
	private final AtomicLong readPackets = new AtomicLong();
	private final AtomicLong readBytes = new AtomicLong();
	private final AtomicLong writtenPackets = new AtomicLong();
	private final AtomicLong writtenBytes = new AtomicLong();

	public void addReadPacket(int size)
	{
		readPackets.incrementAndGet();
		readBytes.addAndGet(size);
	}

	public void addWrittenPacket(int size)
	{
		writtenPackets.incrementAndGet();
		writtenBytes.addAndGet(size);
	}
}
