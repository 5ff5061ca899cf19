/*
 * Decoded tunnel message: command, session id and payload bytes, with setters and a validity
 * check.
 */
package welvedor.bluebox.v3.data;

public interface IBBMessage
{
	public byte[] getMessage();
	public String getCommand();
	public String getSessionId();
	
	public void setCommand(String command);
	public void setMessage(byte[] message);
	public void setSessionId(String sessionId);
	public boolean isValid();
}
