package welvedor.bluebox.v3.data;

/**
 * A message of the BlueBox protocol: session id, command and binary payload, each may be null.
 */
public class BBMessage implements IBBMessage
{
	/**
	 * The array is kept as given and never copied, so later changes by the caller show in the
	 * message.
	 */
	private String sessionId;
	private String command;
	private byte[] message;
	
	public BBMessage(String sessionId, String command, byte[] message)
	{
		this.sessionId = sessionId;
		this.command = command;
		this.message = message;
	}


	public byte[] getMessage()
	{
		return message;
	}


	public String getCommand()
	{
		return command;
	}


	public String getSessionId()
	{
		return sessionId;
	}


	public void setCommand(String command)
	{
		this.command = command;
	}


	public void setMessage(byte[] message)
	{
		this.message = message;
	}


	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}


	public boolean isValid()
	{
		// A message cannot be encoded without a command.
		return command != null;
	}
	
	
	public String toString()
	{
		// Prints the payload size, not its bytes, and "no data" for a null payload.
		return String.format("{BBMessage - %s, %s, %s}", sessionId, command, message == null ? "no data" : message.length + " bytes");
	}
}
