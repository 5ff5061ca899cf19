// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.v2;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.core.SFSEvent;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.entities.managers.IUserManager;

import java.time.Duration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.server.Server;

public class SmartFoxServer
{
	private static final SmartFoxServer instance = new SmartFoxServer();

	private final long startTime = System.currentTimeMillis();
	private final Zone zone = new Zone("Lobby");
	private final ConcurrentMap<ISession, User> usersBySession = new ConcurrentHashMap<ISession, User>();
	private final EventManager eventManager = new EventManager();
	// The licence manager: it has no members, so every licence query through it is refused.
	private final Object lsManager = new Object();
	private final ScheduledExecutorService taskScheduler = Executors.newSingleThreadScheduledExecutor(r ->
	{
		Thread thread = new Thread(r, "TaskScheduler");
		thread.setDaemon(true);
		return thread;
	});
	private volatile Server httpServer;

	public static SmartFoxServer getInstance()
	{
		return instance;
	}

	public IUserManager getUserManager()
	{
		return usersBySession::get;
	}

	/**
	 * Logs in a user of the one zone for the session.
	 */
	public void login(ISession session, String userName)
	{
		usersBySession.put(session, new User(userName, zone));
	}

	public DefaultSessionManager getSessionManager()
	{
		return BitSwarmEngine.getInstance().getSessionManager();
	}

	public ScheduledExecutorService getTaskScheduler()
	{
		return taskScheduler;
	}

	public Server getHttpServer()
	{
		return httpServer;
	}

	public void setHttpServer(Server httpServer)
	{
		this.httpServer = httpServer;
	}

	public EventManager getEventManager()
	{
		return eventManager;
	}

	public String getVersion()
	{
		return "stand-in";
	}

	public Duration getUptime()
	{
		return Duration.ofMillis(System.currentTimeMillis() - startTime);
	}

	public Object getLSManager()
	{
		return lsManager;
	}

	/**
	 * Prints each event in place of the zone code that would handle it.
	 */
	public static class EventManager
	{
		public void dispatchEvent(SFSEvent event)
		{
			System.out.println("Event: " + event);
		}
	}
}
