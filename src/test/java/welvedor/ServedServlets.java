package welvedor;

import static org.junit.Assert.assertTrue;

import com.smartfoxserver.v2.Main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * The servlets served once, as the start serves them, on a free port; and plain HTTP to them.
 */
public class ServedServlets
{
	/**
	 * Started once and shared by every test class in the JVM; it is never stopped.
	 */
	private static Server server;

	/**
	 * Synchronized so that concurrent first calls start only one server.
	 */
	public static synchronized String url(String path) throws Exception
	{
		if (server == null)
			server = Main.start(0);

		// The server is started on port 0, so the port it actually took is read back from its
		// first connector.
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	/**
	 * The request is only sent when the caller asks for the response code or stream.
	 */
	public static HttpURLConnection post(String path, String contentType, byte[] body) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);

		try (OutputStream out = conn.getOutputStream())
		{
			out.write(body);
		}
		return conn;
	}

	/**
	 * Posts the sfsHttp parameter to the BlueBox servlet and gives the body of the answer.
	 */
	public static String bluebox(String sfsHttp) throws Exception
	{
		// Base64 '+', '/' and '=' must be percent-encoded, or form decoding would turn '+' into a
		// space.
		byte[] form = ("sfsHttp=" + URLEncoder.encode(sfsHttp, "UTF-8")).getBytes(StandardCharsets.UTF_8);
		// getInputStream throws IOException on an error status such as 500, so refused requests
		// surface as exceptions here.
		return read(post("/BlueBox/BlueBox.do", "application/x-www-form-urlencoded", form).getInputStream());
	}

	/**
	 * The handshake; gives the new session id.
	 */
	public static String connect() throws Exception
	{
		String answer = bluebox("null|connect|null");
		// The new session id is 32 lower-case hex digits.
		assertTrue(answer, answer.matches("connect\\|[0-9a-f]{32}"));
		return answer.substring("connect|".length());
	}

	public static String data(String id, String text) throws Exception
	{
		return bluebox(id + "|data|" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Polls and gives the answer's data as text, null for none.
	 */
	public static String polled(String id) throws Exception
	{
		String answer = bluebox(id + "|poll|null");
		assertTrue(answer, answer.startsWith("poll|"));
		// "poll|null" means an empty queue; substring(5) drops "poll|".
		return answer.equals("poll|null") ? null : new String(Base64.getDecoder().decode(answer.substring(5)), StandardCharsets.UTF_8);
	}

	public static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];

		for (int read; (read = in.read(buffer)) != -1;)
			bytes.write(buffer, 0, read);

		in.close();
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
