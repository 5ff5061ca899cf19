/*
 * Checks the text codec for the pipe-separated request and reply lines. A request must have
 * exactly three fields, and a literal "null" field becomes Java null. Replies leave out the
 * session id, and data travels as Base64.
 */
package welvedor.bluebox.v3.protocol;

import static org.junit.Assert.*;

import org.junit.Test;

import welvedor.bluebox.v3.data.BBMessage;
import welvedor.bluebox.v3.data.IBBMessage;

public class BBMessageCodecTest
{
	private final BBMessageCodec codec = new BBMessageCodec();

	@Test
	public void nullFieldsDecodeToNull() throws Exception
	{
		IBBMessage message = codec.decode("null|null|null");
		assertNull(message.getSessionId());
		assertNull(message.getCommand());
		assertNull(message.getMessage());
	}

	@Test
	public void requestsOfTwoOrFourFieldsAreRejected()
	{
		// A request needs exactly three fields, so both a shorter and a longer line must throw
		// BBProtocolException.
		for (String request : new String[] { "id|poll", "id|poll|null|x" })
		{
			try
			{
				codec.decode(request);
				fail(request);
			}
			catch (BBProtocolException expected)
			{
			}
		}
	}

	@Test
	public void connectReplyCarriesOnlyTheSessionId()
	{
		// A connect reply puts the session id where data would go and drops the payload bytes.
		assertEquals("connect|abc", codec.encode(new BBMessage("abc", "connect", new byte[] { 1 })));
	}

	@Test
	public void dataRoundTrip() throws Exception
	{
		byte[] data = { 0, -1, 62, 63, 10 };
		String encoded = codec.encode(new BBMessage("abc", "data", data));
		assertEquals("data|AP8+Pwo=", encoded);

		// A data reply has no session id, so putting "abc|" in front turns it back into a
		// three-field request.
		IBBMessage decoded = codec.decode("abc|" + encoded);
		assertEquals("abc", decoded.getSessionId());
		assertEquals("data", decoded.getCommand());
		assertArrayEquals(data, decoded.getMessage());
	}
}
