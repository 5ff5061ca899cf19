/*
 * Keeps one process-wide registry of HTTP-tunnelled clients, keyed by session id. init links it to
 * the socket engine: it listens for lost sessions so they leave the registry, picks up the shared
 * stats object, and starts a timer task that ends clients silent for longer than the ping timeout.
 * Clients join through addClient during the handshake. They leave through the listener, the timer
 * or the remove methods, and all of these paths share the one concurrent map.
 */
package welvedor.bluebox.v3;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.events.IEvent;
import com.smartfoxserver.bitswarm.events.IEventListener;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.BlueBoxService;
import com.smartfoxserver.bitswarm.sessions.bluebox.BlueBoxStats;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.SmartFoxServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BBConnectionManager implements IBBConnectionManager
{
	// Time (in milliseconds) without pings after which a client is disposed 
	private static final int MAX_PING_TIME = 26000;
	/**
	 * Period of the disposer task in seconds, so an idle client is dropped between 26 and about 31
	 * seconds after its last activity.
	 */
	private static final int DISPOSER_TASK_INTERVAL = 5;

	private static final IBBConnectionManager instance = new BBConnectionManager(); 

	private final Logger logger = LoggerFactory.getLogger(BBConnectionManager.class);
	private final ConcurrentMap<String, IBBClient> bbConnectionsById;
	private volatile boolean inited = false;
	
	// Core handles
	private BitSwarmEngine bitSwarm;
	private BlueBoxStats bbStats;
	
	private final class StaleClientDisposerTask implements Runnable
	{
		public void run()
		{
			final long now = System.currentTimeMillis();
			
			// The concurrent map's iterator is weakly consistent, so removing entries inside this
			// loop throws no ConcurrentModificationException. Example: last activity at 1000 and
			// now at 27001 gives 27000 < 27001, so the client is removed. A client flagged with -1
			// in BBClient always passes, because 25999 is below any current clock value.
			for (IBBClient client : bbConnectionsById.values()) // sync not needed
			{
				try
				{
					if (client.getLastActivityTime() + MAX_PING_TIME < now)
					{
						bbConnectionsById.remove(client.getSessionId());
						
						// Remove the IO Session
						((DefaultSessionManager)bitSwarm.getSessionManager()).terminateSession(client.getSession());
						
						if (logger.isDebugEnabled())
							logger.debug("Disconnect idle BlueBox client: " + client + ", no ping received in "+ (MAX_PING_TIME / 1000) + " seconds" );	

					}
				}
				catch (Exception e)
				{
					// A failure on one client is logged and the loop goes on with the remaining
					// clients.
					logger.warn("Unexpected while removing BlueBox client: " + client + ", " + e);
				}
			}
		}
		
	}
	
	private final class IdleEventListener implements IEventListener
	{
		public void handleEvent(IEvent event)
		{
			ISession session = (ISession) event.getParameter("session");
			// The handshake attaches the client to its session under this key; sessions without
			// one yield null and are ignored.
			IBBClient bbClient = (IBBClient) session.getSystemProperty("bbClient");
			
			if (bbClient != null)
			{
				bbConnectionsById.remove(bbClient.getSessionId());
			}
		}
	}
	
	
	public static IBBConnectionManager getInstance()
	{
		return instance;
	}
	
 	
	private BBConnectionManager()
	{
		bbConnectionsById = new ConcurrentHashMap<String, IBBClient>();
	}
	
	
	public void init() 
	{
		// Once a call has completed, later calls do nothing, so the listener and the disposer task
		// are set up only once.
		if (!inited)
		{
			bitSwarm = BitSwarmEngine.getInstance(); 
			
			// Add an Idle Listener to remove idle Clients
			bitSwarm.addEventListener("sessionLost", new IdleEventListener());
			
			BlueBoxService bbService = (BlueBoxService)bitSwarm.getServiceByName("blueBoxEngine");
			bbStats = bbService.getBbStats();
			
			// Launch Stale client disposer task 
			SmartFoxServer.getInstance().getTaskScheduler().scheduleAtFixedRate(new StaleClientDisposerTask(), 0, DISPOSER_TASK_INTERVAL, TimeUnit.SECONDS);
			inited = true;
		}
	}
	

	public void addClient(String sessionId, IBBClient client)
	{
		// putIfAbsent checks and inserts in one atomic step. On a clash the earlier client stays
		// registered and the caller gets an IllegalStateException naming both.
		IBBClient shouldBeNull = bbConnectionsById.putIfAbsent(sessionId, client);
		
		if (shouldBeNull != null)
			throw new IllegalStateException(String.format("A session already exists with this id: %s, Old session: %s", sessionId, shouldBeNull));
	}


	public List<IBBClient> getAllClients()
	{
		// Returns a snapshot list; changing it does not touch the registry.
		return new ArrayList<IBBClient>(bbConnectionsById.values());
	}
	

	public int getClientCount()
	{
		return bbConnectionsById.size();
	}

	
	public IBBClient getClient(String sessionId)
	{
		return bbConnectionsById.get(sessionId);
	}


	public BlueBoxStats getBBStats() 
	{
		return bbStats;
	}


	public void handleClientDisconnection( IBBClient client )
	{
	}


	public void removeClient(String sessionId)
	{
		bbConnectionsById.remove(sessionId);
	}


	public void removeClients(List<String> clients)
	{
		IBBClient client = null; 
		
		for (String sessionId : clients)
		{
			// Each id is removed on its own, an unknown id only produces a warning, and an empty
			// list does nothing.
			client = bbConnectionsById.remove(sessionId);
			
			if (client != null)
			{
				logger.info("BBox session closed: " + client );
			}
			else
			{
				logger.warn("BBox session not found on close: " + sessionId);
			}
		}
	}
}
