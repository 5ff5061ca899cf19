/*
 * Holds the state of one tunnelled client: a bounded queue of outgoing packets, activity times
 * read by the connection manager's idle disposer, byte counters, and the suspended long-poll
 * request waiting for data. Producers call enqueueMessage, which wakes the suspended request, and
 * the poll side then drains the queue with getMessagesInQueue(true). A full queue flags the client
 * for removal by setting its activity time to -1.
 */
package welvedor.bluebox.v3.data;

import com.smartfoxserver.bitswarm.sessions.IPacketQueue;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.util.MD5;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jetty.continuation.Continuation;

import welvedor.bluebox.v3.BBConnectionManager;

/**
 * The in-memory representation of an HTTP Client
 */
public class BBClient implements IBBClient
{
	// Max number of messages enqueued before the client is marked for termination
	private static final int MAX_QUEUE_SIZE = 120;	

	private static final SecureRandom RANDOM = new SecureRandom();

	private ISession session;
	private String sessionId;
	private long creationTime;
	private volatile long lastActivityTime;
	private volatile long lastRequestTime;
	private long readBytes;
	private long writtenBytes;

	private LinkedList<byte[]> messageOutQueue;
	
	private String ipAddress;
	
	// Request suspended waiting for data from server
	private volatile Continuation suspendedRequest;
	
	// Cache
	private IBBConnectionManager connectionManager;
	
	public BBClient(ISession session, String remoteAddress)
	{
		this.session = session;
		connectionManager = BBConnectionManager.getInstance();
		
		ipAddress = remoteAddress;
		creationTime = System.currentTimeMillis();
		
		lastRequestTime = creationTime;
		lastActivityTime = creationTime;
		// The id hashes the address, the creation time and a random token, so two clients from one
		// address in the same millisecond still get different ids.
		sessionId = MD5.getInstance().getHash(remoteAddress + String.valueOf(creationTime) + randomToken());
		
		messageOutQueue = new LinkedList<byte[]>();
	}

	private static String randomToken()
	{
		// Sixteen random bytes give 32 hex characters. %02x prints a byte as its unsigned value,
		// so -1 becomes ff and each byte always yields two characters.
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		
		return sb.toString();
	}

	public void clearMessageQueue()
	{
		synchronized (messageOutQueue)
		{
			messageOutQueue.clear();
		}
	}


	public void enqueueMessage(byte[] data)
	{
		synchronized (messageOutQueue)
		{
			// Example: with 120 packets queued, the 121st is dropped and the client is flagged.
			// The activity setters ignore negative values, so the flag stays until the disposer
			// removes the client.
			if (messageOutQueue.size() >= MAX_QUEUE_SIZE)
			{
				lastActivityTime = -1;	// This client should be terminated
				return;
			}

			messageOutQueue.addLast(data);
			readBytes += data.length;
			connectionManager.getBBStats().addWrittenPacket( data.length );
		}

		// The volatile field is read once so that the null check and resume act on the same
		// request, and the resume happens after the queue lock is released.
		Continuation request = suspendedRequest;
		if (request != null)
		{
			request.resume();	
		}
	}


	public long getCreationTime()
	{
		return creationTime;
	}


	public String getIpAddress()
	{
		return ipAddress;
	}


	public long getLastActivityTime()
	{
		return lastActivityTime;
	}

	
	public long getLastRequestTime()
	{
		return lastRequestTime;
	}


	public int getMessageQueueSize()
	{
		return messageOutQueue.size();
	}

	public List<byte[]> getMessagesInQueue()
	{
		return getMessagesInQueue(false);
	}
	
	/*
	 * Returns a copy of the current message queue.
	 * The queue is cleared from messages if specified.
	 */
	public List<byte[]> getMessagesInQueue(boolean getAndRemove)
	{
		List<byte[]> copyOfQueue = null;

		synchronized (messageOutQueue)
		{
			// Copying and clearing happen under one lock, so a packet enqueued meanwhile is
			// neither lost nor returned twice. Example: draining packets of 10, 20 and 5 bytes
			// adds 35 to writtenBytes.
			copyOfQueue = new ArrayList<byte[]>(messageOutQueue);
			
			if (getAndRemove)
			{
				messageOutQueue.clear();
				
				for ( byte[] packet : copyOfQueue ) 
				   writtenBytes += packet.length;
			}
		}
		return copyOfQueue;
	}


	public ISession getSession()
	{
		return session;
	}


	public String getSessionId()
	{
		return sessionId;
	}


	public Continuation getSuspendedRequest()
	{
		return suspendedRequest;
	}


	public void setLastActivityTime(long value)
	{
		if (lastActivityTime < 0) return;
		lastActivityTime = value;
	}


	public void setLastRequestTime(long value)
	{
		if (lastActivityTime < 0) return;
		lastRequestTime = value;
	}


	public long getReadBytes()
	{
		return readBytes;
	}


	public long getWrittenBytes()
	{
		return writtenBytes;
	}


	public IPacketQueue getPacketQueue()
	{
		// The returned queue is a snapshot of the current size and limit and does not follow later
		// changes.
		return new BBPacketQueue( getMessageQueueSize(), MAX_QUEUE_SIZE );
	}


	public void setSession(ISession session)
	{
		throw new UnsupportedOperationException("Not implemented");
	}


	public void setSuspendedRequest(Continuation suspendedRequest)
	{
		// A new poll releases the one still suspended.
		if (suspendedRequest != null && this.suspendedRequest != null && suspendedRequest != this.suspendedRequest)
		{
			this.suspendedRequest.resume();
		}

		this.suspendedRequest = suspendedRequest;
	}
	
	
	public String toString()
	{
		return String.format("{BBClient - %s, %s}", session, sessionId);
	}
}
