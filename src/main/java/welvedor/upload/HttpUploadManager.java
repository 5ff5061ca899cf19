package welvedor.upload;

import com.smartfoxserver.bitswarm.sessions.ISession;
import com.smartfoxserver.v2.SmartFoxServer;
import com.smartfoxserver.v2.core.ISFSEventParam;
import com.smartfoxserver.v2.core.SFSEvent;
import com.smartfoxserver.v2.core.SFSEventParam;
import com.smartfoxserver.v2.core.SFSEventType;
import com.smartfoxserver.v2.entities.User;
import com.smartfoxserver.v2.entities.Zone;
import com.smartfoxserver.v2.util.MD5;
import com.smartfoxserver.v2.util.UploadedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>The HttpUploadManager is Servlet that accepts POST messages for file upload.</p>
 * 
 * <p>Once the upload is processed a SERVER EVENT( {@link SFSEventType#FILE_UPLOAD} ) will be dispatched.<br>
 * In the event there's a reference to a list of {@link UploadedFile} objects containing info about the file(s)
 * that has just been uploaded.</p>
 * 
 * <p>Optionally it's possible to upload additional data as HTTP parameters. All these parameters must use the "__" prefix.</p> 
 * 
 * <p>The file upload request must be sent via HTTP POST request to an internal server end-point.<br>
 * In order to receive the upload request& handle the file the client must use a valid SmartFoxServer session.<br>
 * This is accomplished by passing the session hash id* as HTTP parameter with each upload request.</p>
 * 
 * <p>* An example session hash id looks like this:<br>
 * <em>4731df08cef7a85c9d46ed20e7852af4162b29347b894809436161caf1800da6</em></p>
 * 
 */

@WebServlet("/SFS2XFileUpload")
@MultipartConfig( fileSizeThreshold = 1024 * 1024 * 2, // 2MB
				  maxFileSize      = 1024 * 1024 * 50,  // 50MB
				  maxRequestSize   = 1024 * 1024 * 100  // 100MB
				)

public class HttpUploadManager extends HttpServlet
{
	private static final long serialVersionUID = 7814653075385893063L;
	private final Random rnd;
	
	// Suffix for the randomly generated files. Increase the file naming uniqueness
	private static final String TEMP_FILE_EXT = ".upload.dat";
	private static final String HTTP_SPECIAL_PARAM_PREFIX = "__";
	private static final String PARAM_HASH_ID = "sessHashId";
	
	private static final String ERROR_INVALID_SESSION = "Upload Refused from: %s Missing valid session token.";
	private static final String ERROR_INVALID_USER = "Upload Refused from: %s. Session is not logged in: %s";
	private static final String ERROR_INVALID_ZONE = "Upload Refused from: %s. Zone is not upload-enabled: %s";

	private final Logger log;
		

	public HttpUploadManager()
	{
		log = LoggerFactory.getLogger(getClass());
		
		rnd = new Random();
	}
	
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		String clientToken = req.getParameter(PARAM_HASH_ID); 
		String senderIp = req.getRemoteHost();
		
		// Throws rather than returning null, so everything below runs with a session that passed
		// validation.
		ISession session = validateSession(clientToken, senderIp);
		
		// Check user
		User user = SmartFoxServer.getInstance().getUserManager().getUserBySession(session);
		if (user == null)
			throw new ServletException(String.format(ERROR_INVALID_USER, senderIp, session));
		
		// Check upload enabled
		Zone zone = user.getZone();
		// The error message reports the user, not the sender address, in its first slot.
		if (!zone.isUploadEnabled())
			throw new ServletException(String.format(ERROR_INVALID_ZONE, user, zone));
		
		// Uploads are written relative to the working directory, under data/uploads.
		File targetDir = checkUploadFolder();
		
		// A list of uplodaed files
		List<UploadedFile> uppedFiles = new LinkedList<UploadedFile>();
		
		// Get all uploaded parts in this request and write them to temporary files
		for (Part part : req.getParts())
		{
			// Parts without a filename in their content-disposition are form fields, not files.
			String fileName = getFileName(part);
			
			// If null it means that it's a pure Http Parameter request
			if (fileName == null)
				continue;
			
			// The stored name is a hash of a random int and the current nanotime, so the
			// client-supplied file name never reaches the file path; the original name is kept
			// only in UploadedFile.
			String tempName = MD5.getInstance().getHash(rnd.nextInt() + "_" + System.nanoTime()) + TEMP_FILE_EXT;
			String destFile = targetDir.toString() + File.separator + tempName;
			
			writeFile(destFile, part);
			
			// Add to uploaded files
			UploadedFile upFile = new UploadedFile(fileName, destFile);
			uppedFiles.add(upFile);
		}
		
		// Debug message
		if (log.isDebugEnabled())
		{
			StringBuilder sb = new StringBuilder();
			sb.append("User :").append(user).append(" uploaded ").append(uppedFiles.size()).append(" file(s): ");

			for (UploadedFile uf : uppedFiles)
				sb.append(uf.getOriginalName()).append(", ");
			
			// Trims the trailing ", "; with zero files this cuts the trailing space of "file(s): "
			// instead.
			log.debug(sb.substring(0, sb.length() - 2));
		}
		
		// Fetch all the additional custom upload parameters
		Map<String, String> customParams = new HashMap<String, String>();
		Enumeration<String> paramNames = req.getParameterNames();
		
		while (paramNames.hasMoreElements())
		{
			String paramName = paramNames.nextElement();
			// Only parameters starting with "__" are forwarded, and the prefix is kept in the map
			// keys.
			if (paramName.startsWith(HTTP_SPECIAL_PARAM_PREFIX))
				customParams.put(paramName, req.getParameter(paramName));
		}
		
		// Prepare the event
		Map<ISFSEventParam, Object> evtParams = new HashMap<ISFSEventParam, Object>();
		evtParams.put(SFSEventParam.ZONE, zone);
		evtParams.put(SFSEventParam.USER, user);
		evtParams.put(SFSEventParam.UPLOAD_FILE_LIST, uppedFiles);
		evtParams.put(SFSEventParam.UPLOAD_HTTP_PARAMS, customParams);
		
		// Dispatch the event
		SmartFoxServer.getInstance().getEventManager().dispatchEvent(new SFSEvent(SFSEventType.FILE_UPLOAD, evtParams));
	}
	
	
	private void writeFile(String filePath, Part part) throws IOException
	{
		OutputStream out = null;
		InputStream filecontent = null;
		
		try 
		{
			// The temp name is fresh for every part, so an existing file is overwritten only on a
			// name collision.
			out = new FileOutputStream(filePath);
			filecontent = part.getInputStream();

			// Copy the data
			int read = 0;
			final byte[] bytes = new byte[1024];

			// Copies in 1 KB chunks, so memory use stays flat regardless of file size.
			while ((read = filecontent.read(bytes)) != -1) 
			{
				out.write(bytes, 0, read);
			}
		} 
		finally 
		{
			// Both streams are closed even when the copy fails; a failed close of out skips
			// closing filecontent.
			if (out != null) 
				out.close();
			
			if (filecontent != null)
				filecontent.close();
		}
	}
	
	
	private File checkUploadFolder()
	{
		File uploadDir = new File("data/uploads/");
		// mkdirs result is not checked; a failure surfaces later when writeFile opens the file.
		if (!uploadDir.isDirectory())
			uploadDir.mkdirs();
		
		return uploadDir;
	}
	
	
	/**
	 * Validates the session and its reliability by:<br>
	 * 1 - Checking the session is still available on the Server<br>
	 * 2 - Comparing the ipAddresses/subNets
	 */
	private ISession validateSession(String token, String address) throws ServletException
	{
		if (token != null)
		{
			ISession session = SmartFoxServer.getInstance().getSessionManager().getLocalSessionByHash(token);
			
			// Fast validation sequence
			if (session != null)
			{
				String socketAddress = session.getAddress();

				// IPv4 comparison
				boolean bothIPv4 = (socketAddress.indexOf('.') > 0 && address.indexOf('.') > 0);
				
				// IPv6 comparison
				boolean bothIPv6 = (socketAddress.indexOf(':') > -1 && address.indexOf(':') > -1); 

				// Match filter
				if (!bothIPv4 && !bothIPv6 || socketAddress.equals(address))
				{
					// Session is valid! 
					return session;
				}
			}
		}
			
		// Reached for a missing token, an unknown hash, or an address mismatch.
		throw new ServletException(String.format(ERROR_INVALID_SESSION, address));
	}
	
	
	/**
	 * Extracts the filename from the Part Header
	 */
	private String getFileName(Part part) 
	{
        String contentDisp = part.getHeader("content-disposition");
        String fileName = null;
        
        // Expects a header like: form-data; name="f"; filename="a.txt". A part without this header
        // makes split fail on null.
        String[] tokens = contentDisp.split(";");
        
        for (String token : tokens) 
        {
            if (token.trim().startsWith("filename")) 
            {
            	// Skips '=' and the opening quote and drops the closing quote: filename="a.txt"
            	// gives a.txt. Any form without quotes loses characters.
            	fileName = token.substring(token.indexOf("=") + 2, token.length()-1);
                break;
            }
        }
        
        return fileName;
    }
}
