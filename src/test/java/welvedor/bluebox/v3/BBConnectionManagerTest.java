/*
 * Checks two rules of the shared client registry: adding a second client under an id already held
 * throws IllegalStateException and keeps the first client, and removing a list of ids passes over
 * unknown ids while still removing known ones.
 */
package welvedor.bluebox.v3;

import static org.junit.Assert.*;

import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import welvedor.bluebox.v3.data.BBClient;

public class BBConnectionManagerTest
{
	private final BBConnectionManager manager = (BBConnectionManager) BBConnectionManager.getInstance();

	@BeforeClass
	public static void initConnectionManager()
	{
		// The registry is one shared instance, so it is initialised once for the class rather than
		// before each test.
		BBConnectionManager.getInstance().init();
	}

	@Test
	public void secondClientWithTheSameIdIsRefused()
	{
		IBBClient first = new BBClient(null, "127.0.0.1");
		manager.addClient("same-id", first);
		try
		{
			manager.addClient("same-id", new BBClient(null, "127.0.0.1"));
			fail();
		}
		catch (IllegalStateException expected)
		{
		}
		assertSame(first, manager.getClient("same-id"));
		// Removing the id afterwards leaves the shared registry free for any later test that uses
		// the same id.
		manager.removeClient("same-id");
	}

	@Test
	public void removeClientsSkipsUnknownIds()
	{
		manager.addClient("known-id", new BBClient(null, "127.0.0.1"));
		manager.removeClients(Arrays.asList("unknown-id", "known-id"));
		assertNull(manager.getClient("known-id"));
	}
}
