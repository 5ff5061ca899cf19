package welvedor.bluebox.v3.protocol;

import welvedor.bluebox.v3.BBConstants;
import welvedor.bluebox.v3.data.BBMessage;
import welvedor.bluebox.v3.data.IBBMessage;

public class BBMessageCodec implements IMessageCodec
{
	/*
	 * The Blue Box message protocol is composed of 3 parts
	 * 
	 * part1  - Session Token
	 * part2  - Endpoint Command
	 * part3  - Binary Data
	 * 
	 * The separator for the parts is |
	 * 
	 * Binary data needs to be Base64 encoded
	 */
	
	public IBBMessage decode(String data) throws BBProtocolException
	{
		String sessionID = null;
		String command = null;
		byte[] binData = null;
		
		// split drops trailing empty strings, so "a|b|" yields two fields and is rejected; an
		// embedded extra | also gives the wrong count.
		String[] reqFields = data.split("\\|");
		
		if (reqFields.length != 3)
			throw new BBProtocolException("Malformed request");
		
		// The literal text "null" in any field stands for an absent value, so each field decodes
		// to null rather than that string.
		if (!reqFields[0].equals(BBConstants.NULL)) sessionID = reqFields[0];
		if (!reqFields[1].equals(BBConstants.NULL)) command = reqFields[1];
		if (!reqFields[2].equals(BBConstants.NULL)) binData = Base64.decode(reqFields[2]);

		return new BBMessage(sessionID, command, binData);
	}

	public String encode(IBBMessage msg)
	{
		// A connect reply carries no command or data field, just "connect|" followed by the
		// session id.
		if (msg.getCommand().equals(BBConstants.CMD_CONNECT))
			return BBConstants.CMD_CONNECT + BBConstants.FIELD_SEP + msg.getSessionId();
		
		byte[] data = msg.getMessage();
		String encodedData = null;
		
		if (data != null)
			encodedData = Base64.encodeToString(data, false);
		
		StringBuilder sb = new StringBuilder();
		
		// Build the request, separate the fields by |
		sb.append(msg.getCommand()).append(BBConstants.FIELD_SEP).append( (encodedData == null ? BBConstants.NULL : encodedData) );
		
		return sb.toString();
	}
}
