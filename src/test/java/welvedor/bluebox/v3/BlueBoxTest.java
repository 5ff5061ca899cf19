/*
 * Drives the BlueBox protocol over real HTTP through the served filter and servlet, using requests
 * of the form session|command|data. connect gives a 32-hex-digit id, data answers with an empty
 * body, and poll answers poll|<Base64> or poll|null. Some tests also reach into the registry and
 * the session manager to check what a request left behind.
 */
package welvedor.bluebox.v3;

import static org.junit.Assert.*;
import static welvedor.ServedServlets.*;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The BlueBox jobs through the served filter and servlet.
 */
public class BlueBoxTest
{
	@Test
	public void handshakeRegistersTheClient() throws Exception
	{
		assertNotNull(BBConnectionManager.getInstance().getClient(connect()));
	}

	@Test
	public void dataIsAnsweredOnPollAndMerged() throws Exception
	{
		String id = connect();
		// The first packet of a session logs in a user named by its text, and the answer queued
		// for it is the session's hash id, which the poll then returns.
		assertEquals("", data(id, "alice"));
		assertEquals(BBConnectionManager.getInstance().getClient(id).getSession().getHashId(), polled(id));

		data(id, "one");
		data(id, "two");
		// Two data posts before one poll are expected to come back joined in order: "one" then
		// "two" read as "onetwo".
		assertEquals("onetwo", polled(id));
	}

	private static CompletableFuture<String> pollLater(String id)
	{
		return CompletableFuture.supplyAsync(() ->
		{
			try
			{
				return polled(id);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void longPollWaitsForDataOrTimesOut() throws Exception
	{
		String id = connect();
		data(id, "bob");
		// Taking the login answer first empties the queue, so the next poll has nothing to return
		// and must wait.
		polled(id);

		CompletableFuture<String> poll = pollLater(id);
		Thread.sleep(500);
		// Half a second with no data must leave the poll unanswered, so the request is being held.
		assertFalse(poll.isDone());
		data(id, "late");
		assertEquals("late", poll.get(5, TimeUnit.SECONDS));

		// A second poll releases the one that waits; the second then times out empty.
		long start = System.currentTimeMillis();
		CompletableFuture<String> first = pollLater(id);
		Thread.sleep(500);
		CompletableFuture<String> second = pollLater(id);
		assertNull(first.get(5, TimeUnit.SECONDS));
		assertNull(second.get(25, TimeUnit.SECONDS));
		// The clock starts before the first poll, and the second poll starts 500 ms later. An
		// elapsed time of at least 20000 ms means the second poll was held until its timeout
		// before giving its empty answer.
		assertTrue(System.currentTimeMillis() - start >= 20000);
	}

	@Test
	public void disconnectEndsTheSession() throws Exception
	{
		String id = connect();
		assertEquals("", bluebox(id + "|disconnect|null"));
		// After disconnect the id is unknown, so it gets the same err01|null answer as an id that
		// never existed.
		assertEquals("err01|null", bluebox(id + "|poll|null"));
	}

	@Test
	public void unknownSessionIsAnError() throws Exception
	{
		assertEquals("err01|null", data("0123456789abcdef0123456789abcdef", "x"));
	}

	@Test
	public void overloadedClientIsDroppedAndLostSessionRemovesItsClient() throws Exception
	{
		String id = connect();
		IBBClient client = BBConnectionManager.getInstance().getClient(id);
		ISession session = client.getSession();

		for (int i = 0; i < 120; i++)
			client.enqueueMessage(new byte[] { 1 });
		// 120 queued messages still leave the client live; the 121st sets its last activity time
		// to -1.
		assertNotEquals(-1, client.getLastActivityTime());
		client.enqueueMessage(new byte[] { 1 });
		assertEquals(-1, client.getLastActivityTime());

		long start = System.currentTimeMillis();
		// The client does not leave the registry during enqueueMessage itself, so the loop checks
		// every 100 ms for up to 7 seconds.
		while (BBConnectionManager.getInstance().getClient(id) != null && System.currentTimeMillis() - start < 7000)
			Thread.sleep(100);
		assertNull(BBConnectionManager.getInstance().getClient(id));
		assertNull(BitSwarmEngine.getInstance().getSessionManager().getLocalSessionByHash(session.getHashId()));

		String other = connect();
		BitSwarmEngine.getInstance().getSessionManager().terminateSession(BBConnectionManager.getInstance().getClient(other).getSession());
		// terminateSession raises sessionLost on the calling thread, so the client must already be
		// gone when the call returns.
		assertNull(BBConnectionManager.getInstance().getClient(other));
	}

	@Test
	public void filterRefusesPostWithoutDataAndIgnoresCommandsWithoutSession() throws Exception
	{
		// The form has no sfsHttp field, so the filter refuses it with HTTP 500.
		assertEquals(500, post("/BlueBox/BlueBox.do", "application/x-www-form-urlencoded", "x=1".getBytes()).getResponseCode());

		List<IBBClient> before = BBConnectionManager.getInstance().getAllClients();
		assertEquals("", bluebox("null|poll|null"));
		// This passes only if every client present after the request was already there before, so
		// a command without a session created no client.
		assertTrue(before.containsAll(BBConnectionManager.getInstance().getAllClients()));
	}
}
