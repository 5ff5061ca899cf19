/*
 * Read-only view of a client's queue fill level for the engine's packet-queue interface. It
 * carries a size and a limit fixed at construction. Every method other than the size and
 * percentage getters throws UnsupportedOperationException.
 */
package welvedor.bluebox.v3.data;

import com.smartfoxserver.bitswarm.data.IPacket;
import com.smartfoxserver.bitswarm.exceptions.MessageQueueFullException;
import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.IPacketQueuePolicy;

public class BBPacketQueue implements IPacketQueue
{
	private int size, maxSize;
	private static final String MSG_UNSUPPORTED = "Not supported by this implementation";
	
	public BBPacketQueue(int size, int maxSize)
	{
		this.size = size;
		this.maxSize = maxSize;
	}


	public int getSize()
	{
		return size;
	}


	public int getMaxSize()
	{
		return maxSize;
	}


	public float getPercentageUsed()
	{
		// The cast makes this a float division: a size of 30 out of 120 gives 3000 / 120 = 25.0,
		// and a limit of 0 yields infinity or NaN instead of an exception.
		return (float)(size * 100)/maxSize;
	}


	public void clear()
	{
		throw new UnsupportedOperationException(MSG_UNSUPPORTED);
	}


	public IPacketQueuePolicy getPacketQueuePolicy()
	{
		throw new UnsupportedOperationException(MSG_UNSUPPORTED);
	}


	public boolean isEmpty()
	{
		throw new UnsupportedOperationException(MSG_UNSUPPORTED);
	}


	public boolean isFull()
	{
		throw new UnsupportedOperationException(MSG_UNSUPPORTED);
	}


	public IPacket peek()
	{
		throw new UnsupportedOperationException(MSG_UNSUPPORTED);
	}


	public void put(IPacket packet) throws MessageQueueFullException
	{
		throw new UnsupportedOperationException(MSG_UNSUPPORTED);
	}


	public void setMaxSize(int size)
	{
		throw new UnsupportedOperationException(MSG_UNSUPPORTED);
	}


	public void setPacketQueuePolicy(IPacketQueuePolicy policy)
	{
		throw new UnsupportedOperationException(MSG_UNSUPPORTED);
	}


	public IPacket take()
	{
		throw new UnsupportedOperationException(MSG_UNSUPPORTED);
	}
}
