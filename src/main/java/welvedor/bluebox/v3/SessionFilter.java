/*
 * Servlet filter at the entry of the HTTP tunnel. A POST request carries an encoded message in one
 * parameter, which is decoded and then either passed down the chain with its session id attached
 * or, for a connect command without a session, answered here with a new session. init must run
 * before any request, because it builds the codec, fetches the engine's address filter and starts
 * the connection manager.
 */
package welvedor.bluebox.v3;

import com.smartfoxserver.bitswarm.core.BitSwarmEngine;
import com.smartfoxserver.bitswarm.core.security.IConnectionFilter;
import com.smartfoxserver.bitswarm.exceptions.RefusedAddressException;
import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBClient;
import com.smartfoxserver.bitswarm.sessions.bluebox.IBBConnectionManager;
import com.smartfoxserver.v2.SmartFoxServer;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import welvedor.bluebox.v3.data.BBClient;
import welvedor.bluebox.v3.data.BBMessage;
import welvedor.bluebox.v3.data.IBBMessage;
import welvedor.bluebox.v3.protocol.BBMessageCodec;
import welvedor.bluebox.v3.protocol.BBProtocolException;
import welvedor.bluebox.v3.protocol.IMessageCodec;

public class SessionFilter implements Filter
{
	public static final String DEFAULT_ENCODING = "UTF-8";
	private static final String RELEASE = "3.0.0";

	private FilterConfig config;
	private IMessageCodec codec;
	private BitSwarmEngine bitSwarm;
	private IConnectionFilter connFilter;	

	private final IBBConnectionManager connectionManager;
	private final Logger logger = LoggerFactory.getLogger(SessionFilter.class);

	public SessionFilter()
	{
		connectionManager = BBConnectionManager.getInstance();
	}

	
	public void init(FilterConfig cfg) throws ServletException
	{
		this.config = cfg;
		codec = new BBMessageCodec();

		bitSwarm = BitSwarmEngine.getInstance();
		connFilter = bitSwarm.getSocketAcceptor().getConnectionFilter();
		
		ServletContext context = cfg.getServletContext();
		context.setAttribute("codec", codec);

		BBConnectionManager.getInstance().init();
		SmartFoxServer.getInstance().getHttpServer().setAttribute("connectionManagerInstance", BBConnectionManager.getInstance());
		
		logger.info("BlueBox-2X Service (" + RELEASE + ") ready.");
	}


	public void destroy()
	{
	}

	
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException
	{
        // The encoding must be set before the parameter is read, or the request body is decoded
        // with the container default.
        req.setCharacterEncoding(DEFAULT_ENCODING);
		res.setCharacterEncoding(DEFAULT_ENCODING);

		String rawData = req.getParameter(BBConstants.SFS_HTTP);
		PrintWriter out = res.getWriter();
		res.setContentType("text/html");
		
		HttpServletRequest request = (HttpServletRequest) req;
		
		// GET requests skip all tunnel handling and go straight to the next element of the chain.
		if ( request.getMethod().equalsIgnoreCase("get") )
		{
			filterChain.doFilter(req, res);
			return;
		}

		if (rawData == null)
			throw new ServletException(String.format("Invalid request: no data. From: %s", req.getRemoteHost()));

		try
		{
			// Decode
			IBBMessage message = codec.decode(rawData);					
			// Counts the character length of the raw parameter, and only after the decode has
			// succeeded.
			connectionManager.getBBStats().addReadPacket(rawData.length());

			// Session handling
			if ( message.getSessionId() != null )
			{
				// Downstream handlers read the decoded message from this attribute instead of
				// decoding it again.
				req.setAttribute(BBConstants.REQUEST_MESSAGE, message);
				filterChain.doFilter(req, res);
			}
			else // Handshake
			{
				if (message.getCommand().equals(BBConstants.CMD_CONNECT))
				{
					handleConnectionHandshake(req, out);
					return;
				}
				else
				{
					// A message without a session whose command is not connect gets only a log
					// entry, and nothing is written to the response.
					logger.warn(String.format("Invalid request: %s, from: %s", message, req.getRemoteHost()));
				}
			}
		}
		catch (BBProtocolException e)
		{
			// Malformed input is logged and dropped, with no response body.
			logger.warn("Unexpected protocol exception: " + e.getMessage());
		}
	}
	
	
	private void handleConnectionHandshake(ServletRequest req, PrintWriter out)
	{
		try
		{
			// Check  IP address & ban if needed
			connFilter.validateAndAddAddress( req.getRemoteAddr() );
		}
		catch (RefusedAddressException rae)
		{
			logger.info("Refused connection. " + rae.getMessage());
			return;
		}

		ISession session = bitSwarm.getSessionManager().createBlueBoxSession();
		bitSwarm.getSessionManager().addSession( session );
		
		IBBClient client = new BBClient(session, req.getRemoteHost());
		// Linking the client to its session lets the session-loss listener in the connection
		// manager find it and unregister it.
		session.setSystemProperty("bbClient", client);
		BBConnectionManager.getInstance().addClient( client.getSessionId(), client );
		
		// The reply is a connect message carrying the new session id, which the client sends back
		// with its later requests.
		IBBMessage message = new BBMessage(client.getSessionId(), BBConstants.CMD_CONNECT, null);
		out.print( codec.encode(message) );
		out.flush();
	}

}
