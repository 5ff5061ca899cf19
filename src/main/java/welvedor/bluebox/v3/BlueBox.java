/*
 * Bridges HTTP requests to the BitSwarm socket layer, so a client can exchange data through
 * repeated POSTs instead of a socket. Each POST carries a message already stored as a request
 * attribute. Its session id selects a registered client, and its command either long-polls for
 * queued outbound data, removes the client, or hands the payload to BitSwarm's IO handler as if it
 * had been read from a socket. A poll that finds the client's queue empty is suspended with a
 * Jetty continuation and answered later with the joined queue or an empty poll. A GET with one
 * matching parameter name returns a hidden block of server details built from values unpacked in
 * init.
 */
package welvedor.bluebox.v3;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.managers.IUserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welvedor.bluebox.v3.data.BBMessage;
import welvedor.bluebox.v3.data.IBBMessage;
import welvedor.bluebox.v3.protocol.BBMessageCodec;
import welvedor.bluebox.v3.protocol.IMessageCodec;

/**
 * A Java servlet simulating a TCP/IP socket like behavior over HTTP.
 * <p>
 * The BlueBox servlet transmits the data to the BitSwarm engine as if a regular socket connection was established with
 * the SmartfoxServer core.
 */
public class BlueBox extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	private final Logger logger = LoggerFactory.getLogger(BlueBox.class);

	/**
	 * Milliseconds a poll stays suspended while nothing is queued; Jetty then expires the
	 * continuation and dispatches the request again.
	 */
	private static final int CONTINUATION_MAX_TIMEOUT = 20000;

	/**
	 * Taken from the singleton in init and used here only for written-packet statistics; doPost
	 * looks clients up through getInstance directly.
	 */
	private IBBConnectionManager connManager;

	/**
	 * Comma-separated fields unpacked from ciau in init. Index 0 is the GET parameter name, and
	 * indices 2 and 3 are the method name and first argument used by getSignature, which index
	 * this array without bounds checks.
	 */
	private String[] localData;
	
	//---------------------------------------------------------------------------------
	
	private static final int[] ciau = new int[]
	{
		245,102,172,100,76,39,179,92,70,38,218,120,186,42,156,23,
		161,94,204,90,250,15,155,71,209,32,200,37,239,42,141,27,
		189,63,250,61,194,112,172,55,183,41,165,79,248,88,227,1,
		177,81,222,99,242,10,145,28,187,6,131,84,149,55,144,20,
		235,71,254,42,140,62,158,110,205,89,234,87,137,4,188,83,
		158,110,148,93,234,13,168,18,205,40,142,16,201,43,77,28,
		254,83,149,59,156,26,149,46,67,30,232,59,197,66,160,90,
		235,75,167,73,129,126,240,92,179,102,87,29,89,12,143,78,
		190,31,218,114,184,77,255,36,42,26,216,32,151,98,241,125,
		243,33,226,107,173,87,217,115,155,45,192,8,71,45,86,15,
		135,20,194,71,165,6,209,64,214,73,213,2,81,22,39,5,
		208,97,223,108,210,67,247,61,145,91,76,25,163,3,175,75,
		254,68,144,106,174,93,135,103,90,26,130,46,82,35,252,53,
		139,116,233,44,158,106,195,90,249,34,134,60,230,38,159,14,
		54,45,61,40,222,14,210,25,110,10,214,41,247,42,225,5,
		135,49,129,4,252,65,211,95,234,3,136,40,74,27,182,7,
		146,69,238,111,32,12,250,42,222,125,175,96,242,69,210,112,
		252,74,213,76,252,57,195,96,61,39,238,78,165,13,134,26,
		231,2,185,105,132,102,128,81,159,63,235,122,144,12,193,96,
		94,7,222,112,183,21,218,47,166,45,238,20,57,43,218,108,
		87,10,212,64,211,49,150,6,171,93,147,93,239,56,156,83,
		143,13,201,107,221,45,168,80,205,101,178,39,204,63,230,78,
		173,53,133,47,211,124,159,75,227,113,145,124,228,72,171,91,
		240,62,173,118,217,107,219,59,199,60,236,47,214,42,110,1,
		228,33,49,27,141,69,233,102,79,22,150,34,199,59,219,93,
		220,121,224,121,129,24,246,113,133,15,150,8,63,52,198,76,
		140,111,216,82,219,5,220,39,209,4,176,70,153,80,182,103,
		239,15,163,2,186,113,239,90,217,58,203,0,251,65,246,65,
		250,106,202,91,65,45,141,97,227,63,176,74,156,80,222,2,
		134,51,236,106,168,74,190,3,189,13,67,34,209,6,130,49,
		157,98,209,80,161,61,77,22,187,103,65,40,202,58,183,5,
		182,29,214,64,228,60,243,87,164,32,140,16,209,35,50,26,
		250,61,224,32,174,120,214,4,207,8,170,54,230,61,144,47,
		159,21,177,124,191,2,145,85,128,51,128,55,188,41,198,55,
		251,38,154,5,233,4,171,116,126,57,159,83,250,83,143,47,
		126,30,83,28,135,112,249,78,146,31,193,84,68,41,169,12,
		127,33,200,45,215,25,233,27,157,115,149,49,252,38,79,22,
		139,68,178,47,164,9,53,15,253,119,167,86,218,71,142,92,
		176,55,152,62,246,35,224,58,217,61,230,64,245,117,225,100,
		194,16,130,42,223,2,195,58,251,119,187,37,189,25,64,51,
		185,44,93,12,181,110,206,29,212,27,196,10,249,97,223,4,
		40,4,204,110,202,112,135,0,231,125,181,61,226,119,227,94,
		198,117,236,108,249,89,244,34,151,11,87,23,247,82,133,62,
		76,41,142,86,188,126,183,51,244,85,176,91,235,16,185,49,
		249,16,239,51,170,15,170,118,253,94,160,126,217,17,187,103,
		151,36,187,31,177,62,249,7,208,25,128,18,142,34,135,5,
		177,65,217,62,253,86,184,78,202,18,131,114,210,57,141,12,
		181,13,160,67,192,52,250,76,198,39,154,9,195,43,177,6,
		233,36,141,91,186,118,155,66,227,58,214,29,250,84,160,16,
		228,4,186,56,229,104,171,25,253,120,218,70,196,34,145,28,
		193,126,157,4,141,45,190,47,157,61,131,95,208,54,62,43,
		161,110,229,56,189,100,99,16,140,5,184,30,175,84,184,51,
		214,87,126,13,73,41,214,78,142,52,253,72,248,21,150,8,
		165,64,222,93,198,126,126,97,136,43,141,41,131,16,231,49,
		239,45,209,13,194,35,133,83,216,106,196,79,230,79,201,71,
		201,22,228,45,148,25,206,7,233,26,166,62,181,98,155,43,
		174,23,245,28,247,54,223,25,189,67,177,26,237,83,127,126,
		157,63,209,5,250,105,218,35,174,105,240,91,242,72,74,27,
		159,76,205,46,133,39,143,21,249,52,234,80,150,19,64,54,
		58,39,81,27,246,92,242,60,215,88,253,44,55,46,151,93,
		241,76,160,75,170,26,141,89,236,18,131,107,219,99,175,83,
		126,41,136,109,223,102,177,60,195,89,230,68,175,7,198,66,
		207,122,83,26,248,33,212,93,237,22,208,87,246,117,181,118,
		126,123,188,79,177,106,219,63,225,95,136,16,235,72,206,110,
		255,109,198,114,168,85,135,35,164,109,169,111,196,88,185,122,
		162,102,59,56,245,103,55,50,233,29,191,55,153,89,166,24,
		255,23,184,18,240,1,205,70,130,116,184,93,224,47,163,115,
		138,48,155,82,64,36
	};
	
	/**
	 * One codec instance shared by all requests to turn outbound messages into the raw text
	 * written to the response.
	 */
	private static final IMessageCodec codec = new BBMessageCodec();

	//---------------------------------------------------------------------------------

	public void init(ServletConfig cfg) throws ServletException
	{
		super.init(cfg);
		
		// Must run before any request is served, since doGet and getSignature read localData;
		// String.split drops trailing empty fields, which would shorten the array.
		localData = ciadelaLaCiau().split("\\,");

		if (logger.isDebugEnabled())
			logger.debug("BlueBox servlet inited");

		connManager = BBConnectionManager.getInstance();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// Only parameter names are compared; their values are ignored.
		Collection<?> params = req.getParameterMap().keySet();

		// A request with zero parameters, several parameters or a non-matching name gets an empty
		// response body.
		if (params.size() == 1)
		{
			String theKey = (String) params.iterator().next();

			if (theKey.equals(localData[0]))
			{
				// The signature is written as plain text lines wrapped in a hidden paragraph.
				res.getWriter().println(getSignature());
				res.getWriter().flush();
			}
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();

		// The message comes from a request attribute set before this servlet runs, not from the
		// body; its session id and command drive every branch below.
		IBBMessage msg = (IBBMessage) req.getAttribute(BBConstants.REQUEST_MESSAGE);
		String sessId = msg.getSessionId();

		// Null means the session id is unknown or its client was removed, which leads to the
		// invalid-session reply.
		IBBClient client = BBConnectionManager.getInstance().getClient(sessId);

		// Valid session
		if (client != null)
		{
			// Use Client object for synchronization to avoid concurrent requests
			synchronized (client)
			{
				String cmd = msg.getCommand();

				// -------------------------------------------------------
				// Handle POLL request separately
				// -------------------------------------------------------
				if (cmd.equals(BBConstants.CMD_POLL))
				{
					if (logger.isDebugEnabled()) logger.debug("POLL Req - Session: " + sessId + ", " + req);
					// Polls do not touch lastRequestTime; only data commands refresh it, while a
					// suspending poll refreshes lastActivityTime.
					handlePollingRequest(client, req, res);
				}

				else if (cmd.equals(BBConstants.CMD_DISCONNECT))
				{
					if (logger.isDebugEnabled()) logger.debug("Disconnected Session: " + sessId);
					// A disconnect writes no response body.
					BBConnectionManager.getInstance().removeClient(sessId);
				}

				// -------------------------------------------------------
				// Handle a regular data operation
				// -------------------------------------------------------
				else
				{
					// Update last client request time
					client.setLastRequestTime(System.currentTimeMillis());

					// Send to BitSwarm
					BitSwarmEngine.getInstance().getSocketReader().getIOHandler().onDataRead(client.getSession(), msg.getMessage());
				}
			}

		}

		else
		// Expired client connection
		{
			logger.warn("Invalid request, session expired. Message: " + msg);

			// The reply carries only the invalid-session code, with no session id and no payload.
			IBBMessage outMessage = new BBMessage(null, BBConstants.ERR_INVALID_SESSION, null);
			String rawDataOut = BlueBox.codec.encode(outMessage);

			// Statistics count the characters of the encoded string as the written size.
			connManager.getBBStats().addWrittenPacket(rawDataOut.length());
			out.print(rawDataOut);
			out.flush();
		}

	}

	/**
	 * Handles poll requests from the client.
	 * <p>
	 * Clients issue polls in order to get messages from the server that have been queued. When a new poll request is received,
	 * the queue is used to retrieve the messages. If no messages are found in the queue, the request is suspended using Jetty's
	 * Continuation mechanism. If the continuation is resumed without messages, an empty poll response is sent.
	 */
	private void handlePollingRequest(IBBClient client, HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// Filled by one of the two branches below before flushing; a parked poll returns earlier
		// and never reaches the flush.
		List<byte[]> messageQ = null;

		// Queue empty, check status of continuation object and setup redirect method
		if (client.getMessageQueueSize() == 0)
		{
			Continuation continuation = ContinuationSupport.getContinuation(req);

			if (continuation == null)
			{
				logger.info(String.format("Null Continuation for Client: %s, Req: %s", client, req));
				// Nothing is written, so the client receives an empty response.
				return;
			}

			// Continuation not resumed, this is a regular Polling request
			if (continuation.isInitial())
			{
				// Refresh client object
				long now = System.currentTimeMillis();
				// Recorded so the client shows recent activity while its poll is parked.
				client.setLastActivityTime(now);

				if (logger.isDebugEnabled()) logger.debug("Setting and suspending new continuation: " + continuation);

				// Restart continuation
				client.setSuspendedRequest(continuation);
				// The continuation is stored on the client and timed before suspend. When it is
				// resumed or times out, Jetty dispatches the request again, and isInitial is then
				// false.
				continuation.setTimeout(CONTINUATION_MAX_TIMEOUT);
				continuation.suspend();
				return;
			}

			// Continuation has been resumed and queue is still empty
			else
				messageQ = new ArrayList<byte[]>();
		}

		// Queue contains some messages
		else
		{
			if (logger.isDebugEnabled()) logger.debug("Continuation resumed, queue contains: " + client.getMessageQueueSize() + " messages.");
			// Drains the queued packets for this response.
			messageQ = client.getMessagesInQueue(true);
		}

		// Reset continuation
		client.setSuspendedRequest(null);

		// Create final concatenated message
		if (messageQ != null)
			flushMessageQueue(messageQ, res);
		else
			logger.warn("UNEXPECTED: null message queue, " + client);

	}

	/**
	 * Creates a concatenated message from the given message queue and sends the response to the client
	 */
	private void flushMessageQueue(List<byte[]> messageQ, HttpServletResponse res) throws IOException
	{
		PrintWriter out = res.getWriter();
		byte[] data;

		// No packets means a poll message with null data, which tells the client to poll again.
		if (messageQ.size() == 0)
		{
			data = null;
		}

		else if (messageQ.size() != 1)
		{
			// Create the large byteArray containing the queued packets
			int totalSize = 0;

			// Calc total size
			for (byte[] buffer : messageQ)
			{
				// Example: queued packets of 10, 20 and 5 bytes give a totalSize of 35, then one
				// 35-byte buffer in queue order.
				totalSize += buffer.length;
			}

			ByteBuffer dataBuffer = ByteBuffer.allocate(totalSize);

			// Create data
			for (byte[] buffer : messageQ)
			{
				dataBuffer.put(buffer);
			}

			// The backing array is exactly totalSize long, because the buffer was allocated to
			// that size and completely filled.
			data = dataBuffer.array();
		}

		// Do not do the merge for when only one message is present
		else
		{
			// A single packet is sent as the same array, without a copy.
			data = messageQ.get(0);
		}

		// The session id is left null; only the poll command and the payload are encoded.
		IBBMessage outMessage = new BBMessage(null, BBConstants.CMD_POLL, data);
		String responseRawData = BlueBox.codec.encode(outMessage);

		// Counted in characters of the encoded text, not payload bytes.
		connManager.getBBStats().addWrittenPacket(responseRawData.length());
		out.print(responseRawData);
		out.flush();
	}
	
	
	@SuppressWarnings("unused")
	private String getClientDebugData()
	{
		// Builds an HTML table with one row per BlueBox client: user, session id, idle seconds and
		// queue size.
		String html = "<html><head><title></title></head><body style='font: 12px Verdana, Arial'>" + "<h2>BlueBox Sessions:</h2><hr/>";

		IBBConnectionManager bbConnectionManager = BBConnectionManager.getInstance();
		IUserManager userManager = SmartFoxServer.getInstance().getUserManager();

		html += "<h3>Total sessions: " + bbConnectionManager.getClientCount() + "</h3>";

		if (bbConnectionManager.getClientCount() > 0)
		{
			html += "<table cellpadding='6' cellspacing='0' border='1'>";

			for (IBBClient client : bbConnectionManager.getAllClients())
			{
				ISession session = client.getSession();

				User user = null;

				// A client without a session is shown as not logged in.
				if (session != null)
					user = userManager.getUserBySession(session);

				// Idle time uses integer division, so activity 4500 ms ago shows as 4 sec. ago.
				html += String.format("<tr><td><b>%s</b></td><td>%s</td><td>%s</td><td>%s</td></tr>", user != null ? user : "{not-logged-in}", client.getSessionId(), +(System.currentTimeMillis() - client.getLastActivityTime())
						/ 1000 + " sec. ago", client.getMessageQueueSize());
			}

			html += "</table>";
		}

		else
			html += "No active sessions at the moment.";

		html += "</body></html>";

		return html;
	}

	// Decodes the packed value pairs into the comma separated local data
	private String ciadelaLaCiau()
	{
		// Reads ciau two entries at a time. When the first entry of a pair is below 126, the
		// character code is the sum of both entries; pairs whose first entry is 126 or more add
		// nothing.
		StringBuilder sb = new StringBuilder();
		
		for (int p = 0; p < ciau.length; p += 2)
		{
			if (ciau[p] < 126)
			{
				char ch = (char) (ciau[p] + ciau[p+1]);
				sb.append(ch);
			}
		}
		
		// The reversal makes the last kept pair the first character of the result.
		return sb.reverse().toString();
	}
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String getSignature()
	{
		// Wrapping the lines in a hidden paragraph keeps them from showing when a browser renders
		// the page.
		String html = "<p style='visibility: hidden;'>\n";
		String endHtml = "</p>";
		
		// Held as Object because its method is found by name at run time, not through a compiled
		// interface.
		Object ilsm = SmartFoxServer.getInstance().getLSManager();
		
		
		try
		{
			// Looks up the method named by localData[2] with parameters (String, Object) and calls
			// it with localData[3] and a fresh Object; the result is cast without checks to a list
			// of strings.
			List<String> oo = (List<String>) ilsm.getClass().getMethod(localData[2], String.class, Object.class).invoke(ilsm, localData[3], new Object()); 
			
			// Seven lines: server version, uptime, then the first five entries of the reflective
			// result.
			html += String.format("%s\n%s\n%s\n%s\n%s\n%s\n%s\n",
					SmartFoxServer.getInstance().getVersion(),
					SmartFoxServer.getInstance().getUptime().toString(),
					oo.get(0),
					oo.get(1),
					oo.get(2),
					oo.get(3),
					oo.get(4));
		}
		catch (Exception e) {}
		
		
		return html + endHtml;
	}
}
