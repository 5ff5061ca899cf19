// Stand-in for the host game server's API, not the real server.
package com.smartfoxserver.bitswarm.core;

import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.events.IEvent;
import com.smartfoxserver.bitswarm.events.IEventListener;
import com.smartfoxserver.bitswarm.sessions.DefaultSessionManager;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.BlueBoxService;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.v2.SmartFoxServer;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BitSwarmEngine
{
	private static final BitSwarmEngine instance = new BitSwarmEngine();

	private final DefaultSessionManager sessionManager = new DefaultSessionManager();
	private final BlueBoxService blueBoxService = new BlueBoxService();
	private final ConcurrentMap<String, List<IEventListener>> listeners = new ConcurrentHashMap<String, List<IEventListener>>();
	private final SocketAcceptor socketAcceptor = new SocketAcceptor();
	private final SocketReader socketReader = new SocketReader();

	public static BitSwarmEngine getInstance()
	{
		return instance;
	}

	public DefaultSessionManager getSessionManager()
	{
		return sessionManager;
	}

	public Object getServiceByName(String name)
	{
		return "blueBoxEngine".equals(name) ? blueBoxService : null;
	}

	public void addEventListener(String type, IEventListener listener)
	{
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<IEventListener>()).add(listener);
	}

	public void dispatchEvent(String type, IEvent event)
	{
		for (IEventListener listener : listeners.getOrDefault(type, Collections.<IEventListener>emptyList()))
			listener.handleEvent(event);
	}

	public SocketAcceptor getSocketAcceptor()
	{
		return socketAcceptor;
	}

	public SocketReader getSocketReader()
	{
		return socketReader;
	}

	public static class SocketAcceptor
	{
		/**
		 * Accepts every address.
		 */
		public IConnectionFilter getConnectionFilter()
		{
			return address -> {};
		}
	}

	public static class SocketReader
	{
		private final IOHandler ioHandler = new IOHandler();

		public IOHandler getIOHandler()
		{
			return ioHandler;
		}
	}

	/**
	 * The whole server logic of the stand-in: the first packet of a session logs in a user named
	 * by its text and is answered with the session's hash id; later packets are echoed.
	 */
	public static class IOHandler
	{
		public void onDataRead(ISession session, byte[] data)
		{
			SmartFoxServer sfs = SmartFoxServer.getInstance();
			byte[] answer = data;

			if (sfs.getUserManager().getUserBySession(session) == null)
			{
				sfs.login(session, new String(data, StandardCharsets.UTF_8));
				answer = session.getHashId().getBytes(StandardCharsets.UTF_8);
			}

			// Written the way the host writes to a BlueBox session
			((IBBClient) session.getSystemProperty("bbClient")).enqueueMessage(answer);
		}
	}
}
