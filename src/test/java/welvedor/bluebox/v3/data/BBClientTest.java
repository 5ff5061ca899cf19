/*
 * Exercises a client's message queue on its own: taking the queue empties it and counts the bytes
 * written, and queue usage is reported as a percentage. An overflowing queue leaves a termination
 * mark that neither time setter can clear.
 */
package welvedor.bluebox.v3.data;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import welvedor.bluebox.v3.BBConnectionManager;

public class BBClientTest
{
	private final BBClient client = new BBClient(null, "127.0.0.1");

	@BeforeClass
	public static void initConnectionManager()
	{
		BBConnectionManager.getInstance().init();
	}

	@Test
	public void takingTheQueueEmptiesIt()
	{
		client.enqueueMessage(new byte[] { 1 });
		client.enqueueMessage(new byte[] { 2, 3 });

		assertEquals(2, client.getMessagesInQueue(true).size());
		assertEquals(0, client.getMessageQueueSize());
		// The two messages hold 1 + 2 bytes, so 3 bytes are counted as written.
		assertEquals(3, client.getWrittenBytes());
	}

	@Test
	public void terminationMarkIsStickyForBothSetters()
	{
		// i runs from 0 to 120, giving 121 messages; the 121st overflows the 120-message queue and
		// marks the client.
		for (int i = 0; i <= 120; i++)
			client.enqueueMessage(new byte[] { 1 });
		long requestTime = client.getLastRequestTime();

		client.setLastActivityTime(System.currentTimeMillis());
		client.setLastRequestTime(requestTime + 1000);
		assertEquals(-1, client.getLastActivityTime());
		assertEquals(requestTime, client.getLastRequestTime());
		// The refused message is not queued, so the queue stays full at 120.
		assertEquals(120, client.getMessageQueueSize());
	}

	@Test
	public void packetQueueReportsPercentageUsed()
	{
		for (int i = 0; i < 30; i++)
			client.enqueueMessage(new byte[] { 1 });

		// 30 messages in a queue of at most 120 gives 30 / 120 = 25 percent.
		assertEquals(25.0f, client.getPacketQueue().getPercentageUsed(), 0.0f);
	}
}
