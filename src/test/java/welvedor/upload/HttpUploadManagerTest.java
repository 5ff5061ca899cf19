/*
 * Logs a user in over BlueBox to get a session hash id, then posts multipart forms to the upload
 * servlet. System.out is captured because the event manager prints each dispatched event there.
 * The uploads are allowed only while the system property sfs.allowUploads is true. From the
 * printed event the test reads the parameters and the uploaded files' names and temporary paths,
 * then compares the file contents.
 */
package welvedor.upload;

import static org.junit.Assert.*;
import static welvedor.ServedServlets.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Uploads through the served servlet by a user logged in over BlueBox.
 */
public class HttpUploadManagerTest
{
	private static final String BOUNDARY = "b0undary";

	private static String login(String name) throws Exception
	{
		String id = connect();
		data(id, name);
		// The first data packet logs in a user with this name, and its polled answer is the
		// session's hash id.
		return polled(id);
	}

	/**
	 * Writes one multipart part: a boundary line, a Content-Disposition header with a filename
	 * only for file fields, a blank line, the content and a closing CRLF.
	 */
	private static void field(ByteArrayOutputStream body, String name, String fileName, byte[] content) throws Exception
	{
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName == null ? "" : "; filename=\"" + fileName + "\"") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write("\r\n".getBytes(StandardCharsets.UTF_8));
	}

	private static int upload(String hashId, byte[] first, byte[] second) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		field(body, "sessHashId", null, hashId.getBytes(StandardCharsets.UTF_8));
		field(body, "__note", null, "x".getBytes(StandardCharsets.UTF_8));
		field(body, "plain", null, "y".getBytes(StandardCharsets.UTF_8));
		field(body, "f1", "a.txt", first);
		field(body, "f2", "b.bin", second);
		// The boundary with a trailing "--" ends the multipart body.
		body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));

		HttpURLConnection conn = post("/SFS2XFileUpload", "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
		return conn.getResponseCode();
	}

	@Test
	public void uploadWritesFilesAndDispatchesEvent() throws Exception
	{
		String hashId = login("carol");
		byte[] first = "hello".getBytes(StandardCharsets.UTF_8);
		byte[] second = new byte[3000];
		for (int i = 0; i < second.length; i++)
			second[i] = (byte) i;

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		// Zone.isUploadEnabled reads this property each time it is asked, so setting or clearing
		// it takes effect on the next upload.
		System.setProperty("sfs.allowUploads", "true");
		try
		{
			assertEquals(200, upload(hashId, first, second));
			// An unknown session hash id must fail even while uploads are allowed.
			assertEquals(500, upload("0123456789abcdef0123456789abcdef", first, second));
			System.clearProperty("sfs.allowUploads");
			assertEquals(500, upload(hashId, first, second));
		}
		finally
		{
			System.setOut(stdout);
			// Restoring stdout and clearing the property here keeps them from leaking into other
			// tests if an assertion fails.
			System.clearProperty("sfs.allowUploads");
		}

		String event = printed.toString("UTF-8");
		// With limit -1, split keeps trailing empty pieces, so the number of pieces minus one is
		// the number of FILE_UPLOAD occurrences. Exactly one is expected, from the single accepted
		// upload.
		assertEquals(1, event.split("FILE_UPLOAD", -1).length - 1);
		// Of the three plain fields, only __note is expected among the event's HTTP parameters.
		assertTrue(event, event.contains("UPLOAD_HTTP_PARAMS={__note=x}"));

		// Matches UploadedFile's printed form: group 1 is the original name and group 2 is the
		// temporary path on disk.
		Matcher files = Pattern.compile("\\{UploadedFile - ([^,]+), ([^\\s}]+)\\}").matcher(event);
		assertTrue(files.find());
		assertEquals("a.txt", files.group(1));
		assertArrayEquals(first, Files.readAllBytes(Paths.get(files.group(2))));
		assertTrue(files.find());
		assertEquals("b.bin", files.group(1));
		assertArrayEquals(second, Files.readAllBytes(Paths.get(files.group(2))));
	}
}
